// Stand-in for the Confluence API: in-memory string properties by content id and key.
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Properties live only in this object, keyed by page id, and are lost with it, whereas Confluence
 * persists content properties in its database.
 */
public class ContentPropertyManager {

    private final Map<Long, Map<String, String>> properties = new ConcurrentHashMap<>();

    public String getStringProperty(AbstractPage content, String key) {
        return properties.getOrDefault(content.getId(), Map.of()).get(key);
    }

    public void setStringProperty(AbstractPage content, String key, String value) {
        Map<String, String> values = properties.computeIfAbsent(content.getId(), id -> new ConcurrentHashMap<>());
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void removeProperty(AbstractPage content, String key) {
        setStringProperty(content, key, null);
    }
}
