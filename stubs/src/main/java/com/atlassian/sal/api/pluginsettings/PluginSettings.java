// Stand-in for the Confluence API: an in-memory settings map; lists, maps and properties are copied in and out as a store would.
package com.atlassian.sal.api.pluginsettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class PluginSettings {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Object get(String key) {
        return copy(values.get(key));
    }

    public Object put(String key, Object value) {
        return value == null ? values.remove(key) : values.put(key, copy(value));
    }

    public Object remove(String key) {
        return values.remove(key);
    }

    private static Object copy(Object value) {
        return value instanceof Properties properties ? properties.clone() : value instanceof List<?> list ? new ArrayList<>(list)
                : value instanceof Map<?, ?> map ? new HashMap<>(map) : value;
    }
}
