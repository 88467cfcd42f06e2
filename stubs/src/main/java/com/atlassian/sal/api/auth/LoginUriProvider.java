// Stand-in for the Confluence API: the login page "<base>/login.action", carrying where to go after sign-in.
package com.atlassian.sal.api.auth;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class LoginUriProvider {

    private final ApplicationProperties applicationProperties;

    public LoginUriProvider(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    public URI getLoginUri(URI returnUri) {
        return URI.create(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/login.action"
                + (returnUri != null ? "?os_destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8) : ""));
    }
}
