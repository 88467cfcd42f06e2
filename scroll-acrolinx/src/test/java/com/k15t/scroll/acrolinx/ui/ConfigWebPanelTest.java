/*
 * Checks the meta tags in the HTML that ConfigWebPanel renders. A bare context must give an
 * unconfigured, unlicensed panel with an error message and no per-space tag. A near-expiry
 * license, a signed-in writers member and a saved space configuration must give a warning, the
 * space's enabled flag, and guidance profiles where space entries replace global ones per
 * language. Each panel comes from the context's bean factory, so its dependencies are autowired
 * from that context.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.k15t.scroll.acrolinx.PluginTestContext;
import com.k15t.scroll.acrolinx.model.config.SpaceConfig;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.license.AlxLicenseManager;

import java.time.LocalDate;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class ConfigWebPanelTest {

    @AfterEach
    void signOut() {
        // The signed-in user is held per thread, so without this reset a user set by one test
        // would still be signed in for the next test that runs on the same thread.
        AuthenticatedUserThreadLocal.set(null);
    }

    @Test
    void unconfiguredPluginWithoutLicenseShowsTheLicenseError() {
        // An empty context map carries no space key; the last assertion shows the panel then
        // leaves out the per-space tag entirely instead of rendering it as false.
        String html = panel(PluginTestContext.create()).getHtml(Map.of());

        assertTrue(html.contains("\"ajs-k15t-acrolinx-is-configured\" content=\"false\""));
        assertTrue(html.contains("\"ajs-k15t-acrolinx-is-licensed\" content=\"false\""));
        assertTrue(html.contains("\"ajs-k15t-acrolinx-license-message-type\" content=\"error\""));
        assertTrue(html.contains("content=\"No license for the Acrolinx Connector is installed.\""));
        assertTrue(html.contains("\"ajs-k15t-acrolinx-config-url\" content=\"/confluence/plugins/servlet/acrolinx-globalconfig/#/config\""));
        assertFalse(html.contains("ajs-k15t-acrolinx-is-enabled-in-space"));
    }

    @Test
    void licenseNearExpiryIsAWarningAndSpaceProfilesWinOverGlobalOnes() throws Exception {
        AlxLicenseManager license = mock(AlxLicenseManager.class);
        when(license.isNearExpirationDate()).thenReturn(true);
        when(license.getExpirationDate()).thenReturn(Optional.of(LocalDate.of(2030, 3, 7)));
        AnnotationConfigApplicationContext context = PluginTestContext.create(license);
        // Signs in the writers member that addWriters creates along with a server URL and
        // password; the assertions below read that setup as configured and as a user in a
        // configured group.
        AuthenticatedUserThreadLocal.set(PluginTestContext.addWriters(context, "http://localhost:8031", "pw").getUserByName("alice"));
        ConfigurationManager config = context.getBean(ConfigurationManager.class);
        config.setLanguageDefaultGuidanceProfiles(Map.of("de", "de-global", "en", "en-global"));
        // Worked case: globally de=de-global and en=en-global, while the space sets de=de-space
        // and default=plain"space. Expected result: de takes the space value, en falls back to the
        // global one, and the default id, which holds a double quote, comes out HTML-escaped as
        // plain&quot;space.
        config.saveSpaceConfiguration("DOC", new SpaceConfig(true, Map.of("de", "de-space", "default", "plain\"space")));

        String html = panel(context).getHtml(Map.of("spacekey", "DOC"));

        assertTrue(html.contains("\"ajs-k15t-acrolinx-is-configured\" content=\"true\""));
        assertTrue(html.contains("\"ajs-k15t-is-user-in-acrolinx-group\" content=\"true\""));
        assertTrue(html.contains("\"ajs-k15t-acrolinx-is-licensed\" content=\"true\""));
        assertTrue(html.contains("\"ajs-k15t-acrolinx-license-message-type\" content=\"warning\""));
        assertTrue(html.contains("content=\"The Acrolinx Connector license expires on 2030-03-07.\""));
        assertTrue(html.contains("\"ajs-k15t-acrolinx-is-enabled-in-space\" content=\"true\""));
        assertTrue(html.contains("&quot;de&quot;:&quot;de-space&quot;"));
        assertTrue(html.contains("&quot;en&quot;:&quot;en-global&quot;"));
        assertTrue(html.contains("\"ajs-k15t-acrolinx-default-guidance-profile-id\" content=\"plain&quot;space\""));
    }

    private static ConfigWebPanel panel(AnnotationConfigApplicationContext context) {
        return context.getAutowireCapableBeanFactory().createBean(ConfigWebPanel.class);
    }
}
