package com.k15t.scroll.acrolinx.services.license;

/**
 * The plugin's license is missing or not valid; the message is the localized text shown to users.
 */
public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }
}
