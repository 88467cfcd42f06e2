/*
 * Tests the proxy servlet against a stub Acrolinx server. setUp configures writers for the stub,
 * sets a global default profile, makes alice current and autowires the servlet. One test checks a
 * page with the real update task and fetches its report through the servlet. The other shows bob
 * refused with 403 before any output. get() drives the servlet with mocked request and response
 * objects.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.k15t.scroll.acrolinx.PluginTestContext;
import com.k15t.scroll.acrolinx.model.check.PageScoreHelper;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.update.AcrolinxScoreUpdateTaskFactory;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import stubs.acrolinx.AcrolinxServerStub;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class AcrolinxProxyServletTest {

    private AcrolinxServerStub server;
    private AnnotationConfigApplicationContext context;
    private AcrolinxProxyServlet servlet;

    @BeforeEach
    void setUp() throws Exception {
        // No profile list is given because these tests do not read one.
        server = AcrolinxServerStub.start(0, "sso-secret", null);
        context = PluginTestContext.create();
        UserAccessor users = PluginTestContext.addWriters(context, server.getUrl(), "sso-secret");
        // The space has no profile set, so the check task falls back to this global default.
        context.getBean(ConfigurationManager.class).setDefaultGuidanceProfileId("en-standard");
        AuthenticatedUserThreadLocal.set(users.getUserByName("alice"));

        servlet = context.getAutowireCapableBeanFactory().createBean(AcrolinxProxyServlet.class);
    }

    @AfterEach
    void tearDown() {
        AuthenticatedUserThreadLocal.set(null);
        context.close();
        server.stop();
    }

    @Test
    void opensTheReportOfACheckedPageThroughTheProxy() throws Exception {
        Page page = new Page();
        page.setSpace(new Space("DOC", "Docs"));
        page.setTitle("Guide");
        page.setBodyAsString("<p>This is is really a guide.</p>");
        context.getBean(PageManager.class).savePage(page);
        // Runs the update task on the test thread with a null argument, so the score and report
        // path are stored before the next line.
        context.getBean(AcrolinxScoreUpdateTaskFactory.class).createTask(page.getId(), null).execute(null);
        // This absolute URL becomes the request URI in get().
        String reportUrl = context.getBean(PageScoreHelper.class).getAbsoluteReportUrl(page, null);

        ServletOutputStream out = mock(ServletOutputStream.class);
        HttpServletResponse response = get(reportUrl, out);

        verify(response).setStatus(200);
        verify(response).setContentType(startsWith("text/html"));
        ArgumentCaptor<byte[]> body = ArgumentCaptor.forClass(byte[].class);
        // verify requires exactly one write(byte[]) call, and the captor holds its bytes.
        verify(out).write(body.capture());
        String html = new String(body.getValue(), StandardCharsets.UTF_8);
        // The stub's report shows score 92 as green and flags the doubled "is is" from the page
        // body, with quotes escaped as HTML entities.
        assertTrue(html.contains("Score: <b>92</b> (green)") && html.contains("Doubled word: &quot;is is&quot;"), html);
    }

    @Test
    void refusesUsersOutsideTheAcrolinxGroups() throws Exception {
        AuthenticatedUserThreadLocal.set(context.getBean(UserAccessor.class).getUserByName("bob"));

        // bob is outside the writers group. sendError(403) and no call to getOutputStream show the
        // request is refused before anything is written.
        HttpServletResponse response = get(PluginTestContext.BASE_URL + "/plugins/servlet" + AcrolinxProxyServlet.PROXY_PATH + "/api/v1", null);

        verify(response).sendError(403);
        verify(response, never()).getOutputStream();
    }

    private HttpServletResponse get(String url, ServletOutputStream out) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        ServletInputStream in = mock(ServletInputStream.class);
        // Stubs an empty request body for the servlet to read.
        when(in.readAllBytes()).thenReturn(new byte[0]);
        when(request.getMethod()).thenReturn("GET");
        when(request.getRequestURI()).thenReturn(url);
        when(request.getInputStream()).thenReturn(in);
        HttpServletResponse response = mock(HttpServletResponse.class);
        // out is null in the refusal test, where no output is expected.
        when(response.getOutputStream()).thenReturn(out);
        servlet.service(request, response);
        return response;
    }
}
