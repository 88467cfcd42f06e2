package com.k15t.scroll.acrolinx.model.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The Acrolinx settings of one space: whether checks are enabled and the guidance profile id per
 * language key ("default" for pages without a language).
 */
public class SpaceConfig {

    private final boolean enabled;
    private final Map<String, String> guidanceProfileIds;

    public SpaceConfig(boolean enabled, Map<String, String> guidanceProfileIds) {
        this.enabled = enabled;
        this.guidanceProfileIds = guidanceProfileIds != null ? new HashMap<>(guidanceProfileIds) : new HashMap<>();
    }

    public boolean isEnabledInSpace() {
        return enabled;
    }

    public Map<String, String> getGuidanceProfileIds() {
        return Collections.unmodifiableMap(guidanceProfileIds);
    }

    public String getGuidanceProfileId(String languageKey) {
        return guidanceProfileIds.get(languageKey);
    }
}
