// Stand-in for the Confluence API: matches documents whose field holds exactly the value.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

public record TermQuery(String fieldName, String value) implements SearchQuery {
}
