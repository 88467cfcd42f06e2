// Stand-in for the maker's license library: one rule a license must keep.
package com.k15t.vsl.base.model.policies;

import com.k15t.vsl.base.exception.LicensePolicyException;

public interface LicensePolicy {

    void validate() throws LicensePolicyException;
}
