// Stand-in for the Confluence host API (SAL users): the name of the user signed in for the request being served (the host binds it to the thread).
package com.atlassian.sal.api.user;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import jakarta.servlet.http.HttpServletRequest;

public class UserManager {

    /**
     * Null for anonymous requests.
     */
    public String getRemoteUsername(HttpServletRequest request) {
        return AuthenticatedUserThreadLocal.getUsername();
    }
}
