// Stand-in for the Confluence API: marks a method that may run while the site is read-only.
package com.atlassian.confluence.api.service.accessmode;

public @interface ReadOnlyAccessAllowed {
}
