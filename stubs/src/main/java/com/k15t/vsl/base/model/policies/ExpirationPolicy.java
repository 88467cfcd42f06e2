// Stand-in for the maker's license library: valid up to and including the expiry date.
package com.k15t.vsl.base.model.policies;

import com.k15t.vsl.base.exception.LicensePolicyException;

import java.time.LocalDate;

public record ExpirationPolicy(LocalDate expiryDate) implements LicensePolicy {

    public LocalDate getExpiryDate() {
        return expiryDate;
    }

    @Override
    public void validate() throws LicensePolicyException {
        if (LocalDate.now().isAfter(expiryDate)) {
            throw new LicensePolicyException("The license expired on " + expiryDate + ".");
        }
    }
}
