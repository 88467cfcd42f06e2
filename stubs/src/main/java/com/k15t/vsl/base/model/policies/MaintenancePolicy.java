// Stand-in for the maker's license library: a plugin built after the license's maintenance ended is
// not covered by it.
package com.k15t.vsl.base.model.policies;

import com.k15t.vsl.base.exception.LicensePolicyException;

import java.time.LocalDate;

public class MaintenancePolicy implements LicensePolicy {

    private final LocalDate maintenanceEnd;
    private final LocalDate buildDate;

    public MaintenancePolicy(LocalDate maintenanceEnd, LocalDate buildDate) {
        this.maintenanceEnd = maintenanceEnd;
        this.buildDate = buildDate;
    }

    @Override
    public void validate() throws LicensePolicyException {
        if (buildDate != null && buildDate.isAfter(maintenanceEnd)) {
            throw new LicensePolicyException("The license's maintenance ended on " + maintenanceEnd
                + ", before this version was built on " + buildDate + ".");
        }
    }
}
