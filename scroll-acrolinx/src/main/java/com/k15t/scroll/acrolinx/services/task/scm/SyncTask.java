package com.k15t.scroll.acrolinx.services.task.scm;

import java.net.URI;

/**
 * A unit of work that runs on the calling thread, or on a worker through {@link AsyncTaskManager}.
 */
public interface SyncTask<Result, Param> {

    Result execute(Param param) throws ExecutionInterruptedException;

    /**
     * Where the task's outcome can be found afterwards, or null.
     */
    URI getResourceLocation();
}
