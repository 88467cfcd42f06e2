// Stand-in for the Confluence host API (search): a query plus the window of results wanted.
package com.atlassian.confluence.search.v2;

public interface ISearch {

    SearchQuery getQuery();

    int getStartOffset();

    int getLimit();
}
