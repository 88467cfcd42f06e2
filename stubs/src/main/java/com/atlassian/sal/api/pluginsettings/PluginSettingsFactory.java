// Stand-in for the Confluence API: one in-memory PluginSettings per key (null: the global settings).
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class PluginSettingsFactory {

    private final Map<String, PluginSettings> settings = new ConcurrentHashMap<>();

    public PluginSettings createSettingsForKey(String key) {
        return settings.computeIfAbsent(Objects.toString(key, ""), k -> new PluginSettings());
    }

    public PluginSettings createGlobalSettings() {
        return createSettingsForKey(null);
    }
}
