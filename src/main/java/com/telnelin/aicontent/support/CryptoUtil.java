/*
 * Encrypts configuration secrets into one Base64 string, reverses that, and masks secrets for
 * display. encrypt and decrypt share the cipher helper, which derives the AES key from the given
 * key string. A value therefore only decrypts with the same key string it was encrypted under.
 */
package com.telnelin.aicontent.support;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 配置密钥的加解密：AES-256-GCM，密钥取 cred-key 的 SHA-256，密文为 Base64(12 字节 IV + 密文与校验)。
 * 用错 cred-key 解密时校验失败并抛异常，调用方据此提示重新保存配置。
 */
public final class CryptoUtil {
    private CryptoUtil() {}

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encrypt(String key, String plain) {
        try {
            byte[] iv = new byte[12];
            // Each call draws a fresh random 12-byte IV, so the same plain text encrypts to a
            // different string every time. The IV is stored in front of the ciphertext so decrypt
            // can read it back.
            RANDOM.nextBytes(iv);
            Cipher c = cipher(Cipher.ENCRYPT_MODE, key, iv);
            byte[] enc = c.doFinal((plain == null ? "" : plain).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + enc.length).put(iv).put(enc).array());
        } catch (Exception e) {
            throw new IllegalStateException("加密失败", e);
        }
    }

    public static String decrypt(String key, String enc) throws Exception {
        byte[] all = Base64.getDecoder().decode(enc);
        // The first 12 bytes are the IV. The rest is the ciphertext plus the GCM tag, which
        // doFinal checks before returning any text.
        Cipher c = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(all, 12));
        return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
    }

    /** 回显用掩码：保留前 3 位与后 4 位，8 位及以下全部掩去。 */
    public static String mask(String secret) {
        // Example: the 12-character secret abcdefghijkl shows as abc****ijkl. A 9-character secret
        // still reveals 7 characters, while 8 or fewer show only ****.
        if (secret == null || secret.length() <= 8) return "****";
        return secret.substring(0, 3) + "****" + secret.substring(secret.length() - 4);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        byte[] k = MessageDigest.getInstance("SHA-256").digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
        return c;
    }
}
