/*
 * Runs REST handler code and turns its exceptions into HTTP responses, logging each one.
 * SecurityException gives 403, WebApplicationException its own response, IllegalArgumentException
 * 400, and any other Exception 500; all but WebApplicationException get a JSON body with a title
 * and a message. executeInTransaction sends a SAL transaction callback through the same mapping.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.common.collect.ImmutableMap;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RestExecutionHelper {

    private static final Logger logger = LoggerFactory.getLogger(RestExecutionHelper.class);

    private final TransactionTemplate transactionTemplate;

    public RestExecutionHelper(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    public Response execute(Callable<Response> callable) {
        try {
            return callable.call();
        } catch (SecurityException e) {
            logger.warn("Unexpected SecurityException: " + e, e);
            // A SecurityException becomes a 403, and its message, or "" without one, is shown to the caller.
            return Response.status(Response.Status.FORBIDDEN)//
                           .type(MediaType.APPLICATION_JSON)//
                           .entity(ImmutableMap.of("title", "No Permissions", "message", StringUtils.defaultString(e.getMessage())))//
                           .build();
        } catch (WebApplicationException e) {
            logger.warn("Unexpected WebApplicationException: " + e, e);
            // The response built by the thrower, such as the 403 or 404 of the resources, is
            // returned unchanged.
            return e.getResponse();
        } catch (IllegalArgumentException e) {
            // Validation failures are logged at info rather than warn and become a 400 whose
            // message is prefixed with "Validation Error: ".
            logger.info("Validation error: " + e, e);
            return Response.status(Response.Status.BAD_REQUEST)//
                           .type(MediaType.APPLICATION_JSON)//
                           .entity(ImmutableMap.of("title", "Form Validation Error", "message", "Validation Error: " + e.getMessage()))//
                           .build();
        } catch (Exception e) {
            logger.warn("Unexpected Exception: " + e, e);
            // A missing exception message is concatenated as the text null, giving for example
            // "(Reason: null)".
            String msg = "An unknown error has occurred while processing the request (Reason: " + e.getMessage() + "). Please contact your administrator.";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)//
                           .type(MediaType.APPLICATION_JSON)//
                           .entity(ImmutableMap.of("title", "Unknown Error", "message", msg))//
                           .build();
        }
    }

    /**
     * The transaction is opened inside execute's try block, so an exception thrown by the callback
     * leaves the transaction before it is mapped.
     */
    public Response executeInTransaction(TransactionCallback<Response> callback) {
        return execute(() -> transactionTemplate.execute(callback));
    }
}
