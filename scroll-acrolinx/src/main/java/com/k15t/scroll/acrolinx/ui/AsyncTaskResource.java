/*
 * Serves the state of a background task to clients polling by id. The whole lookup runs inside
 * RestExecutionHelper's transaction wrapper. It checks group membership first, then asks
 * AsyncTaskManager for the task and wraps it in JaxbAsyncTask for the JSON body. All three
 * collaborators arrive through the constructor.
 */
package com.k15t.scroll.acrolinx.ui;

import com.k15t.scroll.acrolinx.services.task.scm.AsyncTask;
import com.k15t.scroll.acrolinx.services.task.scm.AsyncTaskManager;
import com.k15t.scroll.acrolinx.services.task.scm.JaxbAsyncTask;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Date;

import org.springframework.stereotype.Component;

/**
 * The state of a task run by {@link AsyncTaskManager}, e.g. a space scan started by {@link ScoreResource}.
 */
@Component
@Path("/async-tasks")
public class AsyncTaskResource {

    private final AsyncTaskManager asyncTaskManager;
    private final RestExecutionHelper restExecutionHelper;
    private final AcrolinxPermissionHelper acrolinxPermissionHelper;

    public AsyncTaskResource(AsyncTaskManager asyncTaskManager,
                             RestExecutionHelper restExecutionHelper,
                             AcrolinxPermissionHelper acrolinxPermissionHelper) {
        this.asyncTaskManager = asyncTaskManager;
        this.restExecutionHelper = restExecutionHelper;
        this.acrolinxPermissionHelper = acrolinxPermissionHelper;
    }

    /**
     * 404 for an unknown id; 403 for users outside the Acrolinx groups.
     */
    @GET
    @Path("/{taskId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTask(@PathParam("taskId") String taskId) {
        return restExecutionHelper.executeInTransaction(() -> {
            if (!acrolinxPermissionHelper.isCurrentUserInAcrolinxUsersGroups()) {
                // The SecurityException is left for RestExecutionHelper to turn into the response.
                // Because this check comes before the lookup, outsiders get the same refusal
                // whether or not the id exists.
                throw new SecurityException("You are not a member of an acrolinx users group.");
            }
            // The manager returns null both for a null id and for an id it never issued, so both
            // cases end in the 404 below.
            AsyncTask<Object> task = asyncTaskManager.getTask(taskId);
            if (task == null) {
                throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
            }
            // An expiry date at the epoch marks the answer as already expired, so each poll
            // fetches the current state instead of a cached one.
            return Response.ok(new JaxbAsyncTask<>(task)).expires(new Date(0)).build();
        });
    }
}
