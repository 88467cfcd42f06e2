package com.k15t.scroll.acrolinx.services.license;

import jakarta.ws.rs.WebApplicationException;

import java.net.URI;
import java.time.LocalDate;
import java.util.Optional;

public interface AlxLicenseManager {

    /**
     * Validates the installed license and throws a
     * license exception if the license is invalid
     */
    void validateLicense() throws LicenseException;

    /**
     * Whether the license expiry date falls within the next month.
     */
    boolean isNearExpirationDate();

    Optional<LocalDate> getExpirationDate();

    /**
     * Checks whether a license is installed
     *
     * @return true if a license is installed
     */
    boolean isLicenseInstalled();

    /**
     * Returns the url to the page where the license can be managed
     *
     * @return Url to the license page
     */
    URI getLicenseManagementUrl();

    /**
     * Same check as validateLicense, but fails with a WebApplicationException so REST resources
     * can return the error directly.
     */
    void validateLicenseForRestScope() throws WebApplicationException;
}
