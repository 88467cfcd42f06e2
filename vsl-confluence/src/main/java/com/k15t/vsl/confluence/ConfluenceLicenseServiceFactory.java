/*
 * Builds the license service for a Confluence plugin in one call, giving the same plugin key both
 * to the license store it creates and to the service.
 */
package com.k15t.vsl.confluence;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.k15t.vsl.base.SimpleLicenseService;

import java.security.PublicKey;
import java.time.LocalDate;

/**
 * Creates a {@link SimpleLicenseService} that keeps its license in the global plugin settings.
 */
public final class ConfluenceLicenseServiceFactory {

    private ConfluenceLicenseServiceFactory() {
    }

    /**
     * Each call creates a new store and a new service and caches nothing, so callers should keep
     * the service they get back.
     */
    public static SimpleLicenseService withPluginSettingsLicenseStore(PluginSettingsFactory factory, String pluginKey,
                                                                      LocalDate buildDate, PublicKey publicKey) {
        return new SimpleLicenseService(new PluginSettingsBasedLicenseStore(factory, pluginKey), pluginKey, buildDate, publicKey);
    }
}
