// Stand-in for the Confluence host API (search): one window of hits and the search for the next window (null on the last).
package com.atlassian.confluence.search.v2;

import java.util.List;

public class SearchResults {

    private final List<SearchResult> all;
    private final ISearch nextPageSearch;

    public SearchResults(List<SearchResult> all, ISearch nextPageSearch) {
        this.all = List.copyOf(all);
        this.nextPageSearch = nextPageSearch;
    }

    public List<SearchResult> getAll() {
        return all;
    }

    public boolean isLastPage() {
        return nextPageSearch == null;
    }

    public ISearch getNextPageSearch() {
        return nextPageSearch;
    }
}
