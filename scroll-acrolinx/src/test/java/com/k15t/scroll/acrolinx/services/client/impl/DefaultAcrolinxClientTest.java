/*
 * Tests the Acrolinx client through the plugin's REST resources and its client factory, against a
 * local stub server that offers one guidance profile. setUp starts the stub, builds the test
 * context, configures it with the stub's URL and SSO password for the writers group, and makes
 * alice the current user. tearDown undoes this in reverse order: it clears the user, closes the
 * context and stops the server. The tests cover the connection test for a good password, a wrong
 * password and an unreachable server. They also cover listing profiles with a stale cached token,
 * refusing non-members, and the score, status and report path of checks.
 */
package com.k15t.scroll.acrolinx.services.client.impl;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.k15t.scroll.acrolinx.PluginTestContext;
import com.k15t.scroll.acrolinx.model.check.DocumentStatus;
import com.k15t.scroll.acrolinx.services.client.AcrolinxCheckResult;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClientFactory;
import com.k15t.scroll.acrolinx.ui.GlobalConfigurationResource;
import com.k15t.scroll.acrolinx.ui.GuidanceProfilesResource;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbFieldErrors;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbGlobalConfig;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbGuidanceProfile;

import jakarta.ws.rs.core.Response;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import stubs.acrolinx.AcrolinxServerStub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefaultAcrolinxClientTest {

    /**
     * Shared by the stub and the plugin configuration, so a sign-in succeeds only when both sides
     * use this value.
     */
    private static final String SSO_PASSWORD = "sso-secret";

    private AcrolinxServerStub server;
    private AnnotationConfigApplicationContext context;
    private UserAccessor userAccessor;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 lets the stub take a free port, which getUrl() reports. The single profile row is
        // id, display name and language id, the three values the profile test reads back.
        server = AcrolinxServerStub.start(0, SSO_PASSWORD, List.<String[]>of(new String[] {"tech-en", "Technical English", "en"}));
        context = PluginTestContext.create();
        // Points the plugin at the stub with the matching password. The returned accessor is how
        // the tests get alice, who is allowed in, and bob, who is expected to get 403.
        userAccessor = PluginTestContext.addWriters(context, server.getUrl(), SSO_PASSWORD);
        // The resources and the client act for the user in this thread-local, so it must be set
        // before any call.
        AuthenticatedUserThreadLocal.set(userAccessor.getUserByName("alice"));
    }

    @AfterEach
    void tearDown() {
        // Cleared so the user does not carry over to a later test on the same thread.
        AuthenticatedUserThreadLocal.set(null);
        context.close();
        server.stop();
    }

    @Test
    void connectionTestPassesOnlyWithTheRightPasswordOnAListeningServer() throws Exception {
        GlobalConfigurationResource resource = context.getBean(GlobalConfigurationResource.class);

        Response passed = resource.testSettings(new JaxbGlobalConfig(server.getUrl(), SSO_PASSWORD, "writers"));
        assertEquals(200, passed.getStatus());
        // A successful connection test answers 200 with no entity. Failures come back as field
        // errors, as the helper below expects.
        assertNull(passed.getEntity());

        // The wrong password reaches the stub but is refused. The message names alice because the
        // check signs in as the current user.
        assertServerUrlError(resource.testSettings(new JaxbGlobalConfig(server.getUrl(), "wrong", "writers")),
                "refused the sign-in of user alice");

        // Starting and at once stopping a second stub gives a URL on which nothing listens, which
        // produces the unreachable-server message.
        AcrolinxServerStub gone = AcrolinxServerStub.start(0, SSO_PASSWORD, null);
        gone.stop();
        assertServerUrlError(resource.testSettings(new JaxbGlobalConfig(gone.getUrl(), SSO_PASSWORD, "writers")),
                "Cannot reach the Acrolinx server at " + gone.getUrl());
    }

    @Test
    void listsProfilesForGroupMembersAndSignsInAgainWhenTheCachedTokenIsRefused() {
        GuidanceProfilesResource resource = context.getBean(GuidanceProfilesResource.class);
        // Seeds a token the stub does not accept. The first profile request is refused, and the
        // client must sign in again to answer 200.
        context.getBean(AcrolinxAccessTokenCacheManager.class).getAccessTokenCache().put("alice", "expired");

        Response response = resource.getAvailableGuidanceProfiles();
        assertEquals(200, response.getStatus());
        JaxbGuidanceProfile profile = ((List<JaxbGuidanceProfile>) response.getEntity()).get(0);
        assertEquals(List.of("tech-en", "Technical English", "en"), List.of(profile.id, profile.displayName, profile.languageId));
        // After the retry the cache holds the fresh token in place of the seeded one.
        assertNotEquals("expired", context.getBean(AcrolinxAccessTokenCacheManager.class).getAccessTokenCache().get("alice"));

        AuthenticatedUserThreadLocal.set(userAccessor.getUserByName("bob"));
        // bob is outside the configured group, so the same call answers 403.
        assertEquals(403, resource.getAvailableGuidanceProfiles().getStatus());
    }

    @Test
    void checksGiveTheScoreStatusAndReportPathOfTheirContent() {
        DefaultAcrolinxClient client = (DefaultAcrolinxClient) context.getBean(AcrolinxClientFactory.class).createClient();

        // Arguments are profile, title, content, page id, version and language. The poor text is
        // padded with filler words so that it scores lower.
        AcrolinxCheckResult clean = client.performCheck("tech-en", "Clean", "<p>The tool checks pages.</p>", 11, 3, "en");
        AcrolinxCheckResult poor = client.performCheck("tech-en", "Poor", "<p>It is really really very simply basically "
                + "actually fine fine.</p>", 12, 1, null);

        // The page id is compared as 11L because a Long never equals an Integer, so a plain 11
        // here would fail the list comparison.
        assertEquals(List.of(11L, 3, "en", 100, DocumentStatus.GREEN), List.of(clean.getConfluencePageId(),
                clean.getCheckedVersion(), clean.getLanguageKey(), clean.getScore(), clean.getDocumentStatus()));
        assertEquals(DocumentStatus.YELLOW, poor.getDocumentStatus());
        assertTrue(poor.getScore() < 80);
        assertTrue(clean.getReportPath().startsWith("/scorecard/"));
        // Each check gets its own scorecard path.
        assertNotEquals(clean.getReportPath(), poor.getReportPath());
    }

    /**
     * Takes the first field error, requires it on serverUrl, and checks that its first message
     * argument contains the expected text. That argument is also the assertion message, so a
     * failure shows the real text.
     */
    private static void assertServerUrlError(Response response, String message) {
        JaxbFieldErrors.JaxbFieldError error = ((JaxbFieldErrors) response.getEntity()).getFieldErrors().get(0);
        assertEquals("serverUrl", error.getField());
        assertTrue(error.getError().getArgs()[0].contains(message), error.getError().getArgs()[0]);
    }
}
