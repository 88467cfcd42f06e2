/*
 * Tests what a page update event does to a page that already has a score. updateScoredPage builds
 * the context with a mocked client factory and optional replacement beans. It enables space DOC,
 * lets alice view it, saves a page with a version 1 score of 50 RED, and then publishes its update
 * to version 2 as alice. Without a replacement license manager the page is only marked outdated
 * and the client is never called. With a mocked license manager a background check stores the
 * client's answer.
 */
package com.k15t.scroll.acrolinx.services.update.impl;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.k15t.scroll.acrolinx.PluginTestContext;
import com.k15t.scroll.acrolinx.model.check.DocumentStatus;
import com.k15t.scroll.acrolinx.model.check.PageScoreHelper;
import com.k15t.scroll.acrolinx.model.config.SpaceConfig;
import com.k15t.scroll.acrolinx.services.client.AcrolinxCheckResult;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClient;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClientFactory;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.license.AlxLicenseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static com.k15t.scroll.acrolinx.model.check.PageScoreHelper.KEY_ACROLINX_REPORT_PATH;
import static com.k15t.scroll.acrolinx.model.check.PageScoreHelper.KEY_ACROLINX_SCORE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

class PageScoreUpdaterTest {

    /**
     * Shared by both tests, so verifyNoInteractions can show that no check was started.
     */
    private final AcrolinxClient client = mock(AcrolinxClient.class);
    private AnnotationConfigApplicationContext context;
    private ContentPropertyManager properties;
    private Page page;

    @AfterEach
    void tearDown() {
        AuthenticatedUserThreadLocal.set(null);
        context.close();
    }

    @Test
    void withoutAValidLicenseAnUpdatedPageIsMarkedOutdated() {
        updateScoredPage();

        // The raw property reads "outdated", yet getScore returns null and the old report path is
        // removed.
        assertEquals("outdated", properties.getStringProperty(page, KEY_ACROLINX_SCORE));
        assertNull(context.getBean(PageScoreHelper.class).getScore(page, null));
        assertNull(properties.getStringProperty(page, KEY_ACROLINX_REPORT_PATH));
        verifyNoInteractions(client);
    }

    @Test
    void withAValidLicenseAnUpdatedPageIsCheckedInTheBackground() throws InterruptedException {
        // Methods of a Mockito mock throw nothing unless stubbed, so the license check this mock
        // replaces passes.
        updateScoredPage(mock(AlxLicenseManager.class));

        // The check runs in the background, so the test waits up to 10,000 ms for the stored score
        // to become 87.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!"87".equals(properties.getStringProperty(page, KEY_ACROLINX_SCORE))) {
            assertTrue(System.currentTimeMillis() < deadline, "the check did not store the score");
            Thread.sleep(20);
        }
        // The stubbed client builds the path from the version argument, so "/scorecard/2" shows
        // the check ran for version 2.
        assertEquals("/scorecard/2", properties.getStringProperty(page, KEY_ACROLINX_REPORT_PATH));
    }

    /**
     * Stores a score for version 1 of a page in an enabled space, then publishes the update to version 2 by an Acrolinx user.
     */
    private void updateScoredPage(Object... replacements) {
        AcrolinxClientFactory clientFactory = mock(AcrolinxClientFactory.class);
        when(clientFactory.createClient()).thenReturn(client);
        // Echoes page id, version and language from arguments 3 to 5, always with score 87, GREEN
        // and a path ending in the version.
        when(client.performCheck(any(), any(), any(), anyLong(), anyInt(), any())).thenAnswer(call -> new AcrolinxCheckResult(
                call.getArgument(3), call.getArgument(4), call.getArgument(5), 87, "/scorecard/" + call.getArgument(4), DocumentStatus.GREEN));
        // The caller's replacements come first and the client factory is always added last.
        List<Object> beans = new ArrayList<>(List.of(replacements));
        beans.add(clientFactory);
        context = PluginTestContext.create(beans.toArray());
        properties = context.getBean(ContentPropertyManager.class);
        UserAccessor users = PluginTestContext.addWriters(context, "http://localhost:8031", "pw");
        // Enabled for DOC with no profile ids of its own.
        context.getBean(ConfigurationManager.class).saveSpaceConfiguration("DOC", new SpaceConfig(true, Map.of()));
        context.getBean(PermissionManager.class).grantToUser("DOC", Permission.VIEW, "alice");
        page = new Page();
        page.setSpace(new Space("DOC", "Docs"));
        page.setTitle("Guide");
        context.getBean(PageManager.class).savePage(page);
        // The stored version 1 score of 50 RED with path "/scorecard/1" is what each test sees
        // replaced or marked outdated.
        context.getBean(PageScoreHelper.class).updateScore(new AcrolinxCheckResult(page.getId(), 1, null, 50, "/scorecard/1", DocumentStatus.RED));

        // The update must come from an Acrolinx user, so alice is made current before the event is
        // published.
        AuthenticatedUserThreadLocal.set(users.getUserByName("alice"));
        // Bumping the page to version 2 makes it differ from the scored version 1.
        page.setVersion(2);
        context.getBean(EventPublisher.class).publish(new PageUpdateEvent(this, page));
    }
}
