// Stand-in for the Confluence API: base of actions, which the host creates per request and gives their components.
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import org.apache.struts2.ActionSupport;

public class ConfluenceActionSupport extends ActionSupport {

    protected SpacePermissionManager spacePermissionManager;

    public String doDefault() throws Exception {
        return INPUT;
    }

    public ConfluenceUser getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    public void setSpacePermissionManager(SpacePermissionManager spacePermissionManager) {
        this.spacePermissionManager = spacePermissionManager;
    }
}
