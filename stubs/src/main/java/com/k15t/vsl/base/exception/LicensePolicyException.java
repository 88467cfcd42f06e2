// Stand-in for the maker's license library: a license that was read but breaks one of its policies
// (wrong product, expired, bad signature).
package com.k15t.vsl.base.exception;

public class LicensePolicyException extends LicenseException {

    public LicensePolicyException(String message) {
        super(message);
    }
}
