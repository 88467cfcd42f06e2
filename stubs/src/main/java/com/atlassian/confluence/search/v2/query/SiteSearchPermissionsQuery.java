// Stand-in for the Confluence host API (search): matches documents whose space the given user may view (null user: anonymous).
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.user.ConfluenceUser;

public class SiteSearchPermissionsQuery implements SearchQuery {

    private final ConfluenceUser user;

    public SiteSearchPermissionsQuery(ConfluenceUser user) {
        this.user = user;
    }

    public ConfluenceUser getUser() {
        return user;
    }
}
