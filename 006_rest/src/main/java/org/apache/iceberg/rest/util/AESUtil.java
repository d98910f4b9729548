package org.apache.iceberg.rest.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-GCM with a random 12-byte IV put in front of the cipher text, all Base64-encoded. The
 * AES key is the SHA-256 of the key text, so any text (a hash from generateHash, the KMS AES key)
 * can serve as key.
 */
public class AESUtil {

    /** Setting (system property, else environment variable) holding the KMS AES key. */
    public static final String KMS_AES_KEY_PROPERTY = "dlf.kms-aes-key";
    public static final String KMS_AES_KEY_ENV = "DLF_KMS_AES_KEY";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private AESUtil() {}

    /** Hex SHA-256 of the text: equal inputs give equal keys in every process. */
    public static String generateHash(String text) {
        return HexFormat.of().formatHex(sha256(text));
    }

    public static String encrypt(String plain, String key) {
        try {
            byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha256(key), "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encryption failed", e);
        }
    }

    /** A wrong key or altered text fails the GCM tag check and throws IllegalStateException. */
    public static String decrypt(String cipherText, String key) {
        try {
            byte[] data = Base64.getDecoder().decode(cipherText.trim());
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sha256(key), "AES"),
                    new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
            return new String(cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("AES decryption failed", e);
        }
    }

    /** The key that decrypts dlf.kms-access-key-secret-encrypted; it is never held in code. */
    public static String getKmsAesKey() {
        String key = System.getProperty(KMS_AES_KEY_PROPERTY);
        if (key == null || key.isEmpty()) {
            key = System.getenv(KMS_AES_KEY_ENV);
        }
        if (key == null || key.isEmpty()) {
            throw new IllegalStateException(
                    "KMS AES key not set: set system property " + KMS_AES_KEY_PROPERTY + " or environment variable "
                            + KMS_AES_KEY_ENV);
        }
        return key;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
