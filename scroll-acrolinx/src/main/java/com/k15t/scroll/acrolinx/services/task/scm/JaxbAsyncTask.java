/*
 * Copies an AsyncTaskInfo into a flat object with public fields, computing its flags from the task
 * state once, in the constructor. Later changes to the source task are not reflected. The result
 * is kept only in the COMPLETED state, and a failure message is built only in the FAILED state.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import lombok.Getter;
import lombok.Setter;

/**
 * JaxbAsyncTask is a POJO version of {@link AsyncTaskInfo}
 */
@Getter
public class JaxbAsyncTask<Result> {

    public String id;

    public String name;

    public Integer clusterNo;

    public Long startTimestamp;
    public Long completionTimestamp;

    public boolean started;
    public boolean cancelled;
    public boolean hasFailed;
    public boolean finished;

    public JaxbMessage failureMessage;

    public Integer progress;

    public String message;
    public String resourceLocation;

    @Setter
    private Result result;

    public JaxbAsyncTask(AsyncTaskInfo<Result> asyncTask) {
        this.id = asyncTask.getId();
        if (asyncTask.getStartTimestamp() != null) {
            this.startTimestamp = asyncTask.getStartTimestamp();
        }
        this.clusterNo = asyncTask.getClusterNode();
        // True for every state except SCHEDULED, so a cancelled or failed task also counts as
        // started.
        this.started = asyncTask.getTaskState() != AsyncTaskState.SCHEDULED;
        this.finished = asyncTask.isFinished();
        // A result held by the source task is dropped unless the state is COMPLETED.
        this.result = asyncTask.getTaskState() == AsyncTaskState.COMPLETED ? asyncTask.getResult() : null;
        if (asyncTask.getCompletionTimestamp() != null) {
            this.completionTimestamp = asyncTask.getCompletionTimestamp();
        }
        this.cancelled = asyncTask.getTaskState() == AsyncTaskState.CANCELLED;
        this.progress = asyncTask.getProgress();
        this.message = asyncTask.getStatusMessage();
        if (asyncTask.getResourceLocation() != null) {
            this.resourceLocation = asyncTask.getResourceLocation().toString();
        }
        this.hasFailed = asyncTask.hasFailed();
        // hasFailed is read separately above, so whether failureMessage is set depends only on the
        // FAILED state, not on that flag.
        if (asyncTask.getTaskState() == AsyncTaskState.FAILED) {
            this.failureMessage = new JaxbMessage(asyncTask.getFailureCause());
        }
    }

    /**
     * Leaves out result, failureMessage and resourceLocation.
     */
    @Override
    public String toString() {
        return "JaxbAsyncTask{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", clusterNo='" + clusterNo + '\'' +
                ", completionTimestamp='" + completionTimestamp + '\'' +
                ", startTimestamp='" + startTimestamp + '\'' +
                ", started=" + started +
                ", finished=" + finished +
                ", cancelled=" + cancelled +
                ", hasFailed=" + hasFailed +
                ", progress=" + progress +
                ", message='" + message + '\'' +
                '}';
    }
}
