// Stand-in for the Confluence API: matches documents the user (null: anonymous) may view.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.user.ConfluenceUser;

public record SiteSearchPermissionsQuery(ConfluenceUser user) implements SearchQuery {
}
