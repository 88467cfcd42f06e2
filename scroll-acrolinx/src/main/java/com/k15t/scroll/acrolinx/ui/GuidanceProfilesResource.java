/*
 * Serves GET /profiles. For a user in an Acrolinx users group, it fetches the guidance profiles
 * from an AcrolinxClient, wraps each one in a JaxbGuidanceProfile and returns the list as JSON.
 * The whole body runs inside RestExecutionHelper's transaction wrapper, which also turns the
 * thrown 403 into the response.
 */
package com.k15t.scroll.acrolinx.ui;

import com.k15t.scroll.acrolinx.services.client.AcrolinxClient;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClientFactory;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbGuidanceProfile;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/profiles")
public class GuidanceProfilesResource {

    @Autowired
    private RestExecutionHelper restExecutionHelper;

    @Autowired
    private AcrolinxPermissionHelper acrolinxPermissionHelper;

    @Autowired
    private AcrolinxClientFactory acrolinxClientFactory;
    
    public GuidanceProfilesResource(RestExecutionHelper restExecutionHelper) {
        this.restExecutionHelper = restExecutionHelper;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAvailableGuidanceProfiles() {
        return restExecutionHelper.executeInTransaction(() -> {
            // The group check runs before any client is obtained. The WebApplicationException
            // carries its own 403 response, which RestExecutionHelper returns unchanged.
            if (!acrolinxPermissionHelper.isCurrentUserInAcrolinxUsersGroups()) {
                throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).build());
            }
            final AcrolinxClient client = acrolinxClientFactory.createClient();
            final List<JaxbGuidanceProfile> profiles = client.getAvailableGuidanceProfiles()
                .stream()
                .map(JaxbGuidanceProfile::new)
                .collect(Collectors.toList());
            // An Expires value set to the epoch is already in the past, so caches treat the list
            // as stale.
            return Response.ok(profiles)
                .expires(new Date(0))
                .build();
        });
    }
}
