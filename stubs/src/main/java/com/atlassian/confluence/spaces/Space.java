// Stand-in for the Confluence host API (spaces): a space with key and name.
package com.atlassian.confluence.spaces;

import java.util.Objects;

public class Space {

    private final String key;
    private final String name;

    public Space(String key, String name) {
        this.key = Objects.requireNonNull(key);
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "space " + key;
    }
}
