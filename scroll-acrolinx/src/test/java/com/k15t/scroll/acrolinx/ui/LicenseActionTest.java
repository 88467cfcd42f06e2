/*
 * Gives LicenseAction a license with product and expiry but no signature and expects a refusal.
 * execute returns "input", the refusal text is set and nothing is stored, so the license message
 * still says none is installed.
 */
package com.k15t.scroll.acrolinx.ui;

import com.k15t.scroll.acrolinx.PluginTestContext;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class LicenseActionTest {

    @Test
    void refusesAnUnsignedLicenseAndStoresNothing() {
        LicenseAction action = GettingStartedActionTest.createAction(PluginTestContext.create(), LicenseAction.class);
        action.setLicenseXml("<license><product>com.k15t.scroll.scroll-acrolinx</product><expiry>2099-12-31</expiry></license>");

        assertEquals("input", action.execute());

        assertEquals("The license lacks product, expiry or signature.", action.getRefusal());
        assertFalse(action.isLicenseStored());
        assertFalse(action.isLicenseInstalled());
        assertEquals("No license for the Acrolinx Connector is installed.", action.getLicenseMessage());
    }
}
