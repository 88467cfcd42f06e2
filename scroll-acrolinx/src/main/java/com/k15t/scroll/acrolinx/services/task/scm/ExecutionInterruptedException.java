package com.k15t.scroll.acrolinx.services.task.scm;

/**
 * Thrown by a task that stops because its thread was interrupted (the task was cancelled).
 */
public class ExecutionInterruptedException extends RuntimeException {
}
