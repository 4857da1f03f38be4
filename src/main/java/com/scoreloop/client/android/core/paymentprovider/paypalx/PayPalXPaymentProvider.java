/*
 * Describes the PayPal provider to the standard payment framework. It names the PayPal library
 * class and the controller class to load, and says the controller supports a prepare step. It also
 * adds a check for the PayPal activity on top of the inherited availability check.
 */
package com.scoreloop.client.android.core.paymentprovider.paypalx;

import android.content.Context;

import com.scoreloop.client.android.core.paymentprovider.StandardPaymentProvider;

public class PayPalXPaymentProvider extends StandardPaymentProvider
{
	@Override
	protected final boolean isRequiredClassAvailable(Context context)
	{
		if (!super.isRequiredClassAvailable(context))
		{
			return false;
		}
		// This line is reached only after the inherited check passes, and the method then returns
		// true unless checkActivity throws.
		checkActivity(context, "com.paypal.android.MEP.PayPalActivity");
		return true;
	}

	@Override
	protected final String getRequiredClassName()
	{
		return "com.paypal.android.MEP.PayPal";
	}

	@Override
	public boolean controllerSupportsPrepare()
	{
		return true;
	}

	@Override
	public final String getControllerClassName()
	{
		return "com.scoreloop.client.android.core.paymentprovider.paypalx.PayPalXPaymentProviderController";
	}

	@Override
	public final String getProviderKey()
	{
		return "com.scoreloop.client.android.core.paymentprovider.StandardPendingPaymentProcessorModule";
	}

}
