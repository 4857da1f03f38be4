/*
 * Receives a terms check result: true accepted, false rejected, null otherwise.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.PublishedFor__3_0_0;

public interface TermsOfServiceControllerObserver {

	@PublishedFor__3_0_0
	public void termsOfServiceControllerDidFinish(TermsOfServiceController controller, Boolean accepted);

}
