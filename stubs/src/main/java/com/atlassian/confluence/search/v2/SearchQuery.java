// Stand-in for the Confluence host API (search): marker of the query value classes SearchManager evaluates.
package com.atlassian.confluence.search.v2;

public interface SearchQuery {
}
