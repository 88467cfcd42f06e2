/*
 * Wraps a Throwable as an Error-severity message that carries its text and full stack trace as
 * strings.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class JaxbMessage {
    @Getter
    StatusMessage.Severity severity;
    @Getter
    String message;
    @Getter
    String stackTrace;

    public JaxbMessage(Throwable t) {
        severity = StatusMessage.Severity.Error;
        // A null or blank message falls back to the class's canonical name, which is itself null
        // for anonymous and local classes.
        if (StringUtils.isNotBlank(t.getMessage())) {
            this.message = t.getMessage();
        } else {
            this.message = t.getClass().getCanonicalName();
        }
        this.stackTrace = ExceptionUtils.getStackTrace(t);
    }


    @Override
    public String toString() {
        return "JaxbMessage{" +
                "message='" + message + '\'' +
                ", severity=" + severity +
                '}';
    }
}
