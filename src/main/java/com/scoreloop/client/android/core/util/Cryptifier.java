/*
 * Wraps a single CryptoUtil made from a password and aad, and offers two pairs of calls: one whose
 * encrypted side is Base64 text and one whose encrypted side is raw bytes. Each call goes straight
 * to CryptoUtil under this object's lock.
 */
package com.scoreloop.client.android.core.util;

/**
 * Encrypts and decrypts strings through {@link CryptoUtil}, turning its failures into the checked
 * {@link CryptifierException}. The methods are synchronized because CryptoUtil keeps one Cipher.
 */
public class Cryptifier {

    /**
     * Built once in the constructor and shared by all four methods, each of which holds this
     * object's lock while using it.
     */
    private final CryptoUtil cryptoUtil;

    public Cryptifier(final String password, final String aad) {
        this.cryptoUtil = new CryptoUtil(password, aad);
    }

    public synchronized String encryptToBase64(final String data) throws CryptifierException {
        try {
            return cryptoUtil.encryptToBase64(data);

        } catch (IllegalStateException ise) {
            // Only IllegalStateException becomes CryptifierException, with the original as its
            // cause; any other runtime exception from CryptoUtil passes through unchanged.
            throw new CryptifierException(ise);
        }
    }

    public synchronized String decryptFromBase64(final String encrypted) throws CryptifierException {
        try {
            return cryptoUtil.decryptFromBase64(encrypted);

        } catch (IllegalStateException ise) {
            throw new CryptifierException(ise);
        }
    }

    public synchronized byte[] encryptToBytes(final String data) throws CryptifierException {
        try {
            return cryptoUtil.encrypt(data);

        } catch (IllegalStateException ise) {
            throw new CryptifierException(ise);
        }
    }

    public synchronized String decryptToString(final byte[] encrypted) throws CryptifierException {
        try {
            return cryptoUtil.decrypt(encrypted);

        } catch (IllegalStateException ise) {
            throw new CryptifierException(ise);
        }
    }
}
