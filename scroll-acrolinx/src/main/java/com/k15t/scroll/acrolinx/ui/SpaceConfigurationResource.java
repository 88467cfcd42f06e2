/*
 * GET and PUT on /config/space/{spaceKey} load and store a space's configuration, converting
 * between SpaceConfig and its JaxbSpaceConfig JSON form. Both run inside RestExecutionHelper's
 * transaction wrapper and first require that the space exists and that the current user
 * administers it. A missing space gives 404 and a non-administrator gets 403.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.k15t.scroll.acrolinx.model.config.SpaceConfig;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbSpaceConfig;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Date;

import org.springframework.stereotype.Component;

@Component
@Path("/config/space")
public class SpaceConfigurationResource {

    private final SpaceManager spaceManager;
    private final PermissionManager permissionManager;
    private final ConfigurationManager configurationManager;
    private final RestExecutionHelper restExecutionHelper;

    public SpaceConfigurationResource(SpaceManager spaceManager,
                                      PermissionManager permissionManager,
                                      ConfigurationManager configurationManager,
                                      RestExecutionHelper restExecutionHelper) {
        this.spaceManager = spaceManager;
        this.permissionManager = permissionManager;
        this.configurationManager = configurationManager;
        this.restExecutionHelper = restExecutionHelper;
    }

    @GET
    @Path("/{spaceKey}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSpaceConfig(@PathParam("spaceKey") String spaceKey) {
        return restExecutionHelper.executeInTransaction(() -> {

            assertAdminInExistingSpace(spaceKey);

            // Loaded only after the admin check passes. The SpaceConfig is wrapped for JSON, and
            // the response expires at the epoch so caches treat it as stale.
            final SpaceConfig config = configurationManager.loadSpaceConfiguration(spaceKey);

            return Response.ok(new JaxbSpaceConfig(config))
                    .expires(new Date(0))
                    .build();
        });
    }

    @PUT
    @Path("/{spaceKey}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveSpaceConfig(@PathParam("spaceKey") String spaceKey, JaxbSpaceConfig jaxbSpaceConfig) {
        return restExecutionHelper.executeInTransaction(() -> {
            assertAdminInExistingSpace(spaceKey);

            // The request body is converted to a SpaceConfig before saving, and nothing is stored
            // unless the admin check passed.
            configurationManager.saveSpaceConfiguration(spaceKey, jaxbSpaceConfig.toSpaceConfig());

            // Success is an empty 200 without an Expires header.
            return Response.ok().build();
        });
    }

    /**
     * Administration is the only permission checked, through assertPermissionInExistingSpace.
     */
    private void assertAdminInExistingSpace(String spaceKey) throws SecurityException, WebApplicationException {
        // already contains null-checks for the space
        assertPermissionInExistingSpace(spaceKey);
    }

    /**
     * Existence is checked before permission, so an unknown space key gives 404 even to a
     * non-administrator. The 403 comes from RestExecutionHelper mapping the SecurityException.
     */
    private void assertPermissionInExistingSpace(String spaceKey) throws SecurityException, WebApplicationException {
        final Space space = spaceManager.getSpace(spaceKey);
        if (space == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
        }
        if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, space)) {
            throw new SecurityException("Only space administrators can read or write the configuration.");
        }
    }
}
