// Stand-in for the maker's license library: a license that breaks one of its policies.
package com.k15t.vsl.base.exception;

public class LicensePolicyException extends LicenseException {

    public LicensePolicyException(String message) {
        super(message);
    }
}
