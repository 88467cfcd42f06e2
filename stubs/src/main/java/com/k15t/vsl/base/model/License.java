// Stand-in for the maker's license library: a stored license, either read and signed (with its
// policies) or defective (unreadable or badly signed), in which case it never validates.
package com.k15t.vsl.base.model;

import com.k15t.vsl.base.exception.LicensePolicyException;
import com.k15t.vsl.base.model.policies.LicensePolicy;

import java.util.List;

public class License {

    private final List<LicensePolicy> policies;
    private final String defect;

    private License(List<LicensePolicy> policies, String defect) {
        this.policies = List.copyOf(policies);
        this.defect = defect;
    }

    public static License signed(List<LicensePolicy> policies) {
        return new License(policies, null);
    }

    public static License defective(String defect) {
        return new License(List.of(), defect);
    }

    public void validatePolicies() throws LicensePolicyException {
        if (defect != null) {
            throw new LicensePolicyException(defect);
        }
        for (LicensePolicy policy : policies) {
            policy.validate();
        }
    }

    /**
     * The policy of the given type, or null if the license has none (a defective license has none).
     */
    public <T> T getPolicy(Class<T> policyType) {
        return policies.stream().filter(policyType::isInstance).map(policyType::cast).findFirst().orElse(null);
    }
}
