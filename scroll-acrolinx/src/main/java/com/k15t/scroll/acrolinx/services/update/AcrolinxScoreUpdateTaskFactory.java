package com.k15t.scroll.acrolinx.services.update;

import com.k15t.scroll.acrolinx.services.update.impl.AcrolinxScoreUpdateTask;

import jakarta.annotation.Nullable;

/**
 * Creates the tasks that check pages on the Acrolinx server and store their scores.
 */
public interface AcrolinxScoreUpdateTaskFactory {

    AcrolinxScoreUpdateTask createTask(long pageId, @Nullable String languageKey);

    AcrolinxScoreUpdateTask createTaskForAllPages(String spaceKey, @Nullable String versionId, @Nullable String languageKey);

    /**
     * Only pages whose score is outdated or that were never checked.
     */
    AcrolinxScoreUpdateTask createTaskForOutdatedPages(String spaceKey, @Nullable String versionId, @Nullable String languageKey);
}
