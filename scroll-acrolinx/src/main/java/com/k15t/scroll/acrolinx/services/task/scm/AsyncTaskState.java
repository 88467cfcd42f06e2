/*
 * States of a background task; COMPLETED, CANCELLED and FAILED are final.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

public enum AsyncTaskState {
    SCHEDULED, RUNNING, COMPLETED, CANCELLED, FAILED
}
