/*
 * Confluence action that builds a setup checklist for the Acrolinx integration: whether a server
 * URL and user groups are set, whether a license is installed and valid, and whether a default
 * guidance profile exists, together with the URLs of the pages where each item is managed.
 * doDefault fills every status field in a single pass, and the view reads them through the
 * getters. Before doDefault runs, the getters return false or null. The three managers arrive
 * through the setters and must be set before doDefault is called.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.config.IntegrationConfig;
import com.k15t.scroll.acrolinx.services.license.AlxLicenseManager;
import com.k15t.scroll.acrolinx.services.license.LicenseException;

import org.apache.commons.lang3.StringUtils;

public class GettingStartedAction extends ConfluenceActionSupport {

    /**
     * These fragments choose the configuration and guidance-profile views of the global config
     * app; doDefault prefixes them with the relative base URL.
     */
    protected static final String CONFIG_URL = "/plugins/servlet/acrolinx-globalconfig/#/config";
    protected static final String GUIDANCE_PROFILES_URL = "/plugins/servlet/acrolinx-globalconfig/#/guidance-profiles";

    private ConfigurationManager configurationManager;
    private AlxLicenseManager alxLicenseManager;
    private ApplicationProperties applicationProperties;

    private boolean serverUrlConfigured;
    private boolean enabledUserGroupsConfigured;
    private String configurationUrl;
    private boolean licenseInstalled;
    private boolean licenseValid;
    private String licenseManagementUrl;
    private boolean guidanceProfilesDefined;
    private String guidanceProfileManagementUrl;

    @Override
    public String doDefault() throws Exception {
        // initialize configuration status fields
        IntegrationConfig config = configurationManager.getConfig();
        // A null, empty or whitespace-only server URL counts as not configured.
        serverUrlConfigured = StringUtils.isNotBlank(config.getServerUrl());
        // Relies on getGroups returning a non-null list; an empty list marks the groups as not
        // configured.
        enabledUserGroupsConfigured = !config.getGroups().isEmpty();
        configurationUrl = applicationProperties.getBaseUrl(UrlMode.RELATIVE) + CONFIG_URL;

        // Installation and validity are kept apart, so an installed license that fails validation
        // gives licenseInstalled true and licenseValid false.
        licenseInstalled = alxLicenseManager.isLicenseInstalled();
        try {
            alxLicenseManager.validateLicense();
            licenseValid = true;
        } catch (LicenseException e) {
            licenseValid = false;
        }
        // toASCIIString percent-encodes any non-ASCII characters, so the view always receives an
        // ASCII URL.
        licenseManagementUrl = alxLicenseManager.getLicenseManagementUrl().toASCIIString();

        // Only null counts as missing here; an empty or blank id still counts as a defined
        // profile.
        guidanceProfilesDefined = configurationManager.getDefaultGuidanceProfileId() != null;
        guidanceProfileManagementUrl = applicationProperties.getBaseUrl(UrlMode.RELATIVE)
                                       + GUIDANCE_PROFILES_URL;

        // Always returns SUCCESS, because license failures are recorded in the status fields and
        // are not thrown.
        return SUCCESS;
    }

    public boolean isServerUrlConfigured() {
        return serverUrlConfigured;
    }

    public boolean isEnabledUserGroupsConfigured() {
        return enabledUserGroupsConfigured;
    }

    public String getConfigurationUrl() {
        return configurationUrl;
    }

    public boolean isLicenseInstalled() {
        return licenseInstalled;
    }

    public boolean isLicenseValid() {
        return licenseValid;
    }

    public String getLicenseManagementUrl() {
        return licenseManagementUrl;
    }

    public boolean isGuidanceProfilesDefined() {
        return guidanceProfilesDefined;
    }

    public String getGuidanceProfileManagementUrl() {
        return guidanceProfileManagementUrl;
    }

    public ConfigurationManager getConfigurationManager() {
        return configurationManager;
    }

    /**
     * The framework calls these setters to supply the managers that doDefault reads.
     */
    public void setConfigurationManager(ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }

    public AlxLicenseManager getAlxLicenseManager() {
        return alxLicenseManager;
    }

    public void setAlxLicenseManager(AlxLicenseManager alxLicenseManager) {
        this.alxLicenseManager = alxLicenseManager;
    }

    public ApplicationProperties getApplicationProperties() {
        return applicationProperties;
    }

    public void setApplicationProperties(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

}
