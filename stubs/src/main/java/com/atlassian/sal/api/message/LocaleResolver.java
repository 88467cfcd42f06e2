// Stand-in for the Confluence API: the locale of a request (the JVM default without one).
package com.atlassian.sal.api.message;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

public class LocaleResolver {

    public Locale getLocale(HttpServletRequest request) {
        return request != null && request.getLocale() != null ? request.getLocale() : Locale.getDefault();
    }
}
