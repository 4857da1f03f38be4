package com.scoreloop.client.android.core.util;

import java.io.IOException;

/**
 * Base64 in the standard alphabet, with padding and without line breaks.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(final byte[] data) {
        // NO_WRAP keeps the output on one line, so it fits in a single header value.
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Characters outside the alphabet are skipped (as android.util.Base64 does).
     *
     * @throws IOException if the text is not valid Base64, e.g. its padding is wrong
     */
    public static byte[] decode(final String text) throws IOException {
        try {
            return android.util.Base64.decode(text, android.util.Base64.NO_WRAP);

        } catch (IllegalArgumentException iae) {
            // android.util.Base64 reports bad input as an unchecked IllegalArgumentException;
            // callers get a checked IOException instead.
            throw new IOException("invalid base64 text", iae);
        }
    }
}
