/*
 * Keeps one license string in global plugin settings under a key built from the plugin key plus a
 * fixed suffix, so each plugin's license sits in its own entry; reads, writes and removal all use
 * that one key.
 */
package com.k15t.vsl.confluence;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.k15t.vsl.base.LicenseStore;

import java.util.Objects;
import java.util.Optional;

/**
 * VSL {@code LicenseStore} implementation that persists licenses into global plugin settings, keyed by the plugin key.
 */
public class PluginSettingsBasedLicenseStore implements LicenseStore {

    private final PluginSettings pluginSettings;
    /**
     * Protected and not final, so a subclass can point the store at a different settings entry.
     */
    protected String bandanaKey;

    public PluginSettingsBasedLicenseStore(PluginSettingsFactory pluginSettingsFactory, String pluginKey) {
        Objects.requireNonNull(pluginSettingsFactory);
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        // For example, plugin key "my.plugin" gives the key "my.plugin:vsl-license"; a null plugin
        // key throws NullPointerException.
        this.bandanaKey = Objects.requireNonNull(pluginKey) + ":vsl-license";
    }

    @Override
    public Optional<String> getLicense() {
        // A value under the key that is not a String reads as empty instead of failing the cast.
        return Optional.ofNullable(this.pluginSettings.get(this.bandanaKey))
            .filter(String.class::isInstance)
            .map(String.class::cast);
    }

    @Override
    public void storeLicense(String license) {
        // A null license is rejected; call removeLicense to clear the entry.
        Objects.requireNonNull(license);
        this.pluginSettings.put(this.bandanaKey, license);
    }

    @Override
    public void removeLicense() {
        this.pluginSettings.remove(this.bandanaKey);
    }
}
