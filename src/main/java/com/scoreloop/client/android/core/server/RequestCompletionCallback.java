/*
 * Receives a Request once it finishes, so it can read the response or exception.
 */
package com.scoreloop.client.android.core.server;

public interface RequestCompletionCallback {
    public void onRequestCompleted(Request request);
}
