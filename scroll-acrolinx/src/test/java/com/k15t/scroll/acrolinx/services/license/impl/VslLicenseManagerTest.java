/*
 * Tests the license manager with the real license service built by the factory bean. Its private
 * fields are set by reflection rather than by a container, and product info and the i18n resolver
 * are Mockito mocks. No license gives the "none" message. A well-formed license signed with a
 * freshly generated RSA key fails the manager's check, and once stored it gives the "notvalid"
 * message. The two cases are told apart by the message key resolved through the mocked resolver.
 */
package com.k15t.scroll.acrolinx.services.license.impl;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.k15t.scroll.acrolinx.services.info.ScrollProductInfoProvider;
import com.k15t.scroll.acrolinx.services.license.LicenseException;
import com.k15t.vsl.confluence.ConfluenceLicenseServiceFactory;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.LocalDate;
import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.when;

@ExtendWith(MockitoExtension.class)
class VslLicenseManagerTest {

    /**
     * Used for product info, for the settings store and inside the license body, so all three
     * agree on the product.
     */
    private static final String PLUGIN_KEY = "com.k15t.scroll.scroll-acrolinx";

    /**
     * A real settings factory, not a mock, so a stored license can be read back later in the same
     * test.
     */
    private final PluginSettingsFactory pluginSettingsFactory = new PluginSettingsFactory();
    @Mock
    private ScrollProductInfoProvider productInfo;
    @Mock
    private I18nResolver i18nResolver;
    /**
     * Built directly. setUp fills its private fields, so no call may happen before setUp.
     */
    private final VslLicenseManager manager = new VslLicenseManager();

    @BeforeEach
    void setUp() throws Exception {
        when(productInfo.getPluginKey()).thenReturn(PLUGIN_KEY);
        // The build date handed to the license service is today.
        when(productInfo.getBuildDate()).thenReturn(LocalDate.now());
        SimpleLicenseServiceFactoryBean factoryBean = new SimpleLicenseServiceFactoryBean();
        inject(factoryBean, "pluginSettingsFactory", pluginSettingsFactory);
        inject(factoryBean, "scrollProductInfoProvider", productInfo);
        // getObject builds the service from the two fields injected just above, so those
        // injections must come first.
        inject(manager, "licenseService", factoryBean.getObject());
        inject(manager, "i18nResolver", i18nResolver);
    }

    @Test
    void noLicenseIsReportedAsMissing() {
        // The exception message is whatever the resolver returns for this key.
        when(i18nResolver.getText("scroll.acrolinx.ui.warning.license.none")).thenReturn("No license installed");

        LicenseException e = assertThrows(LicenseException.class, manager::validateLicense);
        assertEquals("No license installed", e.getMessage());
    }

    @Test
    void licenseSignedWithAnotherKeyIsRefused() throws Exception {
        when(i18nResolver.getText("scroll.acrolinx.ui.warning.license.notvalid")).thenReturn("License not valid");
        // A new key pair on every run, so the license can only be valid for this key.
        KeyPair otherKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String license = signedLicense(otherKeys, LocalDate.now().plusYears(1));
        // well-formed: the library accepts it when checking against the key that signed it
        assertDoesNotThrow(() -> ConfluenceLicenseServiceFactory.withPluginSettingsLicenseStore(
            new PluginSettingsFactory(), PLUGIN_KEY, LocalDate.now(), otherKeys.getPublic()).validateLicense(license));

        // Checking a given license string throws the library's own exception type, written out in
        // full to keep it apart from the plugin's LicenseException.
        assertThrows(com.k15t.vsl.base.exception.LicenseException.class, () -> manager.validateLicense(license));
        // Stored despite failing. Validating the stored license then gives the plugin exception
        // with the "notvalid" text.
        manager.storeLicense(license);
        LicenseException e = assertThrows(LicenseException.class, manager::validateLicense);
        assertEquals("License not valid", e.getMessage());
    }

    /**
     * Signs product, expiry and an empty maintenance line with SHA256withRSA over UTF-8, then
     * embeds the Base64 signature in the XML. The library's acceptance under the signing key shows
     * that this layout matches what it verifies.
     */
    private static String signedLicense(KeyPair keys, LocalDate expiry) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(("product=" + PLUGIN_KEY + "\nexpiry=" + expiry + "\nmaintenance=\n").getBytes(StandardCharsets.UTF_8));
        return "<license><product>" + PLUGIN_KEY + "</product><expiry>" + expiry + "</expiry><signature>"
            + Base64.getEncoder().encodeToString(signer.sign()) + "</signature></license>";
    }

    /**
     * getDeclaredField only sees fields declared on the runtime class itself, not inherited ones.
     * setAccessible is what allows writing private fields.
     */
    private static void inject(Object target, String fieldName, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(target, value);
    }
}
