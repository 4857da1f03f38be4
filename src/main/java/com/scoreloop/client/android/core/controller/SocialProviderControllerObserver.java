/*
 * Callback interface through which a SocialProviderController reports how an operation ended:
 * success, invalid credentials, failure with a Throwable, or cancellation.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.PublishedFor__1_0_0;

public interface SocialProviderControllerObserver {
	
	@PublishedFor__1_0_0
	void socialProviderControllerDidSucceed(SocialProviderController socialProviderController);

	/**
	 * Called for rejected credentials, reported apart from the general failure callback.
	 */
	@PublishedFor__1_0_0
	void socialProviderControllerDidEnterInvalidCredentials(SocialProviderController socialProviderController);

	@PublishedFor__1_0_0
	void socialProviderControllerDidFail(SocialProviderController socialProviderController, Throwable throwable);
	
	@PublishedFor__1_0_0
	void socialProviderControllerDidCancel(SocialProviderController socialProviderController);
}
