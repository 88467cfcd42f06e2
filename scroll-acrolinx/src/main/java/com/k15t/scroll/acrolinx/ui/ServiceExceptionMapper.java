package com.k15t.scroll.acrolinx.ui;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

/**
 * Answers exceptions that leave a REST resource with the same JSON error responses that
 * {@link RestExecutionHelper} gives.
 */
public class ServiceExceptionMapper implements ExceptionMapper<Exception> {

    @Override
    public Response toResponse(Exception exception) {
        return new RestExecutionHelper(null).execute(() -> {
            throw exception;
        });
    }
}
