package com.scoreloop.client.android.core.spi;

public interface AuthRequestDelegate {
	void onRequestSucceeded(AuthRequest com);

	void onRequestFailed(AuthRequest com, Throwable t);
}
