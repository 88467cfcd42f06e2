// Stand-in for the Confluence API: the site's absolute base URL; RELATIVE gives its path ("" at the root).
package com.atlassian.sal.api;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

public class ApplicationProperties {

    private final URI baseUrl;

    public ApplicationProperties(String baseUrl) {
        this.baseUrl = URI.create(StringUtils.removeEnd(baseUrl, "/"));
        if (!this.baseUrl.isAbsolute()) {
            throw new IllegalArgumentException("The base URL must be absolute: " + baseUrl);
        }
    }

    public String getBaseUrl(UrlMode urlMode) {
        return urlMode == UrlMode.RELATIVE ? StringUtils.defaultString(baseUrl.getRawPath()) : baseUrl.toString();
    }
}
