// Stand-in for the Confluence API: the plugin keys the host has enabled.
package com.atlassian.plugin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PluginAccessor {

    private final Set<String> enabledPluginKeys = ConcurrentHashMap.newKeySet();

    public void enablePlugin(String key) {
        enabledPluginKeys.add(key);
    }

    public boolean isPluginEnabled(String key) {
        return key != null && enabledPluginKeys.contains(key);
    }
}
