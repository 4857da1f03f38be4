package com.scoreloop.client.android.core.util;

/**
 * A failure to encrypt or decrypt in {@link Cryptifier}.
 */
public class CryptifierException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The cause is the IllegalStateException that CryptoUtil threw.
     */
    public CryptifierException(final Throwable cause) {
        super(cause);
    }
}
