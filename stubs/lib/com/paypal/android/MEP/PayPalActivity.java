/*
 * Stand-in for the PayPal Mobile Payments Library's checkout activity (com.paypal.android.MEP),
 * which is not on these machines: a billing stand-in. It takes the payment that PayPal.checkout put
 * in its intent and finishes with the user's answer: cancelled, unless a test's own call to
 * answerNext sets another result (RESULT_OK: paid; 2: PayPal refused the payment).
 */
package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayPalActivity extends Activity {

	static final String	EXTRA_PAYMENT	= "com.paypal.android.MEP.PAYMENT";
	static final String	EXTRA_APP_ID	= "com.paypal.android.MEP.APP_ID";

	private static int	nextResult		= RESULT_CANCELED;

	/** The result the next checkout finishes with. */
	public static void answerNext(final int resultCode) {
		nextResult = resultCode;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final PayPalPayment payment = (PayPalPayment) getIntent().getSerializableExtra(EXTRA_PAYMENT);
		// This finishes at once, whereas PayPal's activity first has the user sign in and pay.
		final int result = nextResult;
		nextResult = RESULT_CANCELED;
		final Intent data = new Intent();
		if (result == RESULT_OK) {
			data.putExtra("com.paypal.android.PAY_KEY", "AP-" + payment.customID);
			data.putExtra("com.paypal.android.PAYMENT_STATUS", "COMPLETED");
		} else if (result == 2) {
			data.putExtra("com.paypal.android.PAYMENT_STATUS", "FAILURE");
			data.putExtra("com.paypal.android.ERROR_ID", "10001");
			data.putExtra("com.paypal.android.ERROR_MESSAGE", "payment of " + payment.subtotal + " " + payment.currencyType + " to "
					+ payment.merchantName + " refused");
		}
		setResult(result, data);
		finish();
	}
}
