/*
 * Holds the server URL, SSO password and group names as an immutable value built either by create,
 * which strips a trailing slash, checks the input and marks it valid, or by createInvalid, which
 * keeps the input as given and marks it invalid; toJson gives the JSON form.
 */
package com.k15t.scroll.acrolinx.services.config;

import com.google.gson.Gson;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.Validate;

/**
 * Simple POJO for the configuration of the Scroll Acrolinx Integration.
 */
public class IntegrationConfig {

    private final boolean valid;
    private final String serverUrl;
    private final String ssoPassword;
    private final List<String> groups;

    private IntegrationConfig(boolean valid, String serverUrl, String ssoPassword, List<String> groups) {
        this.valid = valid;
        this.serverUrl = serverUrl;
        this.ssoPassword = ssoPassword;
        // Null groups become an empty list; otherwise the caller's list is wrapped in a read-only
        // view, not copied.
        this.groups = groups != null ? Collections.unmodifiableList(groups) : Collections.emptyList();
    }

    public static IntegrationConfig create(String serverUrl, String ssoPassword, List<String> groups) {
        // remove trailing slash from Acrolinx server URL
        serverUrl = Strings.CS.removeEnd(serverUrl, "/");

        // Only one trailing slash is removed, and a null URL makes notBlank throw
        // NullPointerException rather than IllegalArgumentException.
        Validate.notBlank(serverUrl);
        URI.create(serverUrl); // validates URI
        Validate.notBlank(ssoPassword);
        Validate.notEmpty(groups);

        return new IntegrationConfig(true, serverUrl, ssoPassword, groups);
    }

    public static IntegrationConfig createInvalid(String serverUrl, String ssoPassword, List<String> groups) {
        return new IntegrationConfig(false, serverUrl, ssoPassword, groups);
    }

    public boolean isValid() {
        return valid;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getSsoPassword() {
        return ssoPassword;
    }

    public List<String> getGroups() {
        return groups;
    }

    /**
     * @return JSON representation of this instance.
     */
    public String toJson() {
        // The JSON includes every field, the password and the valid flag among them.
        return new Gson().toJson(this);
    }
}
