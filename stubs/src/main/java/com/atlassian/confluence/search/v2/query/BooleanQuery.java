// Stand-in for the Confluence host API (search): combines queries as must (all), should (at least one) and mustNot (none); null lists are empty.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class BooleanQuery implements SearchQuery {

    private final List<SearchQuery> mustQueries;
    private final List<SearchQuery> shouldQueries;
    private final List<SearchQuery> mustNotQueries;

    public BooleanQuery(Collection<? extends SearchQuery> must, Collection<? extends SearchQuery> should, Collection<? extends SearchQuery> mustNot) {
        this.mustQueries = must != null ? List.copyOf(must) : List.of();
        this.shouldQueries = should != null ? List.copyOf(should) : List.of();
        this.mustNotQueries = mustNot != null ? List.copyOf(mustNot) : List.of();
    }

    public static BooleanQuery orQuery(SearchQuery... queries) {
        return new BooleanQuery(null, Arrays.asList(queries), null);
    }

    public static BooleanQuery composeAndQuery(Set<SearchQuery> queries) {
        return new BooleanQuery(queries, null, null);
    }

    public List<SearchQuery> getMustQueries() {
        return mustQueries;
    }

    public List<SearchQuery> getShouldQueries() {
        return shouldQueries;
    }

    public List<SearchQuery> getMustNotQueries() {
        return mustNotQueries;
    }
}
