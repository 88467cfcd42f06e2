/*
 * Drives ScoreResource and AsyncTaskResource against a mocked checking client whose every check
 * answers score 87, GREEN and a scorecard path made from the page id. The tests cover several
 * cases: a single-page update stored as content properties and returned, the page status before
 * and after a check, and a space scan run as a background task and polled through the task
 * resource. They also cover the 403 for a user outside the configured groups. Setup creates space
 * DOC with two indexed pages that only the writer user may view, then signs that user in.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.k15t.scroll.acrolinx.PluginTestContext;
import com.k15t.scroll.acrolinx.model.check.DocumentStatus;
import com.k15t.scroll.acrolinx.services.client.AcrolinxCheckResult;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClient;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClientFactory;
import com.k15t.scroll.acrolinx.services.license.AlxLicenseManager;
import com.k15t.scroll.acrolinx.services.task.scm.JaxbAsyncTask;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbAcrolinxCheckResult;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbPageStatus;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbScoreUpdates;

import jakarta.ws.rs.core.Response;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static com.k15t.scroll.acrolinx.model.check.PageScoreHelper.KEY_ACROLINX_DOCUMENT_STATUS;
import static com.k15t.scroll.acrolinx.model.check.PageScoreHelper.KEY_ACROLINX_REPORT_PATH;
import static com.k15t.scroll.acrolinx.model.check.PageScoreHelper.KEY_ACROLINX_SCORE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class ScoreResourceTest {

    /**
     * One client mock, handed out by the mocked factory on every createClient call, so the verify
     * in the first test sees the check made inside the resource.
     */
    private final AcrolinxClient client = mock(AcrolinxClient.class);
    private AnnotationConfigApplicationContext context;
    private ContentPropertyManager properties;
    private Page first;
    private Page second;

    @BeforeEach
    void setUp() {
        AcrolinxClientFactory clientFactory = mock(AcrolinxClientFactory.class);
        when(clientFactory.createClient()).thenReturn(client);
        // Each check copies three of its arguments into the result: the page id, the int and the
        // last argument. It then adds score 87, GREEN and a report path built from the page id.
        // Example: checking the page with id 5 yields /scorecard/5.
        when(client.performCheck(any(), any(), any(), anyLong(), anyInt(), any())).thenAnswer(call -> new AcrolinxCheckResult(
                call.getArgument(3), call.getArgument(4), call.getArgument(5), 87, "/scorecard/" + call.getArgument(3), DocumentStatus.GREEN));
        context = PluginTestContext.create(mock(AlxLicenseManager.class), clientFactory);
        properties = context.getBean(ContentPropertyManager.class);
        UserAccessor users = PluginTestContext.addWriters(context, "http://localhost:8031", "pw");
        Space space = new Space("DOC", "Docs");
        context.getBean(SpaceManager.class).addSpace(space);
        // Only the writer user may view DOC, through a direct grant; that user is signed in at the
        // end of the setup.
        context.getBean(PermissionManager.class).grantToUser("DOC", Permission.VIEW, "alice");
        first = page(space, "First");
        second = page(space, "Second");
        AuthenticatedUserThreadLocal.set(users.getUserByName("alice"));
    }

    @AfterEach
    void tearDown() {
        AuthenticatedUserThreadLocal.set(null);
        context.close();
    }

    @Test
    void singlePageUpdateStoresAndReturnsTheScore() {
        Response response = context.getBean(ScoreResource.class).updateSinglePage(first.getId(), null);

        assertEquals(200, response.getStatus());
        JaxbAcrolinxCheckResult result = ((JaxbScoreUpdates) response.getEntity()).results.get(0);
        assertEquals(87, result.score);
        assertEquals("/confluence/plugins/servlet/com.k15t.confluence.acrolinx/proxy/scorecard/" + first.getId(), result.reportUrl);
        assertEquals("green", result.documentStatus);
        // The score is stored as the string property "87", and the status in lower case as
        // "green".
        assertEquals("87", properties.getStringProperty(first, KEY_ACROLINX_SCORE));
        assertEquals("/scorecard/" + first.getId(), properties.getStringProperty(first, KEY_ACROLINX_REPORT_PATH));
        assertEquals("green", properties.getStringProperty(first, KEY_ACROLINX_DOCUMENT_STATUS));
        // The check receives the title and the stored body as written by page(), the page id, 1,
        // and a null last argument.
        verify(client).performCheck(any(), eq("First"), eq("<p>First page.</p>"), eq(first.getId()), eq(1), isNull());
    }

    @Test
    void pageStatusHasNoScoreUntilThePageIsChecked() {
        ScoreResource resource = context.getBean(ScoreResource.class);
        // Before any check the status has no score, report URL or document status; the same
        // resource reports them once updateSinglePage has stored a result.
        JaxbPageStatus unchecked = (JaxbPageStatus) resource.getScoreForPage(first.getId(), null).getEntity();

        assertFalse(unchecked.updating);
        assertFalse(unchecked.checked);
        assertNull(unchecked.score);
        assertNull(unchecked.reportUrl);
        assertNull(unchecked.documentStatus);

        resource.updateSinglePage(first.getId(), null);
        JaxbPageStatus checked = (JaxbPageStatus) resource.getScoreForPage(first.getId(), null).getEntity();

        assertTrue(checked.checked);
        assertEquals(87, checked.score);
        assertEquals("/confluence/plugins/servlet/com.k15t.confluence.acrolinx/proxy/scorecard/" + first.getId(), checked.reportUrl);
        assertEquals("green", checked.documentStatus);
    }

    @Test
    @SuppressWarnings("unchecked")
    void spaceScanCompletesInTheBackgroundAndIsAnsweredByTheTaskResource() throws InterruptedException {
        Response created = context.getBean(ScoreResource.class).scanSpace(null, "DOC", null, null, false);

        // The scan answers 201 at once with the task, whose Location is that task's URL under the
        // REST base; the pages are checked in the background.
        assertEquals(201, created.getStatus());
        String taskId = ((JaxbAsyncTask<?>) created.getEntity()).id;
        assertEquals(PluginTestContext.BASE_URL + "/rest/acrolinx-connector/1.0/async-tasks/" + taskId, created.getLocation().toString());
        AsyncTaskResource taskResource = context.getBean(AsyncTaskResource.class);
        // Polls every 20 ms for up to 10 seconds; the assertion inside the loop fails the test
        // instead of letting it hang when the task never finishes.
        long deadline = System.currentTimeMillis() + 10_000;
        JaxbAsyncTask<JaxbScoreUpdates> task;
        // The assignment in the loop condition keeps the last polled task for the checks after the
        // loop.
        while (!(task = (JaxbAsyncTask<JaxbScoreUpdates>) taskResource.getTask(taskId).getEntity()).finished) {
            assertTrue(System.currentTimeMillis() < deadline, "the scan did not finish");
            Thread.sleep(20);
        }
        assertFalse(task.hasFailed);
        assertFalse(task.cancelled);
        assertEquals(100, task.progress);
        // Compared as sets, so the order in which the scan returns the two pages doesn't matter.
        // The stored score of the second page shows the scan also writes the properties.
        assertEquals(Set.of(first.getId(), second.getId()), task.getResult().results.stream().map(r -> r.pageId).collect(Collectors.toSet()));
        assertEquals("87", properties.getStringProperty(second, KEY_ACROLINX_SCORE));
        assertEquals(404, taskResource.getTask("unknown").getStatus());
    }

    @Test
    void onlyAcrolinxUsersMayReadTasks() {
        AuthenticatedUserThreadLocal.set(new ConfluenceUserImpl("bob"));

        // The signed-in user here is a bare object in no group. It gets 403 for an unknown id
        // where a permitted user gets 404, so access is checked before the task lookup.
        assertEquals(403, context.getBean(AsyncTaskResource.class).getTask("unknown").getStatus());
    }

    private Page page(Space space, String title) {
        Page page = new Page();
        page.setSpace(space);
        page.setTitle(title);
        // For the first page this gives the body <p>First page.</p>, which the verify in the first
        // test expects.
        page.setBodyAsString("<p>" + title + " page.</p>");
        context.getBean(PageManager.class).savePage(page);
        context.getBean(ConfluenceIndexer.class).reIndex(page);
        return page;
    }
}
