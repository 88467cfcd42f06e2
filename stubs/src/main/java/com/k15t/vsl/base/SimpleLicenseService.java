// Stand-in for the maker's license library: reads the license XML kept in a LicenseStore and checks
// its signature against the public key it is given.
package com.k15t.vsl.base;

import com.k15t.vsl.base.exception.LicenseException;
import com.k15t.vsl.base.model.License;
import com.k15t.vsl.base.model.policies.ExpirationPolicy;
import com.k15t.vsl.base.model.policies.LicensePolicy;
import com.k15t.vsl.base.model.policies.MaintenancePolicy;
import com.k15t.vsl.base.model.policies.ProductPolicy;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * The license format:
 * <pre>
 * &lt;license&gt;
 *   &lt;product&gt;plugin key&lt;/product&gt;
 *   &lt;expiry&gt;2027-01-31&lt;/expiry&gt;
 *   &lt;maintenance&gt;2027-01-31&lt;/maintenance&gt;   (optional)
 *   &lt;signature&gt;Base64 SHA256withRSA&lt;/signature&gt;
 * &lt;/license&gt;
 * </pre>
 * The signature covers {@link #signedText}. A stored license that can't be read or whose signature
 * fails is still returned by {@link #getLicense()}, but its {@code validatePolicies} always fails.
 */
public class SimpleLicenseService {

    private final LicenseStore licenseStore;
    private final String pluginKey;
    private final LocalDate buildDate;
    private final PublicKey publicKey;

    public SimpleLicenseService(LicenseStore licenseStore, String pluginKey, LocalDate buildDate, PublicKey publicKey) {
        this.licenseStore = Objects.requireNonNull(licenseStore);
        this.pluginKey = Objects.requireNonNull(pluginKey);
        this.buildDate = buildDate;
        this.publicKey = Objects.requireNonNull(publicKey);
    }

    public Optional<License> getLicense() {
        return licenseStore.getLicense().map(xml -> {
            try {
                return read(xml);
            } catch (LicenseException e) {
                return License.defective(e.getMessage());
            }
        });
    }

    /**
     * Checks license XML without storing it.
     */
    public void validateLicense(String xml) throws LicenseException {
        read(xml).validatePolicies();
    }

    /**
     * Stores the license as given; callers validate it first.
     */
    public void storeLicense(String xml) {
        licenseStore.storeLicense(xml);
    }

    /**
     * The text that the license's signature covers.
     */
    private static String signedText(String product, String expiry, String maintenance) {
        return "product=" + product + "\nexpiry=" + expiry + "\nmaintenance=" + Objects.toString(maintenance, "") + "\n";
    }

    private License read(String xml) throws LicenseException {
        if (xml == null || xml.isBlank()) {
            throw new LicenseException("No license given.");
        }
        Element root = parse(xml).getRootElement();
        String product = root.elementTextTrim("product");
        String expiry = root.elementTextTrim("expiry");
        String maintenance = root.elementTextTrim("maintenance");
        String signature = root.elementTextTrim("signature");
        if (!"license".equals(root.getName()) || product == null || expiry == null || signature == null) {
            throw new LicenseException("The license lacks product, expiry or signature.");
        }
        if (!verify(signedText(product, expiry, maintenance), signature)) {
            throw new LicenseException("The license signature is not valid.");
        }

        List<LicensePolicy> policies = new ArrayList<>();
        try {
            policies.add(new ProductPolicy(product, pluginKey));
            policies.add(new ExpirationPolicy(LocalDate.parse(expiry)));
            if (maintenance != null) {
                policies.add(new MaintenancePolicy(LocalDate.parse(maintenance), buildDate));
            }
        } catch (DateTimeParseException e) {
            throw new LicenseException("The license has an unreadable date.", e);
        }
        return License.signed(policies);
    }

    private static Document parse(String xml) throws LicenseException {
        try {
            SAXReader reader = SAXReader.createDefault();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return reader.read(new StringReader(xml));
        } catch (DocumentException | SAXException e) {
            throw new LicenseException("The license can't be read.", e);
        }
    }

    private boolean verify(String text, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(text.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getMimeDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
