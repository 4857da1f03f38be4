/*
 * Points the standard framework at the web payment controller, needs no library class, and uses
 * the same standard pending-payment processor module key as the PayPal provider.
 */
package com.scoreloop.client.android.core.paymentprovider.web;

import com.scoreloop.client.android.core.paymentprovider.StandardPaymentProvider;

public class WebPaymentProvider extends StandardPaymentProvider
{
	@Override
	public final String getControllerClassName()
	{
		return "com.scoreloop.client.android.core.paymentprovider.web.WebPaymentProviderController";
	}
	
    /**
     * WebPaymentProvider does not require any payment library class
     */
	@Override
	protected final String getRequiredClassName() {
	    return null;
	}

	@Override
	public final String getProviderKey()
	{
	    return "com.scoreloop.client.android.core.paymentprovider.StandardPendingPaymentProcessorModule";
	}
}
