// Stand-in for the Confluence host API (SAL plugin settings): one in-memory PluginSettings per key (null key: the global settings).
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginSettingsFactory {

    private final Map<String, PluginSettings> settings = new ConcurrentHashMap<>();
    private final PluginSettings globalSettings = new PluginSettings();

    public PluginSettings createSettingsForKey(String key) {
        return key == null ? globalSettings : settings.computeIfAbsent(key, k -> new PluginSettings());
    }

    public PluginSettings createGlobalSettings() {
        return globalSettings;
    }
}
