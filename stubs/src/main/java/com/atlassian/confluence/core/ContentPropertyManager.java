// Stand-in for the Confluence host API (content properties): in-memory string properties keyed by content id and property key.
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentPropertyManager {

    private final Map<Long, Map<String, String>> properties = new ConcurrentHashMap<>();

    public String getStringProperty(AbstractPage content, String key) {
        Map<String, String> values = properties.get(content.getId());
        return values != null ? values.get(key) : null;
    }

    /**
     * A null value removes the property.
     */
    public void setStringProperty(AbstractPage content, String key, String value) {
        if (value == null) {
            removeProperty(content, key);
        } else {
            properties.computeIfAbsent(content.getId(), id -> new ConcurrentHashMap<>()).put(key, value);
        }
    }

    public void removeProperty(AbstractPage content, String key) {
        Map<String, String> values = properties.get(content.getId());
        if (values != null) {
            values.remove(key);
        }
    }
}
