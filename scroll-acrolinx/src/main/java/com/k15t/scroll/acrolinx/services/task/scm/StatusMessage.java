package com.k15t.scroll.acrolinx.services.task.scm;

/**
 * Messages about a task carry one of these severities.
 */
public class StatusMessage {

    public enum Severity {
        Info, Warning, Error
    }
}
