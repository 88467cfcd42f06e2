// Stand-in for the Confluence API: the name of the user the host bound to the thread for the request (null: anonymous).
package com.atlassian.sal.api.user;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import jakarta.servlet.http.HttpServletRequest;

public class UserManager {

    public String getRemoteUsername(HttpServletRequest request) {
        return AuthenticatedUserThreadLocal.getUsername();
    }
}
