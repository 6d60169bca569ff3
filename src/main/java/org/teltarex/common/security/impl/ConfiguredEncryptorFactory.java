package org.teltarex.common.security.impl;

import org.teltarex.common.security.Encryptor;

/**
 * Creates the {@link Encryptor} for a configured master key.
 */
public final class ConfiguredEncryptorFactory {

    private ConfiguredEncryptorFactory() {
    }

    /**
     * Throws IllegalArgumentException when masterKey is null or not
     * {@link ConfiguredEncryptorImpl#MASTER_KEY_LENGTH} bytes long.
     */
    public static Encryptor newEncryptor(byte[] masterKey) {
        if (masterKey == null || masterKey.length != ConfiguredEncryptorImpl.MASTER_KEY_LENGTH) {
            throw new IllegalArgumentException("The master key must be "
                    + ConfiguredEncryptorImpl.MASTER_KEY_LENGTH + " bytes long");
        }
        return new ConfiguredEncryptorImpl(masterKey);
    }
}
