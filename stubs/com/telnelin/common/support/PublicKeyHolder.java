package com.telnelin.common.support;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform library's holder of the control platform's public key. The key is the
 * setting {@code telnelin.platform.public-key}: an RSA or EC X.509 key, PEM or bare Base64. None
 * set means no key, and then no platform token verifies.
 */
@Component
public class PublicKeyHolder {

    private final PublicKey key;

    public PublicKeyHolder(@Value("${telnelin.platform.public-key:}") String encoded) throws Exception {
        this.key = encoded == null || encoded.isBlank() ? null : parse(encoded);
    }

    /** The configured key, or null when none is set. */
    public PublicKey get() {
        return key;
    }

    private static PublicKey parse(String encoded) throws Exception {
        byte[] der = Base64.getMimeDecoder().decode(encoded.replaceAll("-----[A-Z ]+-----", ""));
        X509EncodedKeySpec spec = new X509EncodedKeySpec(der);
        try {
            return KeyFactory.getInstance("RSA").generatePublic(spec);
        } catch (Exception notRsa) {
            return KeyFactory.getInstance("EC").generatePublic(spec);
        }
    }
}
