// Stand-in for the Confluence API: the HTTP request served by the current thread.
package com.atlassian.core.filters;

import jakarta.servlet.http.HttpServletRequest;

public class ServletContextThreadLocal {

    private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();

    public static HttpServletRequest getRequest() {
        return request.get();
    }

    public static void setRequest(HttpServletRequest httpServletRequest) {
        request.set(httpServletRequest);
    }
}
