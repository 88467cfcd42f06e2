// Stand-in for the Confluence API: the query for "content the user signed in on this thread may view".
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.search.v2.query.SiteSearchPermissionsQuery;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

public class SiteSearchPermissionsQueryFactory {

    public SearchQuery create() {
        return new SiteSearchPermissionsQuery(AuthenticatedUserThreadLocal.get());
    }
}
