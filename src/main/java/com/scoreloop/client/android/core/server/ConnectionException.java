/*
 * Checked exception for connection-level errors, created either empty or wrapping the underlying
 * cause.
 */
package com.scoreloop.client.android.core.server;

final class ConnectionException extends ServerException {
    private static final long serialVersionUID = -3439230897708955860L;

    public ConnectionException() {
        super();
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
