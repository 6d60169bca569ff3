/*
 * Checks the factory-made Encryptor from outside its package: round trips, a fixed output length
 * and leading bytes, differing output for equal input, refusal of a wrong key length, and refusal
 * of truncated, altered or foreign ciphertext.
 */
package org.teltarex.common.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.teltarex.common.security.impl.ConfiguredEncryptorFactory;

/**
 * Goes through {@link ConfiguredEncryptorFactory} as a caller in another package does.
 */
class ConfiguredEncryptorTest {

    private static final byte[] PREFIX = new byte[] { 0x43, 0x49, 0x44, 0x45, 0x01 };

    /**
     * JUnit builds a fresh instance per test, so each test gets its own encryptor for the all-ones
     * key.
     */
    private final Encryptor encryptor = ConfiguredEncryptorFactory.newEncryptor(key(1));

    /**
     * Thirty-two bytes must match the length the factory accepts, or field setup throws.
     */
    private static byte[] key(int fill) {
        byte[] key = new byte[32];
        Arrays.fill(key, (byte) fill);
        return key;
    }

    @Test
    void roundTrip() {
        byte[] text = "a secret".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(text, encryptor.decrypt(encryptor.encrypt(text)));
        assertArrayEquals(new byte[0], encryptor.decrypt(encryptor.encrypt(new byte[0])));

        byte[] encrypted = encryptor.encrypt(new byte[10]);
        assertEquals(69, encrypted.length);
        assertArrayEquals(PREFIX, Arrays.copyOf(encrypted, PREFIX.length));
        // Two encryptions of the same input must differ.
        assertFalse(Arrays.equals(encrypted, encryptor.encrypt(new byte[10])));
    }

    @Test
    void factoryRefusesWrongKeyLength() {
        assertThrows(IllegalArgumentException.class,
                () -> ConfiguredEncryptorFactory.newEncryptor(new byte[16]));
    }

    @Test
    void decryptRefusesBadInput() {
        // Two blocks: a flip in the first leaves the padding valid, so only the tag refuses it.
        byte[] encrypted = encryptor.encrypt(new byte[20]);
        byte[] wrongPrefix = encrypted.clone();
        wrongPrefix[0]++;
        byte[] flipped = encrypted.clone();
        // Index 5 + 16 = 21 lies past the prefix.
        flipped[PREFIX.length + 16] ^= 1;
        Encryptor other = ConfiguredEncryptorFactory.newEncryptor(key(2));
        // The second encryptor uses a different key, so its output must also be refused.
        for (byte[] bad : new byte[][] { Arrays.copyOf(encrypted, 68), wrongPrefix, flipped,
                other.encrypt(new byte[10]) }) {
            assertThrows(IllegalArgumentException.class, () -> encryptor.decrypt(bad));
        }
    }
}
