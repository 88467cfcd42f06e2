/*
 * Holds the state of one submitted task. The manager calls started and then one of completed,
 * failed or cancelled, while other threads read the volatile fields. Progress and status message
 * come from the task's monitor when the task is an AbstractTask.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import java.net.URI;

/**
 * A task submitted to {@link AsyncTaskManager}; the manager moves it through its states.
 */
public class AsyncTask<Result> implements AsyncTaskInfo<Result> {

    private final String id;
    private final SyncTask<Result, ?> task;
    /**
     * Starts as SCHEDULED; isFinished is true for every state except SCHEDULED and RUNNING.
     */
    private volatile AsyncTaskState taskState = AsyncTaskState.SCHEDULED;
    private volatile Long startTimestamp;
    private volatile Long completionTimestamp;
    private volatile Result result;
    private volatile Throwable failureCause;

    public AsyncTask(String id, SyncTask<Result, ?> task) {
        this.id = id;
        this.task = task;
    }

    public void started() {
        // The start time is written before the state, so a reader that sees RUNNING also sees the
        // start time.
        startTimestamp = System.currentTimeMillis();
        taskState = AsyncTaskState.RUNNING;
    }

    public void completed(Result result) {
        // The result is written before the volatile state, so a thread that reads COMPLETED also
        // sees the result; failed keeps the same order for its cause.
        this.result = result;
        finish(AsyncTaskState.COMPLETED);
    }

    public void failed(Throwable cause) {
        this.failureCause = cause;
        finish(AsyncTaskState.FAILED);
    }

    public void cancelled() {
        finish(AsyncTaskState.CANCELLED);
    }

    private void finish(AsyncTaskState state) {
        // The completion time is written before the state, so once a finished state is visible, so
        // is the time.
        completionTimestamp = System.currentTimeMillis();
        taskState = state;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Long getStartTimestamp() {
        return startTimestamp;
    }

    @Override
    public Long getCompletionTimestamp() {
        return completionTimestamp;
    }

    /**
     * There is one node.
     */
    @Override
    public Integer getClusterNode() {
        return null;
    }

    @Override
    public AsyncTaskState getTaskState() {
        return taskState;
    }

    @Override
    public boolean isFinished() {
        return taskState != AsyncTaskState.SCHEDULED && taskState != AsyncTaskState.RUNNING;
    }

    @Override
    public boolean hasFailed() {
        return taskState == AsyncTaskState.FAILED;
    }

    @Override
    public Result getResult() {
        return result;
    }

    @Override
    public Throwable getFailureCause() {
        return failureCause;
    }

    @Override
    public Integer getProgress() {
        // A completed task reports 100 even if its monitor counted less; a task that is not an
        // AbstractTask reports null.
        if (taskState == AsyncTaskState.COMPLETED) {
            return 100;
        }
        return task instanceof AbstractTask<?, ?> abstractTask ? abstractTask.getMonitor().getProgress() : null;
    }

    @Override
    public String getStatusMessage() {
        return task instanceof AbstractTask<?, ?> abstractTask ? abstractTask.getMonitor().getStatusMessage() : null;
    }

    @Override
    public URI getResourceLocation() {
        return task.getResourceLocation();
    }
}
