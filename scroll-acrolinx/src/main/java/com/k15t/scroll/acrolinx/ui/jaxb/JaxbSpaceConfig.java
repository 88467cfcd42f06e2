/*
 * Moves space settings between SpaceConfig and JSON in both directions. The constructor reads an
 * existing SpaceConfig, and toSpaceConfig builds a new one from the public fields.
 */
package com.k15t.scroll.acrolinx.ui.jaxb;

import com.k15t.scroll.acrolinx.model.config.SpaceConfig;

import java.util.Map;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class JaxbSpaceConfig {

    public boolean enabled;
    /**
     * Language key ("default" for pages without one) to guidance profile id.
     */
    public Map<String, String> guidanceProfileIds;

    public JaxbSpaceConfig(SpaceConfig config) {
        this.enabled = config.isEnabledInSpace();
        this.guidanceProfileIds = config.getGuidanceProfileIds();
    }

    public SpaceConfig toSpaceConfig() {
        // Whatever the public fields hold goes straight into the new SpaceConfig, so a map that
        // was never set arrives as null.
        return new SpaceConfig(enabled, guidanceProfileIds);
    }
}
