/*
 * REST endpoints under /score read and refresh the Acrolinx scores of Confluence pages. Reads go
 * through PageScoreHelper, either over search results for a whole space or over one loaded page,
 * and return JAXB DTOs. Writes get a SyncTask from AcrolinxScoreUpdateTaskFactory and either run
 * it inline for one page or submit it to AsyncTaskManager for a whole space. Every endpoint runs
 * through RestExecutionHelper, so the SecurityException of the assert helpers becomes 403 and the
 * 404 WebApplicationException passes through. Each endpoint first asserts group membership; all
 * but the space listing also validate the license, and successful responses expire at the epoch.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.k15t.scroll.acrolinx.model.check.DocumentStatus;
import com.k15t.scroll.acrolinx.model.check.PageScoreHelper;
import com.k15t.scroll.acrolinx.services.license.AlxLicenseManager;
import com.k15t.scroll.acrolinx.services.search.AcrolinxSearchService;
import com.k15t.scroll.acrolinx.services.search.SearchUtil;
import com.k15t.scroll.acrolinx.services.task.scm.AsyncTask;
import com.k15t.scroll.acrolinx.services.task.scm.AsyncTaskManager;
import com.k15t.scroll.acrolinx.services.task.scm.JaxbAsyncTask;
import com.k15t.scroll.acrolinx.services.task.scm.SyncTask;
import com.k15t.scroll.acrolinx.services.update.AcrolinxScoreUpdateTaskFactory;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbPageCheckState;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbPageScores;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbPageStatus;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbScoreUpdates;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Provides all REST end-points to retrieve and update the Acrolinx Scores of Pages.
 */
@Component
@Path("/score")
public class ScoreResource {

    private final ApplicationProperties applicationProperties;
    private final PageManager pageManager;
    private final SpaceManager spaceManager;
    private final PermissionManager permissionManager;
    private final AsyncTaskManager asynchronousTaskManager;
    private final AcrolinxSearchService acrolinxSearchService;
    private final AcrolinxScoreUpdateTaskFactory acrolinxScoreUpdateTaskFactory;
    private final AlxLicenseManager alxLicenseManager;
    private final RestExecutionHelper restExecutionHelper;
    private final AcrolinxPermissionHelper acrolinxPermissionHelper;
    private final PageScoreHelper pageScoreHelper;
    /**
     * Used directly by scanSpace, which opens its own transactions around the task submission
     * instead of using executeInTransaction.
     */
    private final TransactionTemplate transactionTemplate;

    public ScoreResource(ApplicationProperties applicationProperties,
                         PageManager pageManager,
                         SpaceManager spaceManager,
                         PermissionManager permissionManager,
                         AsyncTaskManager asynchronousTaskManager,
                         AcrolinxSearchService acrolinxSearchService,
                         AcrolinxScoreUpdateTaskFactory acrolinxScoreUpdateTaskFactory,
                         AlxLicenseManager alxLicenseManager,
                         RestExecutionHelper restExecutionHelper,
                         AcrolinxPermissionHelper acrolinxPermissionHelper,
                         PageScoreHelper pageScoreHelper,
                         TransactionTemplate transactionTemplate) {
        this.applicationProperties = applicationProperties;
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.permissionManager = permissionManager;
        this.asynchronousTaskManager = asynchronousTaskManager;
        this.acrolinxSearchService = acrolinxSearchService;
        this.acrolinxScoreUpdateTaskFactory = acrolinxScoreUpdateTaskFactory;
        this.alxLicenseManager = alxLicenseManager;
        this.restExecutionHelper = restExecutionHelper;
        this.acrolinxPermissionHelper = acrolinxPermissionHelper;
        this.pageScoreHelper = pageScoreHelper;
        this.transactionTemplate = transactionTemplate;
    }

    @GET
    @Path("/space/{spaceKey}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getScoreForPagesInSpace(@PathParam("spaceKey") String spaceKey,
                                            @QueryParam("versionId") String versionId,
                                            @QueryParam("language") String languageKey) {

        // Group membership is asserted before space view permission, so a user outside the groups
        // gets the group message even when the space is missing.
        return restExecutionHelper.executeInTransaction(() -> {
            assertAcrolinxUser();
            assertViewPermissionsInSpace(spaceKey);


            // The space is searched twice, with the flag false and then true, and a blank
            // versionId is trimmed to null for both. For example, 12 results without the flag and
            // 9 with it give restrictedPages 3.
            List<SearchResult> allQueryResults = acrolinxSearchService.searchAllPagesInSpace(spaceKey, false, StringUtils.trimToNull(versionId));
            List<SearchResult> queryResultsForUser = acrolinxSearchService.searchAllPagesInSpace(spaceKey, true, StringUtils.trimToNull(versionId));
            int restrictedPages = allQueryResults.size() - queryResultsForUser.size();

            // Only the second search is turned into check states; results without a Confluence
            // page id map to null and are dropped.
            List<JaxbPageCheckState> result = queryResultsForUser
                    .stream()
                    .map(searchResult -> createCheckState(searchResult, languageKey))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());


            return Response.ok(new JaxbPageScores(result, restrictedPages))
                    .expires(new Date(0))
                    .build();

        });
    }

    /**
     * Picks one state per result in a fixed order: not checked wins over outdated, and only a
     * result that is neither gets the score, absolute report URL and document status. Returns null
     * when the result has no page id.
     */
    private JaxbPageCheckState createCheckState(SearchResult searchResult, String languageKey) {

        Long pageId = SearchUtil.getConfluencePageId(searchResult);
        if (pageId == null) {
            return null;
        }

        String pageTitle = getPageTitle(searchResult, languageKey);

        if (pageScoreHelper.isNotChecked(searchResult, languageKey)) {
            return JaxbPageCheckState.notChecked(pageId, pageTitle);
        }
        if (pageScoreHelper.hasOutdatedScore(searchResult, languageKey)) {
            return JaxbPageCheckState.outdated(pageId, pageTitle);
        }

        int score = pageScoreHelper.getScore(searchResult, languageKey);
        String reportUri = pageScoreHelper.getAbsoluteReportUrl(searchResult, languageKey);
        DocumentStatus documentStatus = pageScoreHelper.getDocumentStatus(searchResult, languageKey);
        return JaxbPageCheckState.checked(pageId, pageTitle, score, reportUri, documentStatus);

    }

    /**
     * Falls back through three fields, skipping any value that is null, empty or whitespace. First
     * comes the translation title for the language (field
     * com.k15t.scroll.versions.translations.title.de for "de"), then the scroll page title, then
     * the plain title. Without a language the first step is skipped, and the plain title is
     * returned as found, which may be null.
     */
    private String getPageTitle(SearchResult searchResult, String languageKey) {
        String scrollPageTitle = null;
        if (languageKey != null) {
            scrollPageTitle = getFieldValue(searchResult, "com.k15t.scroll.versions.translations.title." + languageKey);
        }
        if (StringUtils.isBlank(scrollPageTitle)) {
            scrollPageTitle = searchResult.getField("com.k15t.scroll.versions.scroll-page-title");
        }
        if (StringUtils.isBlank(scrollPageTitle)) {
            scrollPageTitle = getFieldValue(searchResult, "title");
        }
        return scrollPageTitle;
    }

    /**
     * Converts the raw field value with toString and keeps null for an absent field.
     */
    private String getFieldValue(SearchResult searchResult, String fieldname) {
        Object o = searchResult.getField(fieldname);
        return o != null ? o.toString() : null;
    }

    @GET
    @Path("/page/{pageId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getScoreForPage(@PathParam("pageId") long pageId,
                                    @QueryParam("language") String languageKey) {

        // The group, license and page checks run in this order inside one transaction. A missing
        // page and a page the user cannot view both yield 404.
        return restExecutionHelper.executeInTransaction(() -> {
            assertAcrolinxUser();
            assertValidLicense();

            final AbstractPage page = getPageWithViewPermission(pageId);
            JaxbPageStatus status = null;
            // While an update runs, only the updating flag is set; the score, report URL and
            // status stay null.
            if (pageScoreHelper.isUpdating(page, languageKey)) {
                status = new JaxbPageStatus(true, null, null, null, null, null);
            } else {
                // An outdated score is reported as score 0 with a null report URL and document
                // status, not as stale values. A page that was never checked has none of them.
                boolean isOutdated = pageScoreHelper.hasOutdatedScore(page, languageKey);
                // If both flags hold, the real score is used rather than 0.
                boolean hasScore = pageScoreHelper.hasValidScore(page, languageKey);
                Integer score = hasScore ? pageScoreHelper.getScore(page, languageKey) : isOutdated ? 0 : null;
                String reportUrl = hasScore ? pageScoreHelper.getAbsoluteReportUrl(page, languageKey) : null;
                String docStatus = hasScore ? String.valueOf(pageScoreHelper.getDocumentStatus(page, languageKey)) : null;
                // The third value is true for an outdated or a valid score, so a page with neither
                // gives (false, false, false, null, null, null).
                status = new JaxbPageStatus(false, isOutdated, isOutdated || hasScore, score, reportUrl, docStatus);
            }

            return Response.ok(status).expires(new Date(0)).build();
        });
    }

    /**
     * @param request         the servlet request
     * @param spaceKey        the key of the space to check
     * @param versionId       the ID of the version to check
     * @param languageKey     the translation (language) to check
     * @param updateOutdatedOnly if true, only pages with an outdated score will be checked.
     */
    @POST
    @Path("/space/{spaceKey}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response scanSpace(@Context HttpServletRequest request,
                              @PathParam("spaceKey") String spaceKey,
                              @QueryParam("versionId") String versionId,
                              @QueryParam("language") String languageKey,
                              @QueryParam("updateOutdatedOnly") boolean updateOutdatedOnly) {

        // Uses plain execute. The checks and task creation run in one transaction, submitTask runs
        // outside any transaction opened here, and the response is built in a second transaction,
        // all under the same exception mapping.
        return restExecutionHelper.execute(() -> {

            SyncTask<JaxbScoreUpdates, Void> task = transactionTemplate.execute(() -> {
                assertAcrolinxUser();
                assertValidLicense();
                assertViewPermissionsInSpace(spaceKey);
                // An absent updateOutdatedOnly parameter binds to false, so by default the task
                // for all pages in the space is created.
                if (updateOutdatedOnly) {
                    return acrolinxScoreUpdateTaskFactory.createTaskForOutdatedPages(spaceKey, versionId, languageKey);
                } else {
                    return acrolinxScoreUpdateTaskFactory.createTaskForAllPages(spaceKey, versionId, languageKey);
                }
            });

            // The request is handed to the task manager. The returned task's id drives both the
            // Location header and the reloaded body.
            AsyncTask<JaxbScoreUpdates> asyncTask = asynchronousTaskManager.submitTask(task, request, null);

            // Answers 201 Created with a body holding the task as re-read from the manager by its
            // id, not the object that submitTask returned.
            return transactionTemplate.execute(() -> Response.created(getTaskLocation(asyncTask))
                                                             .expires(new Date(0))
                                                             .entity(new JaxbAsyncTask<>(asynchronousTaskManager.getTask(asyncTask.getId())))
                                                             .build());
        });
    }

    /**
     * Builds the absolute task URL from the base URL: base B and task id 42 give
     * B/rest/acrolinx-connector/1.0/async-tasks/42. A malformed result is rethrown unchecked and
     * becomes a 500 in RestExecutionHelper.
     */
    private URI getTaskLocation(AsyncTask<?> asyncTask) {
        try {
            final String baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
            final String url = baseUrl + "/rest/acrolinx-connector/1.0/async-tasks/" + asyncTask.getId();
            return new URI(url);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @POST
    @Path("/page/{pageId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateSinglePage(@PathParam("pageId") long pageId,
                                     @QueryParam("language") String languageKey) {

        return restExecutionHelper.executeInTransaction(() -> {
            assertAcrolinxUser();
            assertValidLicense();
            // Called only for its 404 exception; the page object itself is not used.
            getPageWithViewPermission(pageId);

            SyncTask<JaxbScoreUpdates, Void> task = acrolinxScoreUpdateTaskFactory.createTask(pageId, languageKey);
            // The task runs synchronously with a null argument inside the request's transaction,
            // and its result is returned directly.
            JaxbScoreUpdates result = task.execute(null);

            return Response.ok(result).expires(new Date(0)).build();
        });
    }

    private void assertAcrolinxUser() throws SecurityException {
        if (!acrolinxPermissionHelper.isCurrentUserInAcrolinxUsersGroups()) {
            // RestExecutionHelper maps this to a 403 and shows this message to the caller.
            throw new SecurityException("You are not a member of an acrolinx users group.");
        }
    }

    private void assertViewPermissionsInSpace(String spaceKey) {
        final Space space = spaceManager.getSpace(spaceKey);
        // A missing space and a space the user cannot view give the same 403 message, so the
        // response does not reveal whether the space exists.
        if (space == null || !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, space)) {
            throw new SecurityException("You are not authorized to access the requested space or it does not exist.");
        }
    }

    private void assertValidLicense() {
        // Any exception this throws is mapped by RestExecutionHelper, like those of the other
        // checks.
        alxLicenseManager.validateLicenseForRestScope();
    }

    private AbstractPage getPageWithViewPermission(long pageId) {
        AbstractPage page = pageManager.getPage(pageId);
        if (page == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
        }
        if (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
            return page;
        }
        // Lacking view permission yields the same 404 as a missing page, which hides whether the
        // page exists.
        throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
    }
}
