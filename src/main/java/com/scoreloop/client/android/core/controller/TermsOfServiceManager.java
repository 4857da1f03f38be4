/*
 * Session component contract for checking that terms are current, waiting for acceptance through a
 * continuation, and reaching the terms store.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Continuation;
import com.scoreloop.client.android.core.model.TermsOfServiceStore;

public interface TermsOfServiceManager {

	public boolean isUpToDate();

	public void awaitTermsAccepted(Continuation<Boolean> completion);

	public TermsOfServiceStore getStore();

}
