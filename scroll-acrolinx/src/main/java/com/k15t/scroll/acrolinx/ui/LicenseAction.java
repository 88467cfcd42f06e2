/*
 * Two managers split the work. VslLicenseManager checks and saves the posted XML, and
 * AlxLicenseManager reports on the license currently in place. Both actions end by reading that
 * state into fields, which the view reads through the getters. The managers arrive through
 * setters, so both must be set before either action runs.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.k15t.scroll.acrolinx.services.license.AlxLicenseManager;
import com.k15t.scroll.acrolinx.services.license.LicenseException;
import com.k15t.scroll.acrolinx.services.license.impl.VslLicenseManager;

/**
 * Backs the license page (an admin page, so only Confluence administrators reach it): doDefault
 * shows the state of the installed license, execute installs the posted license XML, but only after
 * it passes validation.
 */
public class LicenseAction extends ConfluenceActionSupport {

    private AlxLicenseManager alxLicenseManager;
    private VslLicenseManager vslLicenseManager;

    private String licenseXml;
    private boolean licenseInstalled;
    private boolean licenseValid;
    /**
     * Holds the failure text of the installed license's validation; it stays null while that
     * license validates.
     */
    private String licenseMessage;
    private String expiryDate;
    private boolean licenseStored;
    /**
     * Holds the reason the posted XML was rejected; it is set only when execute catches a license
     * exception, otherwise it stays null.
     */
    private String refusal;

    @PermittedMethods({ HttpMethod.GET })
    @Override
    public String doDefault() {
        readLicenseState();
        return INPUT;
    }

    /**
     * A license that fails validation is not stored; the library's reason is shown instead.
     */
    @PermittedMethods({ HttpMethod.POST })
    @Override
    public String execute() {
        try {
            // Validation runs first, so a license it rejects never reaches storeLicense. If
            // storeLicense itself throws that exception type, licenseStored also stays false.
            vslLicenseManager.validateLicense(licenseXml);
            vslLicenseManager.storeLicense(licenseXml);
            licenseStored = true;
        } catch (com.k15t.vsl.base.exception.LicenseException e) {
            refusal = e.getMessage();
        }
        // The state is read after the attempt, so the page shows the newly stored license, or
        // still the old one after a refusal.
        readLicenseState();
        // After a refusal the input form is shown again, with the posted XML still in licenseXml.
        return licenseStored ? SUCCESS : INPUT;
    }

    private void readLicenseState() {
        licenseInstalled = alxLicenseManager.isLicenseInstalled();
        try {
            alxLicenseManager.validateLicense();
            // The field starts out false, so any LicenseException from the line above leaves it
            // false.
            licenseValid = true;
        } catch (LicenseException e) {
            licenseMessage = e.getMessage();
        }
        // An absent expiration date leaves expiryDate null; a present one is shown in its toString
        // form.
        expiryDate = alxLicenseManager.getExpirationDate().map(Object::toString).orElse(null);
    }

    public String getLicenseXml() {
        return licenseXml;
    }

    public void setLicenseXml(String licenseXml) {
        this.licenseXml = licenseXml;
    }

    public boolean isLicenseInstalled() {
        return licenseInstalled;
    }

    public boolean isLicenseValid() {
        return licenseValid;
    }

    public String getLicenseMessage() {
        return licenseMessage;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public boolean isLicenseStored() {
        return licenseStored;
    }

    public String getRefusal() {
        return refusal;
    }

    public void setAlxLicenseManager(AlxLicenseManager alxLicenseManager) {
        this.alxLicenseManager = alxLicenseManager;
    }

    public void setVslLicenseManager(VslLicenseManager vslLicenseManager) {
        this.vslLicenseManager = vslLicenseManager;
    }
}
