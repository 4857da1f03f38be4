package com.scoreloop.client.android.core.socialprovider;

/**
 * Interface definition for callbacks to be invoked during an authentication
 * request.
 */
public interface AuthRequestDelegate {

    /**
     * Called when authentication successfully finishes.
     * 
     * @param authRequest
     */
    void onAuthFinished(AuthRequest authRequest);

    /**
     * Called when authentication fails.
     * 
     * @param error
     *            A description of the error.
     */
    void onAuthFailed(Throwable error);
}
