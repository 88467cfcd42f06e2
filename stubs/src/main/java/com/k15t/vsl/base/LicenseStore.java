// Stand-in for the maker's license library: where the license XML is kept.
package com.k15t.vsl.base;

import java.util.Optional;

public interface LicenseStore {

    Optional<String> getLicense();

    void storeLicense(String license);

    void removeLicense();
}
