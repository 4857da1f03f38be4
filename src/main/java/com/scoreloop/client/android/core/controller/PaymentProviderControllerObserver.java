package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.PublishedFor__3_0_0;

/**
 * Callbacks for the outcome of a PaymentProviderController checkout.
 */
public interface PaymentProviderControllerObserver {

	/**
	 * Invoked if the payment was cancelled.
	 */
	@PublishedFor__3_0_0
	void paymentControllerDidCancel(PaymentProviderController paymentController);

	/**
	 * Invoked if payment controller did fail.
	 */
	@PublishedFor__3_0_0
	void paymentControllerDidFail(PaymentProviderController paymentController, Exception exception);

	/**
	 * Invoked upon successful payment processing. The resulting {@link com.scoreloop.client.android.core.model.Payment} object can be retrieved
	 * from the passed {@link PaymentProviderController}.
	 */
	@PublishedFor__3_0_0
	void paymentControllerDidSucceed(PaymentProviderController paymentController);

	/**
	 * Invoked when the payment instance will remain in a pending state.
	 */
	@PublishedFor__3_0_0
	void paymentControllerDidFinishWithPendingPayment(PaymentProviderController paymentController);
}
