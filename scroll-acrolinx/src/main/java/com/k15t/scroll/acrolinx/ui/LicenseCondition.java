/*
 * Web-interface condition whose shouldDisplay returns true for every context, so any web item
 * guarded by it is always displayed.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.k15t.scroll.acrolinx.services.license.impl.VslLicenseManager;

import org.springframework.beans.factory.annotation.Autowired;

public class LicenseCondition extends BaseConfluenceCondition {

    @Autowired
    private VslLicenseManager licenseManager;

    @Override
    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext) {
        return true;
    }
}
