// Stand-in for the Confluence API: one window of hits and the search for the next (null on the last).
package com.atlassian.confluence.search.v2;

import java.util.List;

public record SearchResults(List<SearchResult> all, ISearch nextPageSearch) {

    public List<SearchResult> getAll() {
        return all;
    }

    public ISearch getNextPageSearch() {
        return nextPageSearch;
    }

    public boolean isLastPage() {
        return nextPageSearch == null;
    }
}
