package com.k15t.scroll.acrolinx.services.client;

import java.util.List;

/**
 * Talks to the Acrolinx server on behalf of one Confluence user.
 */
public interface AcrolinxClient {

    /**
     * Checks the content and waits for the result.
     */
    AcrolinxCheckResult performCheck(String guidanceProfileId, String title, String content, long pageId, int revision,
                                     String languageKey);

    /**
     * Reaches the server and signs in; fails with a message that says what went wrong.
     */
    void testConnection() throws ConnectionTestFailedException;

    List<GuidanceProfile> getAvailableGuidanceProfiles();
}
