package org.teltarex.common.security;

/**
 * Encrypts byte arrays and decrypts what it has encrypted.
 */
public interface Encryptor {

    /**
     * Returns the encrypted form of bytes.
     */
    byte[] encrypt(byte[] bytes);

    /**
     * Returns the plaintext of bytes that encrypt produced; throws IllegalArgumentException on
     * input it cannot accept.
     */
    byte[] decrypt(byte[] bytes);
}
