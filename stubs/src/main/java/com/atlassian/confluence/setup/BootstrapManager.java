// Stand-in for the Confluence host API (bootstrap): imported by the plugin but not called, so declared only.
package com.atlassian.confluence.setup;

public class BootstrapManager {
}
