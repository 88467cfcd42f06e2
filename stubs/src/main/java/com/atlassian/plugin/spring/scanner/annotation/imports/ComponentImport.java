// Stand-in for the Confluence API: marks a field or parameter the host supplies.
package com.atlassian.plugin.spring.scanner.annotation.imports;

public @interface ComponentImport {
}
