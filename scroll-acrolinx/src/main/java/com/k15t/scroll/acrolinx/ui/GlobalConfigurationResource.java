/*
 * REST resource under /config/global that lets administrators read, test, save and reset the
 * Acrolinx integration settings, and manage the global default guidance profile and the
 * per-language profile defaults. Every endpoint does its work inside
 * restExecutionHelper.executeInTransaction. getSettings hides any stored password behind a
 * placeholder. setSettings and testSettings share handleSettings, which validates the fields, runs
 * a live connection test and saves only when asked, while createIntegrationConfig turns a returned
 * placeholder back into the stored password. Validation and connection failures come back as HTTP
 * 200 with a field-error body, not as an error status.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.Group;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClient;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClientFactory;
import com.k15t.scroll.acrolinx.services.client.ConnectionTestFailedException;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.config.IntegrationConfig;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbFieldErrors;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbFieldErrors.JaxbFieldError;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbFieldErrors.JaxbI18nError;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbGlobalConfig;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbGuidanceProfile;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

@Component
@Path("/config/global")
public class GlobalConfigurationResource {

    private static final Logger logger = LoggerFactory.getLogger(GlobalConfigurationResource.class);

    /**
     * Sent to the client in place of a stored password; when the client sends this exact string
     * back, createIntegrationConfig keeps the stored password instead of saving the placeholder.
     */
    private static final String PASSWORD_PLACEHOLDER = "••••••••";

    private final ConfigurationManager configurationManager;
    private final PermissionManager permissionManager;
    private final RestExecutionHelper restExecutionHelper;
    private final AcrolinxClientFactory acrolinxClientFactory;
    private final UserAccessor userAccessor;

    public GlobalConfigurationResource(ConfigurationManager configurationManager,
                                       PermissionManager permissionManager,
                                       RestExecutionHelper restExecutionHelper, AcrolinxClientFactory acrolinxClientFactory, UserAccessor userAccessor) {
        this.configurationManager = configurationManager;
        this.permissionManager = permissionManager;
        this.restExecutionHelper = restExecutionHelper;
        this.acrolinxClientFactory = acrolinxClientFactory;
        this.userAccessor = userAccessor;
    }

    @GET
    @Path("/config")
    @Produces(APPLICATION_JSON)
    @AdminOnly
    public Response getSettings() {
        return restExecutionHelper.executeInTransaction(() -> {
            IntegrationConfig config = configurationManager.getConfig();

            String acrolinxServer = config.getServerUrl();
            // Null when no password is stored, so the client can tell an unset password from a
            // hidden one.
            String password = StringUtils.isNotBlank(config.getSsoPassword()) ? PASSWORD_PLACEHOLDER : null;
            // Groups are joined with ", ", and handleSettings splits on commas and trims, so ["a",
            // "b"] becomes "a, b" and parses back to the same two names.
            String groups = StringUtils.join(config.getGroups(), ", ");
            return Response.ok(new JaxbGlobalConfig(acrolinxServer, password, groups)).build();
        });
    }

    @PUT
    @Path("/config")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    @AdminOnly
    public Response setSettings(JaxbGlobalConfig config) {
        // Passing true validates, tests the connection and then persists the settings.
        return handleSettings(config, true);
    }

    @POST
    @Path("/testConfig")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    @ReadOnlyAccessAllowed
    @AdminOnly
    public Response testSettings(JaxbGlobalConfig config) {
        // Passing false runs the same validation and connection test but never saves, which is why
        // this endpoint is also allowed in read-only mode.
        return handleSettings(config, false);
    }

    private Response handleSettings(JaxbGlobalConfig config, boolean save) {
        return restExecutionHelper.executeInTransaction(() -> {
            // A set collapses repeats, so "a, a" stores group a only once.
            Set<String> groups = new HashSet<>();
            List<JaxbFieldError> fieldErrors = new ArrayList<>();

            // A blank groups field gives a single error. Otherwise each comma-separated, non-blank
            // name is trimmed and looked up, empty segments such as the middle of "a,,b" are
            // skipped, and each unknown name adds its own error carrying the escaped, untrimmed
            // name.
            if (StringUtils.isBlank(config.getGroups())) {
                fieldErrors.add(new JaxbFieldError("groups", new JaxbI18nError("scroll.acrolinx.ui.config.field.group.invalid")));
            } else {
                for (String groupName : config.getGroups().split(",")) {
                    if (StringUtils.isNotBlank(groupName)) {
                        Group group = userAccessor.getGroup(groupName.trim());
                        if (group != null) {
                            // The group's own name is stored rather than the submitted text, so
                            // the saved value reflects the group the accessor resolved.
                            groups.add(group.getName());
                        } else {
                            fieldErrors.add(new JaxbFieldError("groups", new JaxbI18nError("scroll.acrolinx.ui.config.message.invalid.group.name", StringEscapeUtils.escapeHtml4(groupName))));
                        }
                    }
                }
            }

            if (StringUtils.isBlank(config.getServerUrl())) {
                fieldErrors.add(new JaxbFieldError("serverUrl", new JaxbI18nError("scroll.acrolinx.ui.config.field.server.invalid")));
            } else {
                try {
                    // Only URI syntax is checked here; relative or scheme-less strings pass and
                    // are caught later by the connection test if at all.
                    new URI(config.getServerUrl());
                } catch (URISyntaxException e) {
                    fieldErrors.add(new JaxbFieldError("serverUrl", new JaxbI18nError("scroll.acrolinx.ui.config.field.server.invalid")));
                }
            }

            // The password placeholder is non-blank, so an unchanged hidden password passes this
            // check and is resolved later in createIntegrationConfig.
            if (StringUtils.isBlank(config.getSsoPassword())) {
                fieldErrors.add(new JaxbFieldError("ssoPassword", new JaxbI18nError("scroll.acrolinx.ui.config.field.ssoPassword.invalid")));
            }

            // The network test runs only when every field check passed, so input with an invalid
            // field never reaches the server.
            if (fieldErrors.isEmpty()) {
                IntegrationConfig integrationConfig = createIntegrationConfig(config, groups);
                try {
                    AcrolinxClient clientForConnectionTest = acrolinxClientFactory.createClientForConnectionTest(integrationConfig);
                    clientForConnectionTest.testConnection();
                } catch (ConnectionTestFailedException e) {
                    logger.error("Error during connection test.", e);
                    // A failed connection is reported against the serverUrl field, with the
                    // exception message passed as a parameter of the i18n error.
                    fieldErrors.add(new JaxbFieldError("serverUrl", new JaxbI18nError("scroll.acrolinx.ui.config.field.server.test.failed", e.getMessage())));
                }
            }

            if (fieldErrors.size() > 0) {
                // Errors are returned with status 200, so callers must inspect the body to detect
                // failure.
                return Response.ok(new JaxbFieldErrors(null, fieldErrors)).build();
            } else {
                if (save) {
                    // The config is built again from the same input and groups, so the saved
                    // settings match the ones that passed the connection test.
                    IntegrationConfig integrationConfig = createIntegrationConfig(config, groups);
                    configurationManager.saveConfig(integrationConfig);
                }
                return Response.ok().build();
            }
        });
    }

    private IntegrationConfig createIntegrationConfig(JaxbGlobalConfig config, Set<String> groups) {
        String newServerUrl = config.getServerUrl();
        // Example: if the client returns the placeholder, the currently stored password is reused;
        // any other value replaces it.
        String newPassword = PASSWORD_PLACEHOLDER.equals(config.getSsoPassword()) ? configurationManager.getConfig().getSsoPassword() : config.getSsoPassword();
        // Group order comes from the HashSet, so the saved order need not match the submitted
        // order.
        List<String> newGroups = new ArrayList<>(groups);
        return IntegrationConfig.create(newServerUrl, newPassword, newGroups);
    }

    @DELETE
    @Path("/config")
    @Produces(APPLICATION_JSON)
    @AdminOnly
    public Response resetSettings() {
        return restExecutionHelper.executeInTransaction(() -> {
            // Clearing the settings is left to the configuration manager; this endpoint always
            // answers 200 with an empty body.
            configurationManager.resetConfig();
            return Response.ok().build();
        });
    }

    @GET
    @Path("/profiles/default")
    @Produces(APPLICATION_JSON)
    @AdminOnly
    public Response getDefaultProfile() {
        return restExecutionHelper.executeInTransaction(() -> {
            String defaultGuidanceProfileId = configurationManager.getDefaultGuidanceProfileId();
            return Response.ok(new JaxbGuidanceProfile(defaultGuidanceProfileId)).build();
        });
    }

    @PUT
    @Path("/profiles/default")
    @Consumes(APPLICATION_JSON)
    @AdminOnly
    public Response setDefaultProfile(JaxbGuidanceProfile defaultProfile) {
        return restExecutionHelper.executeInTransaction(() -> {
            // The id is written and then read back, so the response shows the value the manager
            // actually stored.
            configurationManager.setDefaultGuidanceProfileId(defaultProfile.id);
            String defaultGuidanceProfileId = configurationManager.getDefaultGuidanceProfileId();
            return Response.ok(new JaxbGuidanceProfile(defaultGuidanceProfileId)).build();
        });
    }

    /*
        returns guidance profile ids mapped to the set of their language keys
     */
    @GET
    @Path("/profiles/language-mappings")
    @Produces(APPLICATION_JSON)
    @AdminOnly
    public Response getLanguageDefaultProfiles() {
        // Inverts the stored language-to-profile map, e.g. {en: P1, de: P1, fr: P2} becomes {P1:
        // {en, de}, P2: {fr}}.
        return restExecutionHelper.executeInTransaction(() -> {
            Map<String, String> languageKeysMappedToGuidanceProfileIds = configurationManager.getLanguageDefaultGuidanceProfiles();
            Map<String, Set<String>> guidanceProfileIdsMappedToLanguageKeys = new HashMap<>();
            for (Map.Entry<String, String> entry : languageKeysMappedToGuidanceProfileIds.entrySet()) {
                Set<String> languageKeys = guidanceProfileIdsMappedToLanguageKeys.computeIfAbsent(entry.getValue(), id -> new HashSet<>());
                languageKeys.add(entry.getKey());
            }
            return Response.ok(guidanceProfileIdsMappedToLanguageKeys).build();
        });
    }

    @PUT
    @Path("/profiles/language-mappings/{profileId}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    @AdminOnly
    public Response setLanguageDefaultProfile(
            @PathParam("profileId") String guidanceProfileId,
            Set<String> languageKeys
    ) {
        return restExecutionHelper.executeInTransaction(() -> {
            Map<String, String> languageKeysMappedToGuidanceProfileIds = configurationManager.getLanguageDefaultGuidanceProfiles();

            // Removing through the values view deletes every language now mapped to this profile,
            // so the request replaces this profile's full language set; an empty set unassigns the
            // profile from every language.
            languageKeysMappedToGuidanceProfileIds.values().removeAll(Collections.singletonList(guidanceProfileId));

            // Languages currently mapped to another profile are moved to this one, e.g. {en: P1,
            // de: P2} with a PUT for P1 and [de] gives {de: P1}.
            for (String languageKey : languageKeys) {
                languageKeysMappedToGuidanceProfileIds.put(languageKey, guidanceProfileId);
            }

            // The whole updated map is written back, which also saves the removals made above.
            configurationManager.setLanguageDefaultGuidanceProfiles(languageKeysMappedToGuidanceProfileIds);
            return Response.ok().build();
        });
    }
}
