/*
 * Tests the configuration manager in a minimal Spring context holding only a cache manager, a
 * plugin settings factory and the access-token cache manager. The settings object for the plugin
 * key gives a raw view of what the manager stores. The tests cover the global settings round trip
 * and reset, clearing cached tokens only on a server URL change, cleanup of space profile maps,
 * and the space, language and global fallback of profile lookup.
 */
package com.k15t.scroll.acrolinx.services.config.impl;

import com.atlassian.cache.CacheManager;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.k15t.scroll.acrolinx.model.config.SpaceConfig;
import com.k15t.scroll.acrolinx.services.client.impl.AcrolinxAccessTokenCacheManager;
import com.k15t.scroll.acrolinx.services.config.IntegrationConfig;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefaultConfigurationManagerTest {

    private DefaultConfigurationManager manager;
    private PluginSettings settings;
    private AcrolinxAccessTokenCacheManager tokens;

    @BeforeEach
    void setUp() {
        // The manager is autowired from just these beans, so a new dependency of the manager must
        // be added here too.
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(CacheManager.class,
                PluginSettingsFactory.class, AcrolinxAccessTokenCacheManager.class, DefaultConfigurationManager.class);
        manager = context.getBean(DefaultConfigurationManager.class);
        tokens = context.getBean(AcrolinxAccessTokenCacheManager.class);
        settings = context.getBean(PluginSettingsFactory.class).createSettingsForKey("com.k15t.scroll.scroll-acrolinx");
    }

    @Test
    void savesLoadsAndResetsTheGlobalSettings() {
        // The URL carries a trailing slash and the password a non-ASCII character, to test both
        // normalisation and encoding.
        manager.saveConfig(IntegrationConfig.create("http://localhost:8031/", "sécret", List.of("writers")));

        IntegrationConfig config = manager.getConfig();
        assertTrue(config.isValid());
        // The trailing slash is trimmed on save.
        assertEquals("http://localhost:8031", config.getServerUrl());
        assertEquals("sécret", config.getSsoPassword());
        assertEquals(List.of("writers"), config.getGroups());
        // The stored password is an encoded string, not the plain text. The fixed expected value
        // pins the exact encoding.
        assertEquals("c8OpY3JldA==", settings.get(DefaultConfigurationManager.KEY_SSO_PASSWORD));

        manager.resetConfig();
        // After a reset the configuration is invalid and has no server URL.
        assertFalse(manager.getConfig().isValid());
        assertNull(manager.getConfig().getServerUrl());
    }

    @Test
    void clearsAccessTokensOnlyWhenTheServerUrlChanges() {
        manager.saveConfig(IntegrationConfig.create("http://localhost:8031", "pw", List.of("writers")));
        tokens.getAccessTokenCache().put("alice", "token");

        // Same URL with a new password: cached tokens stay.
        manager.saveConfig(IntegrationConfig.create("http://localhost:8031", "other", List.of("writers")));
        assertEquals("token", tokens.getAccessTokenCache().get("alice"));

        // A different port counts as a URL change, so tokens issued by the old server are dropped.
        manager.saveConfig(IntegrationConfig.create("http://localhost:8032", "other", List.of("writers")));
        assertNull(tokens.getAccessTokenCache().get("alice"));
    }

    @Test
    void spaceSettingsDropBlankAndDefaultProfileIds() {
        // The blank id and the id "default" are both removed on save. Only real profile ids
        // remain.
        manager.saveSpaceConfiguration("DOC", new SpaceConfig(true, Map.of("en", "p1", "de", " ", "fr", "default")));

        SpaceConfig loaded = manager.loadSpaceConfiguration("DOC");
        assertTrue(loaded.isEnabledInSpace());
        assertEquals(Map.of("en", "p1"), loaded.getGuidanceProfileIds());
    }

    @Test
    void resolvesTheProfileOfASpaceThenTheLanguageDefaultThenTheGlobalDefault() {
        // One value at each level: a space id for en, language defaults for en and de, and a
        // global default.
        manager.saveSpaceConfiguration("DOC", new SpaceConfig(true, Map.of("en", "space-en")));
        manager.setLanguageDefaultGuidanceProfiles(Map.of("en", "lang-en", "de", "lang-de"));
        manager.setDefaultGuidanceProfileId("global");

        // The space entry wins over the language default for en. de has no space entry and falls
        // to its language default.
        assertEquals("space-en", manager.getGuidanceProfileIdForSpace("DOC", "en"));
        assertEquals("lang-de", manager.getGuidanceProfileIdForSpace("DOC", "de"));
        // fr has neither, and a null language skips both lookups, so both reach the global
        // default.
        assertEquals("global", manager.getGuidanceProfileIdForSpace("DOC", "fr"));
        assertEquals("global", manager.getGuidanceProfileIdForSpace("DOC", null));
    }
}
