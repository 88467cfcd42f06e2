// Stand-in for the maker's license library: a license that is missing, unreadable or not valid.
package com.k15t.vsl.base.exception;

public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }
}
