// Stand-in for the maker's license library: the license is valid up to and including its expiry date.
package com.k15t.vsl.base.model.policies;

import com.k15t.vsl.base.exception.LicensePolicyException;

import java.time.LocalDate;
import java.util.Objects;

public class ExpirationPolicy implements LicensePolicy {

    private final LocalDate expiryDate;

    public ExpirationPolicy(LocalDate expiryDate) {
        this.expiryDate = Objects.requireNonNull(expiryDate);
    }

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
