// Stand-in for the Confluence API: a query SearchManager evaluates.
package com.atlassian.confluence.search.v2;

public interface SearchQuery {
}
