// Stand-in for the Confluence API: the current thread's request (null outside requests).
package com.atlassian.confluence.web.context;

import com.atlassian.core.filters.ServletContextThreadLocal;

import jakarta.servlet.http.HttpServletRequest;

public class StaticHttpContext {

    public HttpServletRequest getActiveRequest() {
        return ServletContextThreadLocal.getRequest();
    }
}
