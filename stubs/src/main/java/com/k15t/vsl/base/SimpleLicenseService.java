// Stand-in for the maker's license library: reads the stored license XML and checks its signature with the given public key.
package com.k15t.vsl.base;

import com.k15t.vsl.base.exception.LicenseException;
import com.k15t.vsl.base.exception.LicensePolicyException;
import com.k15t.vsl.base.model.License;
import com.k15t.vsl.base.model.policies.ExpirationPolicy;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * The license format: {@code <license><product>plugin key</product><expiry>2027-01-31</expiry>
 * <maintenance>2027-01-31</maintenance> (optional) <signature>Base64 SHA256withRSA</signature></license>},
 * the signature covering "product=P\nexpiry=E\nmaintenance=M\n" (M empty without maintenance).
 * A stored license that can't be read or whose signature fails is still returned by getLicense(),
 * but it never validates.
 */
public class SimpleLicenseService {

    private final LicenseStore licenseStore;
    private final String pluginKey;
    private final LocalDate buildDate;
    private final PublicKey publicKey;

    public SimpleLicenseService(LicenseStore licenseStore, String pluginKey, LocalDate buildDate, PublicKey publicKey) {
        this.licenseStore = licenseStore;
        this.pluginKey = pluginKey;
        this.buildDate = buildDate;
        this.publicKey = publicKey;
    }

    public Optional<License> getLicense() {
        return licenseStore.getLicense().map(xml -> {
            try {
                return read(xml);
            } catch (LicenseException e) {
                return new License(List.of(() -> {
                    throw new LicensePolicyException(e.getMessage());
                }));
            }
        });
    }

    public void validateLicense(String xml) throws LicenseException {
        read(xml).validatePolicies();
    }

    /**
     * Stores the license as given; callers validate it first.
     */
    public void storeLicense(String xml) {
        licenseStore.storeLicense(xml);
    }

    private License read(String xml) throws LicenseException {
        if (xml == null || xml.isBlank()) {
            throw new LicenseException("No license given.");
        }
        Element root;
        try {
            SAXReader reader = SAXReader.createDefault();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = reader.read(new StringReader(xml)).getRootElement();
        } catch (DocumentException | SAXException e) {
            throw new LicenseException("The license can't be read.");
        }
        String product = root.elementTextTrim("product");
        String expiry = root.elementTextTrim("expiry");
        String maintenance = root.elementTextTrim("maintenance");
        String signature = root.elementTextTrim("signature");
        if (!"license".equals(root.getName()) || product == null || expiry == null || signature == null) {
            throw new LicenseException("The license lacks product, expiry or signature.");
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(("product=" + product + "\nexpiry=" + expiry + "\nmaintenance=" + Objects.toString(maintenance, "") + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getMimeDecoder().decode(signature))) {
                throw new GeneralSecurityException();
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new LicenseException("The license signature is not valid.");
        }
        try {
            LocalDate maintenanceEnd = maintenance != null ? LocalDate.parse(maintenance) : null;
            return new License(List.of(() -> {
                if (!product.equals(pluginKey)) {
                    throw new LicensePolicyException("The license is for " + product + ", not for " + pluginKey + ".");
                }
            }, new ExpirationPolicy(LocalDate.parse(expiry)), () -> {
                // a plugin built after the license's maintenance ended is not covered by it
                if (maintenanceEnd != null && buildDate != null && buildDate.isAfter(maintenanceEnd)) {
                    throw new LicensePolicyException("The license's maintenance ended on " + maintenanceEnd
                            + ", before this version was built on " + buildDate + ".");
                }
            }));
        } catch (DateTimeParseException e) {
            throw new LicenseException("The license has an unreadable date.");
        }
    }
}
