// Stand-in for the Confluence API: matches documents whose field holds a term in the range.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

public record TermRangeQuery(String fieldName, String lowerTerm, String upperTerm, boolean includeLower, boolean includeUpper) implements SearchQuery {
}
