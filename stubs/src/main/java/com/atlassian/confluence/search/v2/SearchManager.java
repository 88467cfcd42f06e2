// Stand-in for the Confluence host API (search): an in-memory index of documents (lists of fields by handle), searched in windows of results.
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.plugins.index.api.FieldDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchManager {

    private final Map<String, List<FieldDescriptor>> documents = new LinkedHashMap<>();

    /**
     * Adds the document or replaces the one with the same handle.
     */
    public synchronized void index(String handle, Collection<FieldDescriptor> fields) {
        documents.put(handle, List.copyOf(fields));
    }

    /**
     * Returns the matching documents from the start offset on, at most limit of them, in the order they were first indexed.
     */
    public synchronized SearchResults search(ISearch search) throws InvalidSearchException {
        if (search == null || search.getQuery() == null || search.getStartOffset() < 0 || search.getLimit() <= 0) {
            throw new InvalidSearchException("A search needs a query, a start offset >= 0 and a limit > 0.");
        }
        List<List<FieldDescriptor>> hits = new ArrayList<>();
        for (List<FieldDescriptor> document : documents.values()) {
            if (matches(search.getQuery(), document)) {
                hits.add(document);
            }
        }
        int from = Math.min(search.getStartOffset(), hits.size());
        int to = Math.min(from + search.getLimit(), hits.size());
        List<SearchResult> window = new ArrayList<>();
        for (List<FieldDescriptor> document : hits.subList(from, to)) {
            window.add(new SearchResult(storedFields(document)));
        }
        ISearch next = to < hits.size() ? new ContentSearch(search.getQuery(), to, search.getLimit()) : null;
        return new SearchResults(window, next);
    }

    /**
     * Query evaluation is not there yet: every document matches.
     */
    protected boolean matches(SearchQuery query, List<FieldDescriptor> document) {
        return true;
    }

    private static Map<String, String> storedFields(List<FieldDescriptor> document) {
        Map<String, String> stored = new HashMap<>();
        for (FieldDescriptor field : document) {
            if (field.getStore() == FieldDescriptor.Store.YES) {
                stored.putIfAbsent(field.getName(), field.getValue());
            }
        }
        return stored;
    }
}
