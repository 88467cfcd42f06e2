// Stand-in for the Confluence host API (search): one hit, giving the stored fields of its index document.
package com.atlassian.confluence.search.v2;

import java.util.Map;

public class SearchResult {

    private final Map<String, String> storedFields;

    public SearchResult(Map<String, String> storedFields) {
        this.storedFields = Map.copyOf(storedFields);
    }

    /**
     * Null when the document has no stored field of that name.
     */
    public String getField(String name) {
        return storedFields.get(name);
    }

    @Override
    public String toString() {
        return "SearchResult" + storedFields;
    }
}
