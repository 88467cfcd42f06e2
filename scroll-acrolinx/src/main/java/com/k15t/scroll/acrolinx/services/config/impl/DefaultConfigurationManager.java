/*
 * Keeps the integration's server configuration in the plugin's global settings and caches it as a
 * JSON string, and keeps each space's enabled flag and language-to-profile mappings in settings
 * keyed by the space key. initialize must run first, because it creates the cache and the global
 * settings handle that the other methods use. getConfig reads through the cache, whose loader is
 * loadConfig; saveConfig and resetConfig write the settings and then drop the cache entry so the
 * next read reloads them. getGuidanceProfileIdForSpace falls back from space mappings to language
 * defaults to the global default.
 */
package com.k15t.scroll.acrolinx.services.config.impl;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.Gson;
import com.k15t.scroll.acrolinx.model.config.SpaceConfig;
import com.k15t.scroll.acrolinx.services.client.impl.AcrolinxAccessTokenCacheManager;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.config.IntegrationConfig;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultConfigurationManager implements ConfigurationManager, InitializingBean, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(DefaultConfigurationManager.class);

    private static final String CACHE_NAME = DefaultConfigurationManager.class.getName();
    private static final String CACHE_KEY_INTEGRATION_CONFIG = "integration-config";

    // note: make sure that these keys start with the plugin key
    static final String KEY_SERVER_ADDRESS = "com.k15t.scroll.scroll-acrolinx:acrolinx-server";
    static final String KEY_SSO_PASSWORD = "com.k15t.scroll.scroll-acrolinx:sso-password";
    static final String KEY_GROUP_NAMES = "com.k15t.scroll.scroll-acrolinx:acrolinx-users-groups";

    // note: make sure that these keys start with the plugin key
    static final String KEY_DEFAULT_GUIDANCE_PROFILE = "com.k15t.scroll.scroll-acrolinx:default-guidance-profile";
    static final String KEY_LANGUAGE_DEFAULT_GUIDANCE_PROFILES = "com.k15t.scroll.scroll-acrolinx:language-default-guidance-profiles";

    private static final String KEY_SPACE_ENABLED = "com.k15t.scroll.scroll-acrolinx:enabled";
    private static final String KEY_SPACE_PROFILES = "com.k15t.scroll.scroll-acrolinx:guidance-profile-mappings";

    /**
     * Used as the space-mapping key when no language is given, and as a mapping value meaning no
     * explicit profile, which saveSpaceConfiguration drops.
     */
    private static final String DUMMY_KEY_DEFAULT_PROFILE = "default";

    @Autowired
    private CacheManager cacheManager;

    @Autowired
    private AcrolinxAccessTokenCacheManager accessTokenCacheManager;

    @Autowired
    private PluginSettingsFactory pluginSettingsFactory;

    private Cache<String, String> configCache;
    private PluginSettings pluginSettings;

    @Override
    public void afterPropertiesSet() {
        initialize();
    }

    public void initialize() {
        // One entry is enough because only CACHE_KEY_INTEGRATION_CONFIG is read; entries expire an
        // hour after being written, and cluster nodes are told to invalidate rather than being
        // sent the value.
        CacheSettingsBuilder settingsBuilder = new CacheSettingsBuilder()
                .remote()
                .maxEntries(1)
                .expireAfterWrite(1, TimeUnit.HOURS)
                .replicateAsynchronously()
                .replicateViaInvalidation();
        // The loader ignores the key and builds the config from plugin settings.
        this.configCache = cacheManager.getCache(
                CACHE_NAME,
                key -> this.loadConfig(),
                settingsBuilder.build());
        // Drops anything the named cache already holds, so the first getConfig reads the current
        // settings.
        this.configCache.removeAll(); // clear cache
        this.pluginSettings = pluginSettingsFactory.createSettingsForKey("com.k15t.scroll.scroll-acrolinx");
    }

    @Override
    public void destroy() {
        this.configCache.removeAll();
    }

    @Override
    public IntegrationConfig getConfig() {
        // Returns a new object on each call, rebuilt by Gson from the cached JSON rather than
        // through create, so an incomplete stored config comes back with isValid false instead of
        // throwing.
        String json = this.configCache.get(CACHE_KEY_INTEGRATION_CONFIG);
        return new Gson().fromJson(json, IntegrationConfig.class);
    }

    String loadConfig() {
        logger.debug("Loading config from database.");

        String serverUrl = this.loadServerUrl();
        String ssoPassword = this.loadSsoPassword();
        List<String> groups = this.loadGroups();

        IntegrationConfig config;
        // Only a complete set goes through create, which can still throw if the URL is not a valid
        // URI; a missing or blank value yields an invalid config carrying what was found, so a URL
        // with no password gives isValid false.
        if (StringUtils.isNotBlank(serverUrl) && StringUtils.isNotBlank(ssoPassword) && !groups.isEmpty()) {
            config = IntegrationConfig.create(serverUrl, ssoPassword, groups);
        } else {
            config = IntegrationConfig.createInvalid(serverUrl, ssoPassword, groups);
        }

        return config.toJson();
    }

    private String loadServerUrl() {
        return (String) pluginSettings.get(KEY_SERVER_ADDRESS);
    }

    private String loadSsoPassword() {
        // The password is stored as Base64 of its UTF-8 bytes; decoding reverses saveConfig, and a
        // missing value stays null.
        String encrypted = (String) pluginSettings.get(KEY_SSO_PASSWORD);
        return encrypted != null
                ? org.apache.commons.codec.binary.StringUtils.newStringUtf8(Base64.decodeBase64(encrypted)) : null;
    }

    private List<String> loadGroups() {
        Object o = pluginSettings.get(KEY_GROUP_NAMES);
        // An absent value gives a new empty list, so loadConfig can call isEmpty without a null
        // check.
        return o != null ? (List<String>) o : new ArrayList<>();
    }

    @Override
    public void saveConfig(IntegrationConfig config) {
        // Rejects an invalid config with IllegalArgumentException before anything is written.
        Validate.isTrue(config.isValid());

        // ToDo: make sensible transactional state?

        // if this config is now using a different server URL, old access tokens must be invalidated
        String oldServerUrl = loadServerUrl();
        if (!Strings.CS.equals(oldServerUrl, config.getServerUrl())) {
            accessTokenCacheManager.getAccessTokenCache().removeAll();
        }

        pluginSettings.put(KEY_SERVER_ADDRESS, config.getServerUrl());

        String encrypted = Base64.encodeBase64String(
                org.apache.commons.codec.binary.StringUtils.getBytesUtf8(config.getSsoPassword()));
        pluginSettings.put(KEY_SSO_PASSWORD, encrypted);

        // Stores a mutable copy of the groups rather than the config's read-only view.
        pluginSettings.put(KEY_GROUP_NAMES, new ArrayList<>(config.getGroups()));

        // Removing the entry after all the puts makes the next getConfig reload the values just
        // written.
        configCache.remove(CACHE_KEY_INTEGRATION_CONFIG);
    }

    @Override
    public void resetConfig() {
        // Only the server settings are removed; guidance profile defaults and space settings stay,
        // and the next getConfig yields an invalid config with empty groups.
        pluginSettings.remove(KEY_SERVER_ADDRESS);
        pluginSettings.remove(KEY_SSO_PASSWORD);
        pluginSettings.remove(KEY_GROUP_NAMES);

        configCache.remove(CACHE_KEY_INTEGRATION_CONFIG);
    }

    @Override
    public String getDefaultGuidanceProfileId() {
        return (String) pluginSettings.get(KEY_DEFAULT_GUIDANCE_PROFILE);
    }

    @Override
    public void setDefaultGuidanceProfileId(String guidanceProfileId) {
        pluginSettings.put(KEY_DEFAULT_GUIDANCE_PROFILE, guidanceProfileId);
    }

    @Override
    public Map<String, String> getLanguageDefaultGuidanceProfiles() {
        Map<String, String> ret = (Map<String, String>) pluginSettings.get(KEY_LANGUAGE_DEFAULT_GUIDANCE_PROFILES);
        // An absent mapping gives a new empty map that is not stored, so changes to it persist
        // only through setLanguageDefaultGuidanceProfiles.
        if (ret == null) {
            ret = new HashMap<>();
        }
        return ret;
    }

    @Override
    public void setLanguageDefaultGuidanceProfiles(Map<String, String> languageKeysMappedToGuidanceProfileIds) {
        pluginSettings.put(KEY_LANGUAGE_DEFAULT_GUIDANCE_PROFILES, languageKeysMappedToGuidanceProfileIds);
    }

    // Space-level configuration

    @Override
    public SpaceConfig loadSpaceConfiguration(String spaceKey) {
        PluginSettings spacePluginSettings = getSpacePluginSettings(spaceKey);

        Boolean enabled = (Boolean) spacePluginSettings.get(KEY_SPACE_ENABLED);

        Map<String, String> guidanceProfileIds = (Map<String, String>) spacePluginSettings.get(KEY_SPACE_PROFILES);

        // enabled defaults to false when it was never saved, while the profile mapping is passed
        // on as stored and may be null.
        if (enabled == null) {
            enabled = false;
        }
        return new SpaceConfig(enabled, guidanceProfileIds);
    }

    @Override
    public void saveSpaceConfiguration(String spaceKey, SpaceConfig spaceConfig) {
        PluginSettings spacePluginSettings = getSpacePluginSettings(spaceKey);

        spacePluginSettings.put(KEY_SPACE_ENABLED, spaceConfig.isEnabledInSpace());

        // filter out empty profile ids
        Map<String, String> profileMappings = new HashMap<>();
        // Entries whose value is blank or "default" are dropped, so {en=p1, de=default, fr=" "}
        // keeps only en=p1.
        for (Map.Entry<String, String> entry : spaceConfig.getGuidanceProfileIds().entrySet()) {
            if (StringUtils.isNotBlank(entry.getValue()) && !DUMMY_KEY_DEFAULT_PROFILE.equals(entry.getValue())) {
                profileMappings.put(entry.getKey(), entry.getValue());
            }
        }

        // An empty result removes the stored mappings, so loadSpaceConfiguration later reads null
        // rather than an empty map.
        if (profileMappings.isEmpty()) {
            getSpacePluginSettings(spaceKey).remove(KEY_SPACE_PROFILES);
            spacePluginSettings.remove(KEY_SPACE_PROFILES);
        } else {
            getSpacePluginSettings(spaceKey).put(KEY_SPACE_PROFILES, profileMappings);
        }
    }

    @Override
    public String getGuidanceProfileIdForSpace(String spaceKey, @Nullable String languageId) {
        SpaceConfig spaceConfig = this.loadSpaceConfiguration(spaceKey);

        // A null language looks up the space mapping stored under the key "default".
        String profileId = spaceConfig.getGuidanceProfileId(languageId == null ? DUMMY_KEY_DEFAULT_PROFILE : languageId);
        if (StringUtils.isNotBlank(profileId)) {
            return profileId;
        }

        // With a language given, its language default comes next; without one, the global default.
        if (languageId != null) {
            // For language en with no en mapping in the space and language defaults {en=p2}, the
            // result is p2; with no language default either, the global default is returned, which
            // may be null.
            profileId = getLanguageDefaultGuidanceProfiles().get(languageId);
            if (StringUtils.isNotBlank(profileId)) {
                return profileId;
            }
        }

        return getDefaultGuidanceProfileId();
    }

    private PluginSettings getSpacePluginSettings(String spaceKey) {
        // Space settings are namespaced by the bare space key, apart from the global settings
        // created in initialize.
        return pluginSettingsFactory.createSettingsForKey(spaceKey);
    }
}
