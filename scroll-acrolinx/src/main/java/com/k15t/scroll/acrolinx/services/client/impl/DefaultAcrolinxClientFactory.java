/*
 * Builds DefaultAcrolinxClient instances, either from the saved configuration or from settings
 * under test. Each client gets the shared HTTP client, the current user's name and the plugin
 * version for the client header. Only createClient passes the shared token cache; the test client
 * gets none.
 */
package com.k15t.scroll.acrolinx.services.client.impl;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClientFactory;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.config.IntegrationConfig;
import com.k15t.scroll.acrolinx.services.info.ScrollProductInfoProvider;

import java.net.http.HttpClient;
import java.time.Duration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Clients act as the user signed in when they are made. The connection test keeps its token to
 * itself, so a tested but unsaved server never puts tokens into the cache of the saved one.
 */
@Component
public class DefaultAcrolinxClientFactory implements AcrolinxClientFactory {

    /**
     * One HTTP client shared by every client made here; connecting fails after 10 seconds, and
     * redirects are followed except from HTTPS to HTTP.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    @Autowired
    private ConfigurationManager configurationManager;

    @Autowired
    private AcrolinxAccessTokenCacheManager accessTokenCacheManager;

    @Autowired
    private ScrollProductInfoProvider productInfoProvider;

    @Override
    public DefaultAcrolinxClient createClient() {
        IntegrationConfig config = configurationManager.getConfig();
        // Invalid saved settings are refused before any request is made.
        if (!config.isValid()) {
            throw new IllegalStateException("The connection to the Acrolinx server is not configured.");
        }
        // The username is read now, on the calling thread, so the client keeps acting for that
        // user wherever it is used later. When nobody is signed in it is null, and every sign-in
        // then fails.
        return new DefaultAcrolinxClient(httpClient, config.getServerUrl(), config.getSsoPassword(),
                AuthenticatedUserThreadLocal.getUsername(), productInfoProvider.getVersionForAcrolinx(),
                accessTokenCacheManager.getAccessTokenCache());
    }

    @Override
    public DefaultAcrolinxClient createClientForConnectionTest(IntegrationConfig config) {
        // Unlike createClient, this does not check the settings for validity.
        return new DefaultAcrolinxClient(httpClient, config.getServerUrl(), config.getSsoPassword(),
                AuthenticatedUserThreadLocal.getUsername(), productInfoProvider.getVersionForAcrolinx(), null);
    }
}
