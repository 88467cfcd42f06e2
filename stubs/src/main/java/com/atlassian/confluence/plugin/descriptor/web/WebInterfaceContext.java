// Stand-in for the Confluence API: what a condition sees: the web item's context map.
package com.atlassian.confluence.plugin.descriptor.web;

import java.util.Map;

public record WebInterfaceContext(Map<String, Object> context) {
}
