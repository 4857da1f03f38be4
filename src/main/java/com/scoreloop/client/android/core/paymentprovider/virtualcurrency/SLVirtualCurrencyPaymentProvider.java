/*
 * Points the standard payment framework at the virtual-currency controller, with no library class
 * to look for and no pending-payment processor to attach.
 */
package com.scoreloop.client.android.core.paymentprovider.virtualcurrency;

import com.scoreloop.client.android.core.paymentprovider.StandardPaymentProvider;

public class SLVirtualCurrencyPaymentProvider extends StandardPaymentProvider
{
	@Override
	public final String getControllerClassName()
	{
		return "com.scoreloop.client.android.core.paymentprovider.virtualcurrency.SLVirtualCurrencyPaymentProviderController";
	}

    /**
     * SLVirtualCurrencyPaymentProvider does not require any payment library class
     */
	@Override
	protected final String getRequiredClassName() {
	    return null;
	}

    /**
     * SLVirtualCurrencyPaymentProvider does not provide any PendingPaymentProcessor
     */
	@Override
	public final String getProviderKey()
	{
	    return null;
	}
}
