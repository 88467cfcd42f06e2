// Stand-in for the Confluence API: a space with key and name.
package com.atlassian.confluence.spaces;

public record Space(String key, String name) {

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
