/*
 * Stand-in for the PayPal Mobile Payments Library's PayPal class (com.paypal.android.MEP), which is
 * not on these machines: a billing stand-in with only the members the library calls. It keeps the
 * one library instance and turns a payment into the intent of its checkout activity
 * (PayPalActivity), which answers unpaid unless a test's own call sets otherwise.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {

	private static PayPal	instance;

	private final String	appId;
	private String			language;
	private boolean			shippingEnabled;

	private PayPal(final String appId) {
		this.appId = appId;
	}

	/** The library instance once initWithAppID made it, else null. */
	public static PayPal getInstance() {
		return instance;
	}

	/** Sets the library up for the app (environment: 0 live, 1 sandbox, 2 none) and keeps the instance. */
	public static PayPal initWithAppID(final Context context, final String appId, final int environment) {
		instance = new PayPal(appId);
		return instance;
	}

	public void setLanguage(final String language) {
		this.language = language;
	}

	public void setShippingEnabled(final boolean shippingEnabled) {
		this.shippingEnabled = shippingEnabled;
	}

	/** The intent that starts the checkout of the payment for a result. */
	public Intent checkout(final PayPalPayment payment, final Context context) {
		final Intent intent = new Intent(context, PayPalActivity.class);
		intent.putExtra(PayPalActivity.EXTRA_PAYMENT, payment);
		intent.putExtra(PayPalActivity.EXTRA_APP_ID, appId);
		return intent;
	}
}
