package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.PublishedFor__1_0_0;

/**
 * The observer interface every <em>RequestController</em> has to implement to get notified about the result of a request.
 */
public interface RequestControllerObserver {

	/**
	 * Notifies the receiver that a request failed.
	 * 
	 * @param aRequestController
	 *            the <em>RequestController</em> for which the request failed
	 * @param exception
	 *            the exception that caused the request to fail
	 */
	@PublishedFor__1_0_0
	public void requestControllerDidFail(RequestController aRequestController, Exception exception);

	/**
	 * Notifies the receiver that the request sent by the <em>RequestController</em> has received a response.
	 * 
	 * @param aRequestController
	 *            the <em>RequestController</em> for which the request received a response
	 */
	@PublishedFor__1_0_0
	public void requestControllerDidReceiveResponse(RequestController aRequestController);

}
