// Stand-in for the Confluence API: in-memory spaces by key.
package com.atlassian.confluence.spaces;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpaceManager {

    private final Map<String, Space> spaces = new ConcurrentHashMap<>();

    public void addSpace(Space space) {
        spaces.put(space.getKey(), space);
    }

    public Space getSpace(String key) {
        return key != null ? spaces.get(key) : null;
    }
}
