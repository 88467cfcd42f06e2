// Stand-in for the Confluence host API (site settings): imported by the plugin but not called, so declared only.
package com.atlassian.confluence.setup.settings;

public class SettingsManager {
}
