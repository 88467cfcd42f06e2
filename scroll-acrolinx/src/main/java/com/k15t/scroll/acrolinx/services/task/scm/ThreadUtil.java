/*
 * Installs and clears thread-local Confluence and Struts context, so code on a non-request thread
 * sees a given user, request and request cache. Callers should pair setup with cleanup on the same
 * thread.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.RequestCacheThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.apache.struts2.ActionContext;
import org.apache.struts2.ServletActionContext;

public class ThreadUtil {

    public static void setupThreadLocals(ConfluenceUser remoteUser, HttpServletRequest request, Map requestCache) {
        // A fresh ActionContext is bound first because ServletActionContext keeps the request
        // inside the current action context.
        ActionContext actionContext = ActionContext.of();
        actionContext.bind();

        AuthenticatedUserThreadLocal.set(remoteUser);
        ServletActionContext.setRequest(request);
        ServletContextThreadLocal.setRequest(request);
        RequestCacheThreadLocal.setRequestCache(requestCache);
    }

    /**
     * Resets the user, both request holders and the request cache to null. The bound ActionContext
     * is left in place.
     */
    public static void cleanupThreadLocals() {
        AuthenticatedUserThreadLocal.set(null);
        ServletActionContext.setRequest(null);
        ServletContextThreadLocal.setRequest(null);
        RequestCacheThreadLocal.setRequestCache(null);
    }

}
