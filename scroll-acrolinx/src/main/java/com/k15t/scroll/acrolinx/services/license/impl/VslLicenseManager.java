/*
 * Implements the license checks on top of SimpleLicenseService, reading the installed license from
 * the service again on each call. The license's policies decide whether it is valid, and its
 * ExpirationPolicy supplies the expiry date behind the near-expiry warning.
 * validateLicenseForRestScope turns a LicenseException into a WebApplicationException that carries
 * the JSON response built by licenseError. The text of each LicenseException comes from the
 * I18nResolver.
 */
package com.k15t.scroll.acrolinx.services.license.impl;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.ImmutableMap;
import com.k15t.scroll.acrolinx.services.license.AlxLicenseManager;
import com.k15t.scroll.acrolinx.services.license.LicenseException;
import com.k15t.vsl.base.SimpleLicenseService;
import com.k15t.vsl.base.exception.LicensePolicyException;
import com.k15t.vsl.base.model.License;
import com.k15t.vsl.base.model.policies.ExpirationPolicy;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.time.LocalDate;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VslLicenseManager implements AlxLicenseManager {

    private static final Logger logger = LoggerFactory.getLogger(VslLicenseManager.class);

    @Autowired
    private SimpleLicenseService licenseService;

    @Autowired
    private ApplicationProperties applicationProperties;

    @Autowired
    private I18nResolver i18nResolver;

    @Override
    public void validateLicense() throws LicenseException {
        // A missing license and a license that fails its policies produce different localized
        // messages. The LicensePolicyException is not attached as the cause; only the message text
        // is passed on.
        License license = licenseService.getLicense().orElseThrow(() -> new LicenseException(i18nResolver.getText("scroll.acrolinx.ui.warning.license.none")));

        try {
            license.validatePolicies();
        } catch (LicensePolicyException ex) {
            throw new LicenseException(i18nResolver.getText("scroll.acrolinx.ui.warning.license.notvalid"));
        }
    }

    public void validateLicense(String licenseXml) throws com.k15t.vsl.base.exception.LicenseException {
        licenseService.validateLicense(licenseXml);
    }

    public void storeLicense(String licenseXml) {
        licenseService.storeLicense(licenseXml);
    }

    @Override
    public boolean isNearExpirationDate() {
        // True when the expiry date is before one month from today, which includes licenses that
        // have already expired. False when there is no license or no expiry date. Example: an
        // expiry 20 days ahead gives true; an expiry exactly one month ahead gives false.
        return this.getExpirationDate().map(expirationDate -> LocalDate.now().plusMonths(1).isAfter(expirationDate)).orElse(false);
    }

    @Override
    public Optional<LocalDate> getExpirationDate() {
        // If getPolicy or getExpiryDate returns null, map yields an empty Optional, the same
        // result as when no license is installed.
        return licenseService.getLicense().map(license -> license.getPolicy(ExpirationPolicy.class)).map(ExpirationPolicy::getExpiryDate);
    }

    @Override
    public boolean isLicenseInstalled() {
        return licenseService.getLicense().isPresent();
    }

    @Override
    public URI getLicenseManagementUrl() {
        return URI.create(this.applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/admin/plugins/acrolinx-connector/license.action");
    }

    @Override
    public void validateLicenseForRestScope() throws WebApplicationException {
        try {
            validateLicense();
        } catch (LicenseException e) {
            logger.error("License error.", e);
            // The exception is logged here. The caller then gets a 500 response whose JSON body is
            // {message, severity: Error} and whose X-Exception-Type header marks it as a license
            // problem.
            throw new WebApplicationException(licenseError(e.getMessage()));
        }
    }

    public static Response licenseError(String message) {
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                       .header("X-Exception-Type", "acrolinx-connector-license-problem")
                       .type(MediaType.APPLICATION_JSON_TYPE)
                       .entity(ImmutableMap.of("message", message, "severity", "Error"))
                       .build();
    }
}
