// Stand-in for the maker's license library: the license must be issued for this plugin's key.
package com.k15t.vsl.base.model.policies;

import com.k15t.vsl.base.exception.LicensePolicyException;

public class ProductPolicy implements LicensePolicy {

    private final String licensedProduct;
    private final String pluginKey;

    public ProductPolicy(String licensedProduct, String pluginKey) {
        this.licensedProduct = licensedProduct;
        this.pluginKey = pluginKey;
    }

    @Override
    public void validate() throws LicensePolicyException {
        if (!licensedProduct.equals(pluginKey)) {
            throw new LicensePolicyException("The license is for " + licensedProduct + ", not for " + pluginKey + ".");
        }
    }
}
