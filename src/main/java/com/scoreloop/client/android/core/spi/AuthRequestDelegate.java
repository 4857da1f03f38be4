/*
 * Callback through which an AuthRequest reports success or failure to its owner.
 */
package com.scoreloop.client.android.core.spi;

public interface AuthRequestDelegate {
	void onRequestSucceeded(AuthRequest request);

	void onRequestFailed(AuthRequest request, Throwable t);
}
