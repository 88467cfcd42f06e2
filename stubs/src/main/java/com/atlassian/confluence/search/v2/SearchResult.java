// Stand-in for the Confluence API: one hit, with the stored fields of its index document.
package com.atlassian.confluence.search.v2;

import java.util.Map;

public record SearchResult(Map<String, String> storedFields) {

    public String getField(String name) {
        return storedFields.get(name);
    }
}
