// Stand-in for the Confluence host API (format settings): imported by the plugin but not called, so declared only.
package com.atlassian.confluence.core;

public class FormatSettingsManager {
}
