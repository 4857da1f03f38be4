/*
 * Exception with the fixed message "Network error" that wraps the underlying cause.
 */
package com.scoreloop.client.android.core.controller;

public class NetworkException extends Exception {

    private static final long serialVersionUID = 1L;

    public NetworkException(final Throwable throwable) {
        super("Network error", throwable);
    }
}
