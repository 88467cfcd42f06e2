/*
 * Declares the operations on the integration's global settings: reading, saving and resetting the
 * server configuration, the global and per-language default guidance profile ids, per-space
 * configurations, and choosing the guidance profile id for a space and an optional language.
 */
package com.k15t.scroll.acrolinx.services.config;

import com.k15t.scroll.acrolinx.model.config.SpaceConfig;

import jakarta.annotation.Nullable;

import java.util.Map;

public interface ConfigurationManager {

    String DEFAULT_LANGUAGE = "default";

    IntegrationConfig getConfig();

    void saveConfig(IntegrationConfig config);

    void resetConfig();

    String getDefaultGuidanceProfileId();

    void setDefaultGuidanceProfileId(String guidanceProfileId);

    void setLanguageDefaultGuidanceProfiles(Map<String, String> languageKeysMappedToGuidanceProfileIds);

    Map<String, String> getLanguageDefaultGuidanceProfiles();

    SpaceConfig loadSpaceConfiguration(String spaceKey);

    void saveSpaceConfiguration(String spaceKey, SpaceConfig spaceConfig);

    String getGuidanceProfileIdForSpace(String spaceKey, @Nullable String languageId);
}
