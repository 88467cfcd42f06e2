/*
 * Reacts to page create and update events in spaces where the plugin is enabled. With a valid
 * license and a user in an Acrolinx users group, it marks each of the page's language scores as
 * updating and queues a background check. Otherwise it marks them outdated. Queued work is
 * submitted to a fixed-size pool only after the current transaction commits. Each worker restores
 * the triggering user and a cloned request, then, for each language, runs an
 * AcrolinxScoreUpdateTask if the page still has the recorded version; a failed run marks that
 * language outdated.
 */
package com.k15t.scroll.acrolinx.services.update.impl;

import com.atlassian.confluence.core.SynchronizationManager;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.web.context.StaticHttpContext;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.k15t.scroll.acrolinx.model.check.PageScoreHelper;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.license.AlxLicenseManager;
import com.k15t.scroll.acrolinx.services.license.LicenseException;
import com.k15t.scroll.acrolinx.services.task.scm.ClonedHttpServletRequest;
import com.k15t.scroll.acrolinx.services.update.AcrolinxScoreUpdateTaskFactory;
import com.k15t.scroll.acrolinx.ui.AcrolinxPermissionHelper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.struts2.ActionContext;
import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PageScoreUpdater implements InitializingBean, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(PageScoreUpdater.class);
    /**
     * Used when the worker-count system property is missing or not a number.
     */
    private static final int MAX_WORKER_THREADS_DEFAULT = 3;
    private static final String MAX_WORKER_THREADS_PROPERTY = "com.k15t.scroll.scroll-acrolinx.check-worker-count";
    private static final String WORKER_THREADS_PREFIX = "acrolinx-check";
    @Autowired
    private PageManager pageManager;
    @Autowired
    private EventPublisher eventPublisher;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private AcrolinxScoreUpdateTaskFactory acrolinxScoreUpdateTaskFactory;
    @Autowired
    private AlxLicenseManager alxLicenseManager;
    @Autowired
    private ConfigurationManager configurationManager;
    @Autowired
    private UserAccessor userAccessor;
    @Autowired
    private PageScoreHelper pageScoreHelper;
    @Autowired
    private AcrolinxPermissionHelper acrolinxPermissionHelper;
    @Autowired
    private SynchronizationManager synchronizationManager;
    private ThreadPoolExecutor threadPoolExecutor;

    @Override
    public void afterPropertiesSet() {
        initialize();
    }

    public void initialize() {
        // NumberUtils.toInt falls back to the default, so "abc" gives 3 while "5" gives 5. A value
        // of 0 or less makes the ThreadPoolExecutor constructor throw IllegalArgumentException.
        int maxThreads = NumberUtils.toInt(System.getProperty(MAX_WORKER_THREADS_PROPERTY), MAX_WORKER_THREADS_DEFAULT);
        logger.info("Initialized worker thread pool with maximum size '{}'.", maxThreads);
        // Core and maximum sizes are equal and the queue is unbounded. At most maxThreads checks
        // run at once, and further items wait in the queue with no limit.
        threadPoolExecutor = new ThreadPoolExecutor(maxThreads, maxThreads, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), Executors.defaultThreadFactory());
        // Registration comes after the pool exists, so no event can reach a null executor.
        eventPublisher.register(this);
    }

    @Override
    public void destroy() {
        eventPublisher.unregister(this);
        // shutdownNow interrupts running workers, which a running task treats as cancellation, and
        // discards items still queued.
        threadPoolExecutor.shutdownNow();
    }

    @EventListener
    public void onPageCreated(PageCreateEvent event) {
        handlePage(event.getPage());
    }

    @EventListener
    public void onPageUpdated(PageUpdateEvent event) {
        handlePage(event.getPage());
    }

    /**
     * Space enablement is checked first, then the license, then the current user's group
     * membership. Every branch handles all of the page's language keys.
     */
    private void handlePage(AbstractPage page) {
        if (!configurationManager.loadSpaceConfiguration(page.getSpaceKey()).isEnabledInSpace()) {
            logger.debug("Skipping check for page '{}', as the plugin not enabled in this space.", page);
            return;
        }
        List<String> languageKeys = pageScoreHelper.getLanguageKeys(page);
        if (isValidLicenseInstalled()) {
            if (acrolinxPermissionHelper.isCurrentUserInAcrolinxUsersGroups()) {
                for (String languageKey : languageKeys) {
                    markAsUpdating(page.getId(), languageKey);
                }
                asynchronouslyCheckPage(page);
            } else {
                logger.warn("Page '{}' has been updated by a non-acrolinx enabled user, setting page score to 'outdated'.", page);
                for (String languageKey : languageKeys) {
                    pageScoreHelper.markAsOutdated(page, languageKey);
                }
            }
        } else {
            logger.warn("Could not perform score update due to license problems. Marking page as outdated: {}", page);
            for (String languageKey : languageKeys) {
                pageScoreHelper.markAsOutdated(page, languageKey);
            }
        }
    }

    private boolean isValidLicenseInstalled() {
        try {
            alxLicenseManager.validateLicense();
            return true;
        } catch (LicenseException e) {
            return false;
        }
    }

    /**
     * The page is reloaded by ID through getPage before being marked.
     */
    private void markAsUpdating(long pageId, String languageKey) {
        AbstractPage page = pageManager.getPage(pageId);
        pageScoreHelper.markAsUpdating(page, languageKey);
    }

    private void asynchronouslyCheckPage(AbstractPage page) {
        // The ID, version and username are captured on the event thread, because the worker thread
        // has no authenticated user of its own.
        final CheckQueueItem checkQueueItem = new CheckQueueItem(
                page.getId(), page.getVersion(), AuthenticatedUserThreadLocal.getUsername());

        // Submission waits until the commit succeeds, so a rolled-back change queues no check. The
        // Future returned by submit is discarded.
        synchronizationManager.runOnSuccessfulCommit(() -> threadPoolExecutor.submit(checkQueueItem));
        logger.debug("Added a new item to the check queue. Current queue size: " + threadPoolExecutor.getQueue().size());
    }

    /**
     * Runs on a worker thread. The user set inside the transaction stays on the thread for the
     * per-language updates and is cleared in finally. Language keys are read again, since the page
     * may have changed after queuing.
     */
    private void checkPage(long pageId, int targetPageRevision, String username) {
        logger.debug("Performing Acrolinx check for page with ID: " + pageId);
        try {
            List<String> languageKeys = transactionTemplate.execute(() -> {
                AuthenticatedUserThreadLocal.set(userAccessor.getUserByName(username));
                return pageScoreHelper.getLanguageKeys(pageManager.getAbstractPage(pageId));
            });

            for (String languageKey : languageKeys) {
                performScoreUpdate(pageId, targetPageRevision, languageKey);
            }
        } finally {
            AuthenticatedUserThreadLocal.set(null);
        }
    }

    private void performScoreUpdate(long pageId, int targetPageRevision, String languageKey) {
        // The version guard skips stale work. An item queued for version 4 does nothing if the
        // page is now at version 5; the update to 5 raised its own event.
        AcrolinxScoreUpdateTask task = transactionTemplate.execute(() -> {
            AbstractPage page = pageManager.getPage(pageId);
            if (page != null && page.getVersion() == targetPageRevision) {
                return acrolinxScoreUpdateTaskFactory.createTask(pageId, languageKey);
            } else {
                logger.warn("Page with ID " + pageId + " and version " + targetPageRevision
                        + " does no longer exist or has been updated in the meantime. " + "Doing nothing now for safety reasons.");
                return null;
            }
        });

        if (task == null) {
            return;
        }

        try {
            logger.debug("Starting score update for page with ID " + pageId);
            // The task runs directly on this worker thread. Its input type is Void, so null is
            // passed.
            task.execute(null);
            logger.debug("Finished score update for page with ID " + pageId);
        } catch (RuntimeException e) {
            logger.error("Could not perform score update. Marking page as outdated.", e);
            markAsOutdated(pageId, languageKey);
        }
    }

    /**
     * Runs in its own transaction and does nothing if the page has been deleted in the meantime.
     */
    private void markAsOutdated(long pageId, String languageKey) {
        transactionTemplate.execute(() -> {
            AbstractPage page = pageManager.getPage(pageId);
            if (page != null) {
                pageScoreHelper.markAsOutdated(page, languageKey);
            }
            return null;
        });
    }

    /**
     * Created on the event thread and run later on a pool thread, so it carries everything the
     * worker needs.
     */
    public class CheckQueueItem implements Runnable {

        private final long pageId;
        private final int targetPageRevision;
        private final String username;
        private final HttpServletRequest clonedServletRequest;

        CheckQueueItem(long pageId, int targetPageRevision, String username) {
            this.pageId = pageId;
            this.targetPageRevision = targetPageRevision;
            this.username = username;

            // Clones the request active on the creating thread, so the worker has request data on
            // a thread that has no active request of its own.
            this.clonedServletRequest = new ClonedHttpServletRequest(new StaticHttpContext().getActiveRequest());
        }

        @Override
        public void run() {
            try {
                // Pool threads are reused, so each run binds a fresh ActionContext. The request is
                // cleared in finally, and the user is cleared in checkPage.
                ActionContext actionContext = ActionContext.of();
                actionContext.bind();
                ServletActionContext.setRequest(clonedServletRequest);

                PageScoreUpdater.this.checkPage(this.pageId, this.targetPageRevision, this.username);
            } catch (Exception exception) {
                logger.error(exception.getMessage(), exception);
            } finally {
                ServletActionContext.setRequest(null);
            }
        }
    }
}
