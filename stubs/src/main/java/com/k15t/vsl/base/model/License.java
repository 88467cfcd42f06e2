// Stand-in for the maker's license library: a license and the policies it must keep.
package com.k15t.vsl.base.model;

import com.k15t.vsl.base.exception.LicensePolicyException;
import com.k15t.vsl.base.model.policies.LicensePolicy;

import java.util.List;

public record License(List<LicensePolicy> policies) {

    public void validatePolicies() throws LicensePolicyException {
        for (LicensePolicy policy : policies) {
            policy.validate();
        }
    }

    public <T> T getPolicy(Class<T> policyType) {
        return policies.stream().filter(policyType::isInstance).map(policyType::cast).findFirst().orElse(null);
    }
}
