/*
 * Holds a guidance profile for JSON, either filled in from a GuidanceProfile or carrying only its
 * id.
 */
package com.k15t.scroll.acrolinx.ui.jaxb;

import com.k15t.scroll.acrolinx.services.client.GuidanceProfile;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class JaxbGuidanceProfile {

    public String id;
    public String displayName;
    public String languageId;

    /**
     * Only the id is set here; displayName and languageId stay null.
     */
    public JaxbGuidanceProfile(String id) {
        this.id = id;
    }

    public JaxbGuidanceProfile(GuidanceProfile profile) {
        this.id = profile.getId();
        this.displayName = profile.getDisplayName();
        this.languageId = profile.getLanguageId();
    }
}
