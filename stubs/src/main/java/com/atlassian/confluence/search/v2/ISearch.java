// Stand-in for the Confluence API: a query plus the window of results wanted.
package com.atlassian.confluence.search.v2;

public interface ISearch {

    SearchQuery query();

    int startOffset();

    int limit();
}
