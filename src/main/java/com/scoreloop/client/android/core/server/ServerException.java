/*
 * Base checked exception for server-layer errors; the connection and request failure exceptions in
 * this package extend it.
 */
package com.scoreloop.client.android.core.server;

class ServerException extends Exception {
    private static final long serialVersionUID = -2669708330654835714L;

    public ServerException() {
        super();
    }

    public ServerException(final String s, final Throwable throwable) {
        super(s, throwable);
    }

    public ServerException(final Throwable throwable) {
        super(throwable);
    }
}
