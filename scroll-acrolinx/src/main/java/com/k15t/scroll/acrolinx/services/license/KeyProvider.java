/*
 * Turns one embedded constant into an RSA PublicKey. The text is Base64, which is decoded to bytes
 * and read as an X.509 SubjectPublicKeyInfo encoding.
 */
package com.k15t.scroll.acrolinx.services.license;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * The public RSA key that license signatures are checked against. Only the public half exists.
 */
public final class KeyProvider {

    private static final String PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2HR7pygmTtHJyLmqD6Q3sU7rT2HsWdQCOWzujqSSfnTLF4xESO4D8Ytk"
            + "s/L7IoOW6lmWEimOvEvL25jeMYQJxC+0pvWsh040J8D6/T9koj1aE5kTi4cqiZz76vh/uOgv09VoPjfViB8E3ilDVXDPYN2gggw1"
            + "Ux/tm605B6pCytYASh3X1KOMprj2Lx0LtvAY7JDWilhZJhb+BU7bWqIRm6Ju/+6UsWhvNmF52kCo8iusWWF6ygOgsABddRKdbQDO"
            + "eZ7y9aRDX1FQl2iuOmyWAuOPs85ypCaktxF7P+jbaIbc8GUXTFyFWm5n/9rPjD0KU+7PzgpMQP5Snx2qrcmKrQIDAQAB";

    private KeyProvider() {
    }

    /**
     * Builds a new key object on each call. Text that is not valid Base64 throws
     * IllegalArgumentException from the decoder, while bytes that are not a valid key become an
     * IllegalStateException.
     */
    public static PublicKey getPublicKey() {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("The embedded public key can't be read.", e);
        }
    }
}
