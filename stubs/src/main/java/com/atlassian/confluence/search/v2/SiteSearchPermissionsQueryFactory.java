// Stand-in for the Confluence host API (search): makes the query part meaning "content the current user may view".
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.search.v2.query.SiteSearchPermissionsQuery;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

public class SiteSearchPermissionsQueryFactory {

    /**
     * The user signed in on this thread when called; null means anonymous.
     */
    public SearchQuery create() {
        return new SiteSearchPermissionsQuery(AuthenticatedUserThreadLocal.get());
    }
}
