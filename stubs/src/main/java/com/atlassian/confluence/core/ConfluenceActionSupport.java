// Stand-in for the Confluence host API (actions): base of the plugin's actions; the host creates them per request and sets their components.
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
