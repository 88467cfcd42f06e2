package com.k15t.scroll.acrolinx.services.task.scm;

import java.net.URI;

/**
 * The state of a task run by {@link AsyncTaskManager}, as {@link JaxbAsyncTask} shows it.
 */
public interface AsyncTaskInfo<Result> {

    String getId();

    Long getStartTimestamp();

    Long getCompletionTimestamp();

    Integer getClusterNode();

    AsyncTaskState getTaskState();

    boolean isFinished();

    boolean hasFailed();

    Result getResult();

    Throwable getFailureCause();

    Integer getProgress();

    String getStatusMessage();

    URI getResourceLocation();
}
