/*
 * Encrypts and decrypts byte arrays with two keys derived from one master key, using AES-CBC for
 * the contents and an HMAC-SHA256 tag over the header and ciphertext. The constructor derives both
 * subkeys once through deriveKey and stores them in fields that encrypt and decrypt share. encrypt
 * writes the prefix, a fresh IV, the ciphertext and then the tag computed over everything before
 * it. decrypt checks the length and prefix, verifies the tag before any decryption, then slices
 * out the IV and ciphertext. Temporary buffers are zeroed with SecurityUtil.clear.
 */
package org.teltarex.common.security.impl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.teltarex.common.security.Encryptor;
import org.teltarex.common.security.SecurityUtil;

/**
 * {@link Encryptor} that uses a configured master key.
 */
final class ConfiguredEncryptorImpl implements Encryptor {

    static final int MASTER_KEY_LENGTH = 32;

    /**
     * Fixed prefix written at the start of every output; decrypt rejects input that does not begin
     * with it.
     */
    private static final byte[] MAGIC = new byte[] { 0x43, 0x49, 0x44, 0x45, 0x01 };
    /**
     * Equal to the AES block size, so it also serves as the smallest ciphertext length in decrypt.
     */
    private static final int IV_LENGTH = 16;
    private static final int AES_KEY_LENGTH = 32;
    private static final int MAC_LENGTH = 32;
    private static final byte[] AES_KEY_LABEL =
            "connid-configured-aes-key".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] MAC_KEY_LABEL =
            "connid-configured-hmac-key".getBytes(StandardCharsets.US_ASCII);
    /**
     * A new random IV on each encrypt call makes equal plaintexts produce different outputs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec aesKey;
    private final SecretKeySpec macKey;

    /**
     * Distinct labels make the AES key and the MAC key differ even though both come from the same
     * master key.
     */
    ConfiguredEncryptorImpl(byte[] masterKey) {
        byte[] aesKeyBytes = deriveKey(masterKey, AES_KEY_LABEL, AES_KEY_LENGTH);
        byte[] macKeyBytes = deriveKey(masterKey, MAC_KEY_LABEL, MAC_LENGTH);
        try {
            aesKey = new SecretKeySpec(aesKeyBytes, "AES");
            macKey = new SecretKeySpec(macKeyBytes, "HmacSHA256");
        } finally {
            // Runs whether or not key construction succeeds, so the local derived bytes are always
            // zeroed.
            SecurityUtil.clear(aesKeyBytes);
            SecurityUtil.clear(macKeyBytes);
        }
    }

    // Output layout: MAGIC | IV | ciphertext | HMAC over everything before it.
    @Override
    public byte[] encrypt(byte[] bytes) {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);

        byte[] ciphertext = null;
        byte[] mac = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
            ciphertext = cipher.doFinal(bytes);

            // Example: a 5-byte prefix plus a 16-byte IV gives offset 21. A 10-byte plaintext pads
            // to 16 bytes, so the result is 21 + 16 + 32 = 69 bytes.
            int ciphertextOffset = MAGIC.length + IV_LENGTH;
            byte[] result = new byte[ciphertextOffset + ciphertext.length + MAC_LENGTH];
            System.arraycopy(MAGIC, 0, result, 0, MAGIC.length);
            System.arraycopy(iv, 0, result, MAGIC.length, IV_LENGTH);
            System.arraycopy(ciphertext, 0, result, ciphertextOffset, ciphertext.length);

            // In the example the tag covers the first 37 bytes, so a change to the prefix, IV or
            // ciphertext is detected.
            mac = computeMac(result, ciphertextOffset + ciphertext.length);
            System.arraycopy(mac, 0, result, ciphertextOffset + ciphertext.length, MAC_LENGTH);
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt with the configured key", e);
        } finally {
            // These are working copies, so clearing them leaves the returned result intact.
            SecurityUtil.clear(iv);
            if (ciphertext != null) {
                SecurityUtil.clear(ciphertext);
            }
            if (mac != null) {
                SecurityUtil.clear(mac);
            }
        }
    }

    @Override
    public byte[] decrypt(byte[] bytes) {
        // 5 + 16 + 16 + 32 = 69. PKCS5 padding always yields at least one full block, and this
        // check also keeps startsWithMagic within bounds.
        int minLength = MAGIC.length + IV_LENGTH + IV_LENGTH + MAC_LENGTH;
        if (bytes == null || bytes.length < minLength || !startsWithMagic(bytes)) {
            throw new IllegalArgumentException(
                    "Encrypted bytes are not in the configured-encryptor format");
        }
        int macOffset = bytes.length - MAC_LENGTH;
        // The tag is checked before decryption, so tampered input is rejected before the cipher
        // sees it.
        byte[] expectedMac = computeMac(bytes, macOffset);
        byte[] actualMac = Arrays.copyOfRange(bytes, macOffset, bytes.length);
        // MessageDigest.isEqual does not stop at the first differing byte.
        boolean valid = MessageDigest.isEqual(expectedMac, actualMac);
        SecurityUtil.clear(expectedMac);
        SecurityUtil.clear(actualMac);
        if (!valid) {
            throw new IllegalArgumentException("Encrypted bytes failed the integrity check");
        }

        byte[] iv = Arrays.copyOfRange(bytes, MAGIC.length, MAGIC.length + IV_LENGTH);
        // A ciphertext whose length is not a multiple of 16, or that has bad padding, makes
        // doFinal throw, and this is reported below as IllegalArgumentException.
        byte[] ciphertext = Arrays.copyOfRange(bytes, MAGIC.length + IV_LENGTH, macOffset);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
            return cipher.doFinal(ciphertext);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(
                    "Cannot decrypt configured-encrypted bytes", e);
        } finally {
            SecurityUtil.clear(iv);
            SecurityUtil.clear(ciphertext);
        }
    }

    /**
     * Covers only the first length bytes, so encrypt can pass its partly filled buffer and decrypt
     * can leave out the trailing tag.
     */
    private byte[] computeMac(byte[] data, int length) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(macKey);
            mac.update(data, 0, length);
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 is not available", e);
        }
    }

    // Derives a subkey as HMAC-SHA256(masterKey, label || 0x01), truncated to length.
    private static byte[] deriveKey(byte[] masterKey, byte[] label, int length) {
        byte[] derived = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(masterKey, "HmacSHA256"));
            mac.update(label);
            mac.update((byte) 1);
            derived = mac.doFinal();
            // HMAC-SHA256 yields 32 bytes, so a length of 32 returns the whole digest.
            return Arrays.copyOf(derived, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 is not available", e);
        } finally {
            if (derived != null) {
                SecurityUtil.clear(derived);
            }
        }
    }

    /**
     * The caller must guarantee at least MAGIC.length bytes; decrypt's minimum-length check does
     * this.
     */
    private static boolean startsWithMagic(byte[] bytes) {
        for (int i = 0; i < MAGIC.length; i++) {
            if (bytes[i] != MAGIC[i]) {
                return false;
            }
        }
        return true;
    }
}
