/*
 * Immutable description of one guidance profile from the server's capabilities answer: its id,
 * display name and language id. The language id is null when the entry has no language object.
 */
package com.k15t.scroll.acrolinx.services.client;

/**
 * A guidance profile offered by the Acrolinx server.
 */
public class GuidanceProfile {

    private final String id;
    private final String displayName;
    private final String languageId;

    public GuidanceProfile(String id, String displayName, String languageId) {
        this.id = id;
        this.displayName = displayName;
        this.languageId = languageId;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLanguageId() {
        return languageId;
    }
}
