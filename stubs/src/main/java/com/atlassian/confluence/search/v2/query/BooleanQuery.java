// Stand-in for the Confluence API: queries combined as must (all), should (at least one) and mustNot (none); null lists are empty.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public record BooleanQuery(Collection<? extends SearchQuery> must, Collection<? extends SearchQuery> should,
                           Collection<? extends SearchQuery> mustNot) implements SearchQuery {

    public BooleanQuery {
        must = must != null ? List.copyOf(must) : List.of();
        should = should != null ? List.copyOf(should) : List.of();
        mustNot = mustNot != null ? List.copyOf(mustNot) : List.of();
    }

    public static BooleanQuery orQuery(SearchQuery... queries) {
        return new BooleanQuery(null, List.of(queries), null);
    }

    public static BooleanQuery composeAndQuery(Set<SearchQuery> queries) {
        return new BooleanQuery(queries, null, null);
    }
}
