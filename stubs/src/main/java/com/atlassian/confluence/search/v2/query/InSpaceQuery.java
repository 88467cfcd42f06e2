// Stand-in for the Confluence API: matches documents in one space.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

public record InSpaceQuery(String spaceKey) implements SearchQuery {
}
