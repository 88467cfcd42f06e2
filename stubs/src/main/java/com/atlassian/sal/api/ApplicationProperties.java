// Stand-in for the Confluence host API (SAL URLs): the site's base URL, given by the host; RELATIVE gives its path ("" at the root).
package com.atlassian.sal.api;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

public class ApplicationProperties {

    private final String baseUrl;
    private final String contextPath;

    /**
     * @param baseUrl absolute, e.g. "http://localhost:8090" or "http://localhost:8090/confluence"
     */
    public ApplicationProperties(String baseUrl) {
        URI uri = URI.create(StringUtils.removeEnd(baseUrl, "/"));
        if (!uri.isAbsolute()) {
            throw new IllegalArgumentException("The base URL must be absolute: " + baseUrl);
        }
        this.baseUrl = uri.toString();
        this.contextPath = StringUtils.defaultString(uri.getRawPath());
    }

    public String getBaseUrl(UrlMode urlMode) {
        return urlMode == UrlMode.RELATIVE ? contextPath : baseUrl;
    }
}
