// Stand-in for the Confluence host API (SAL login): the host's login page "<base>/login.action", carrying where to go after sign-in.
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
        String login = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/login.action";
        return URI.create(returnUri == null ? login
                : login + "?os_destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }
}
