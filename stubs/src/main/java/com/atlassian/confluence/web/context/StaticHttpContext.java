// Stand-in for the Confluence host API (request binding): reads the current thread's request from ServletContextThreadLocal.
package com.atlassian.confluence.web.context;

import com.atlassian.core.filters.ServletContextThreadLocal;

import jakarta.servlet.http.HttpServletRequest;

public class StaticHttpContext {

    /**
     * Null when the thread serves no request.
     */
    public HttpServletRequest getActiveRequest() {
        return ServletContextThreadLocal.getRequest();
    }
}
