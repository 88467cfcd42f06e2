/*
 * Runs an Acrolinx check in one language for each page ID a PageListProvider returns. It stores
 * each score and returns results, with absolute report URLs, for the pages the current user may
 * view. Each page goes through three steps: reading and converting its content in one transaction,
 * calling the Acrolinx client outside any transaction, then storing the score and checking
 * permission in a second transaction. Cancellation is detected through the thread's interrupt flag
 * between steps. While content is converted, the language key is published as a request-cache
 * entry and a request attribute.
 */
package com.k15t.scroll.acrolinx.services.update.impl;

import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.RequestCacheThreadLocal;
import com.atlassian.confluence.web.context.StaticHttpContext;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.k15t.scroll.acrolinx.model.check.PageListProvider;
import com.k15t.scroll.acrolinx.model.check.PageScoreHelper;
import com.k15t.scroll.acrolinx.services.client.AcrolinxCheckResult;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClient;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.scm.ScmIntegrationService;
import com.k15t.scroll.acrolinx.services.task.scm.AbstractTask;
import com.k15t.scroll.acrolinx.services.task.scm.ExecutionInterruptedException;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbAcrolinxCheckResult;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbScoreUpdates;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AcrolinxScoreUpdateTask extends AbstractTask<JaxbScoreUpdates, Void> {

    /**
     * Name of the request parameter that carries the language key while a page is converted for checking.
     */
    private static final String SV_ATTRIBUTE_LANGUAGE_KEY = "com.k15t.scroll.versions.language.key";
    private static final Logger logger = LoggerFactory.getLogger(AcrolinxScoreUpdateTask.class);
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private FormatConverter formatConverter;
    @Autowired
    private PageScoreHelper pageScoreHelper;
    @Autowired
    private ConfigurationManager configurationManager;
    @Autowired
    private PermissionManager permissionManager;
    @Autowired
    private PageManager pageManager;
    @Autowired
    private ScmIntegrationService scmIntegrationService;
    private final PageListProvider pageListProvider;
    private final AcrolinxClient acrolinxClient;
    /**
     * Passed to the check, the guidance profile lookup and the page title lookup. When blank, no
     * request parameter is set during conversion.
     */
    private final String languageKey;

    AcrolinxScoreUpdateTask(I18nResolver i18nResolver, AcrolinxClient acrolinxClient, PageListProvider pageListProvider,
                            String languageKey) {
        super("Acrolinx Report Update", i18nResolver);
        this.acrolinxClient = acrolinxClient;
        this.pageListProvider = pageListProvider;
        this.languageKey = languageKey;
    }

    @Override
    public JaxbScoreUpdates execute(Void aVoid) throws ExecutionInterruptedException {
        // The context class loader is switched to this class's loader for the run and restored in
        // finally. That restore also happens when ExecutionInterruptedException or another
        // exception escapes.
        ClassLoader originalContextClassloader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(AcrolinxScoreUpdateTask.class.getClassLoader());

        try {
            return executeInternal();
        } finally {
            Thread.currentThread().setContextClassLoader(originalContextClassloader);
        }
    }

    private JaxbScoreUpdates executeInternal() throws ExecutionInterruptedException {
        List<AcrolinxCheckResult> updatedPages = updateAllPages();
        return new JaxbScoreUpdates(convertAndProcessReportAddresses(updatedPages));
    }

    private List<AcrolinxCheckResult> updateAllPages() {
        abortIfCancelled();

        List<AcrolinxCheckResult> result = new ArrayList<>();

        List<Long> pagesToUpdate = transactionTemplate.execute(this.pageListProvider::getPages);

        abortIfCancelled();

        // Total work is the page count, and each checked page adds one. Pages that no longer exist
        // are skipped without adding work, so with 5 IDs and 1 deleted page the monitor ends at 4
        // of 5.
        monitor.setTotalWork(pagesToUpdate.size());

        for (Long pageId : pagesToUpdate) {
            abortIfCancelled();
            logger.debug("Processing page: " + pageId);

            // Returns null for a page that no longer exists, and the loop then moves on. The
            // status message shows the page's title before conversion starts.
            CheckInput checkInput = transactionTemplate.execute(() -> {
                AbstractPage page = pageManager.getAbstractPage(pageId);
                if (page == null) {
                    return null;
                }
                String scrollPageTitle = scmIntegrationService.getScrollPageTitle(page);
                monitor.setStatusMessage("scroll.acrolinx.ui.running.check.current.page", scrollPageTitle);
                return getCheckInput(page);
            });
            if (checkInput == null) {
                continue;
            }

            // The interrupt is checked again right before the remote call, the longest step.
            abortIfCancelled();
            logger.debug("Prepared check input, now submitting check request to Acrolinx language server.");
            // The remote check runs between the two transactions, so no transaction stays open
            // while waiting for the language server.
            AcrolinxCheckResult checkResult = acrolinxClient
                    .performCheck(checkInput.getGuidanceProfileId(), checkInput.getEditorContentTitleToCheck(),
                            checkInput.getEditorContentToCheck(), checkInput.getConfluencePageId(),
                            checkInput.getPageRevision(), languageKey);
            logger.debug("Retrieved check result: {}", checkResult);

            // The score is stored for every checked page. A result is added to the returned list
            // only if the page can still be loaded and the thread's authenticated user has VIEW
            // permission on it.
            transactionTemplate.execute(() -> {
                pageScoreHelper.updateScore(checkResult);

                AbstractPage page = pageManager.getPage(checkResult.getConfluencePageId());
                if (page != null && permissionManager
                        .hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
                    result.add(checkResult);
                }

                return null;
            });

            monitor.addWorkDone(1);
        }

        return result;
    }

    /**
     * Thread.isInterrupted reads the flag without clearing it, so later checks still see the
     * cancellation. ExecutionInterruptedException escapes methods that declare no throws clause,
     * so it is unchecked.
     */
    private void abortIfCancelled() {
        if (Thread.currentThread().isInterrupted()) {
            throw new ExecutionInterruptedException();
        }
    }

    /**
     * Everything needed for the remote call is read here, inside the transaction: the
     * editor-format body, the space's guidance profile for the language, and the language-specific
     * title. The page entity is then not needed outside it.
     */
    private CheckInput getCheckInput(AbstractPage page) {
        return pretendRequestLanguage(languageKey, () -> {
            String bodyConvertedToEditorFormat = formatConverter.convertToEditorFormat(page.getBodyAsString(), page.toPageContext());
            String guidanceProfileId = configurationManager.getGuidanceProfileIdForSpace(page.getSpaceKey(), languageKey);
            String pageTitle = scmIntegrationService.getScrollPageTitle(page, languageKey);
            return new CheckInput(pageTitle, bodyConvertedToEditorFormat, page.getId(), page.getVersion(),
                    guidanceProfileId);
        });
    }

    /**
     * The parameter is set only for a non-blank key but is removed in finally either way. Runtime
     * exceptions from the callback are rethrown unchanged, and checked ones are wrapped in
     * RuntimeException.
     */
    private <T> T pretendRequestLanguage(String languageKey, Callable<T> callback) {
        if (!StringUtils.isBlank(languageKey)) {
            setParameter(SV_ATTRIBUTE_LANGUAGE_KEY, languageKey);
        }
        try {
            return callback.call();
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e);
            }
        } finally {
            removeParameter(SV_ATTRIBUTE_LANGUAGE_KEY);
        }
    }

    /**
     * Writes to the thread's request cache, and also as an attribute on the active HTTP request
     * when one exists. The request cache must already be installed on this thread, because its map
     * is used directly.
     */
    public static void setParameter(final String name, final String value) {
        RequestCacheThreadLocal.getRequestCache().put(name, value);
        Optional<HttpServletRequest> request = getHttpRequest();
        if (request.isPresent()) {
            request.get().setAttribute(name, value);
        }
    }

    public static void removeParameter(final String paramName) {
        RequestCacheThreadLocal.getRequestCache().remove(paramName);
        Optional<HttpServletRequest> request = getHttpRequest();
        if (request.isPresent()) {
            request.get().removeAttribute(paramName);
        }
    }

    /**
     * On a background thread there may be no active request, so null becomes an empty Optional.
     */
    private static Optional<HttpServletRequest> getHttpRequest() {
        return Optional.ofNullable(new StaticHttpContext().getActiveRequest());
    }

    /**
     * This task exposes no resource location.
     */
    @Override
    public URI getResourceLocation() {
        return null;
    }

    /**
     * Maps the results one to one, in the order the pages were checked.
     */
    private List<JaxbAcrolinxCheckResult> convertAndProcessReportAddresses(List<AcrolinxCheckResult> updatedPages) {
        List<JaxbAcrolinxCheckResult> checkResults = new ArrayList<>();
        for (AcrolinxCheckResult checkResult : updatedPages) {
            checkResults.add(getAdaptedResult(checkResult));
        }
        return checkResults;
    }

    /**
     * The stored report path is relative and is turned into an absolute URL for the client.
     */
    private JaxbAcrolinxCheckResult getAdaptedResult(AcrolinxCheckResult checkResult) {
        String reportUri = pageScoreHelper.convertRelativePathToAbsoluteReportUrl(checkResult.getReportPath());
        return new JaxbAcrolinxCheckResult(checkResult, reportUri);
    }

    /**
     * Holds the values read inside the first transaction, so the remote check needs no access to
     * the page entity.
     */
    private static class CheckInput {

        private final String editorContentTitleToCheck;
        private final String editorContentToCheck;
        private final long confluencePageId;
        private final int pageRevision;
        private final String guidanceProfileId;

        private CheckInput(String editorContentTitleToCheck, String editorContentToCheck, long confluencePageId,
                           int pageRevision, String guidanceProfileId) {
            this.editorContentTitleToCheck = editorContentTitleToCheck;
            this.editorContentToCheck = editorContentToCheck;
            this.confluencePageId = confluencePageId;
            this.pageRevision = pageRevision;
            this.guidanceProfileId = guidanceProfileId;
        }

        public String getEditorContentTitleToCheck() {
            return this.editorContentTitleToCheck;
        }

        String getEditorContentToCheck() {
            return this.editorContentToCheck;
        }

        long getConfluencePageId() {
            return this.confluencePageId;
        }

        int getPageRevision() {
            return pageRevision;
        }

        public String getGuidanceProfileId() {
            return guidanceProfileId;
        }
    }
}
