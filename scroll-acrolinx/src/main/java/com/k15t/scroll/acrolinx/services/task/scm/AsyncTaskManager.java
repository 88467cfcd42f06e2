package com.k15t.scroll.acrolinx.services.task.scm;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Runs tasks in the background as the submitting user and keeps their state for later requests.
 */
public interface AsyncTaskManager {

    /**
     * Returns at once; the task runs on the manager's own threads with a copy of the request.
     */
    <Result, Param> AsyncTask<Result> submitTask(SyncTask<Result, Param> task, HttpServletRequest request, Param param);

    /**
     * Null for an unknown id.
     */
    <Result> AsyncTask<Result> getTask(String id);
}
