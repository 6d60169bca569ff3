package org.teltarex.common.security;

import java.util.Arrays;

/**
 * Helpers for handling secret material.
 */
public final class SecurityUtil {

    private SecurityUtil() {
    }

    /**
     * Sets every byte of bytes to 0, so a secret does not linger in memory.
     */
    public static void clear(byte[] bytes) {
        Arrays.fill(bytes, (byte) 0);
    }
}
