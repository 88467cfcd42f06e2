/*
 * Turns a page id or a space search into an update task. Each public method wraps its page source
 * in a PageListProvider lambda and hands it to the private createTask. That method builds the task
 * and then has Spring inject it. Because the space searches sit inside lambdas, they run only when
 * the task asks for its pages. The page list therefore reflects the space at run time, not at
 * creation time.
 */
package com.k15t.scroll.acrolinx.services.update.impl;

import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.sal.api.message.I18nResolver;
import com.k15t.scroll.acrolinx.model.check.PageListProvider;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClientFactory;
import com.k15t.scroll.acrolinx.services.search.AcrolinxSearchService;
import com.k15t.scroll.acrolinx.services.search.SearchUtil;
import com.k15t.scroll.acrolinx.services.update.AcrolinxScoreUpdateTaskFactory;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Builds score update tasks with a client for the current user. Space-wide tasks search their
 * pages when they run, unfiltered: the task itself returns only the pages the user may view.
 */
@Component
public class DefaultAcrolinxScoreUpdateTaskFactory implements AcrolinxScoreUpdateTaskFactory {

    @Autowired
    private I18nResolver i18nResolver;
    @Autowired
    private AcrolinxClientFactory acrolinxClientFactory;
    @Autowired
    private AcrolinxSearchService acrolinxSearchService;
    @Autowired
    private ApplicationContext applicationContext;

    @Override
    public AcrolinxScoreUpdateTask createTask(long pageId, String languageKey) {
        // A single page needs no search, so this provider always yields a one-element list holding
        // the given id.
        return createTask(() -> List.of(pageId), languageKey);
    }

    @Override
    public AcrolinxScoreUpdateTask createTaskForAllPages(String spaceKey, String versionId, String languageKey) {
        return createTask(() -> toPageIds(acrolinxSearchService.searchAllPagesInSpace(spaceKey, false, versionId)), languageKey);
    }

    @Override
    public AcrolinxScoreUpdateTask createTaskForOutdatedPages(String spaceKey, String versionId, String languageKey) {
        return createTask(() -> toPageIds(acrolinxSearchService.searchOutdatedPagesInSpace(spaceKey, false, versionId)), languageKey);
    }

    private AcrolinxScoreUpdateTask createTask(PageListProvider pageListProvider, String languageKey) {
        // createClient runs here on the calling thread, so the client is made when the task is
        // created, not by the worker thread that may later execute it.
        AcrolinxScoreUpdateTask task = new AcrolinxScoreUpdateTask(i18nResolver, acrolinxClientFactory.createClient(),
                pageListProvider, languageKey);
        // The task is built with new rather than by the container, so autowireBean is what fills
        // any @Autowired fields it declares; without this call those fields would stay null.
        applicationContext.getAutowireCapableBeanFactory().autowireBean(task);
        return task;
    }

    private static List<Long> toPageIds(List<SearchResult> searchResults) {
        // Results for which SearchUtil yields no page id are dropped, so the list can be shorter
        // than the search result. For example, three results, one of them without an id, give two
        // ids.
        return searchResults.stream().map(SearchUtil::getConfluencePageId).filter(Objects::nonNull).toList();
    }
}
