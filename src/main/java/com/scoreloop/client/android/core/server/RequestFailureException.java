/*
 * Checked exception for a failed request, optionally with a message and the underlying cause; like
 * ConnectionException, it extends ServerException.
 */
package com.scoreloop.client.android.core.server;

final class RequestFailureException extends ServerException {
    private static final long serialVersionUID = 8700753495479391505L;

    public RequestFailureException() {
        super();
    }

    public RequestFailureException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RequestFailureException(Throwable throwable) {
        super(throwable);
    }
}
