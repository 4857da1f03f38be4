/*
 * Stand-in for the Fortumo Android SDK's payment activity (com.fortumo.android), which is not on
 * these machines: a billing stand-in. It reads the service, secret and product from its intent and
 * finishes with the user's answer: cancelled, unless a test's own call to answerNext gives the
 * billing status the SMS payment reaches (0 not charged, 1 pending, 2 billed, 3 failed).
 */
package com.fortumo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FortumoActivity extends Activity {

	private static Integer	nextStatus;
	private static long		nextMessageId	= 1;

	/** The billing status the next payment reaches. */
	public static void answerNext(final int billingStatus) {
		nextStatus = billingStatus;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final Integer status = nextStatus;
		nextStatus = null;
		// This finishes at once, whereas Fortumo's activity asks the user and sends an SMS.
		if (status == null || intent.getStringExtra("com.fortumo.android.extra.SERVICE_ID") == null
				|| intent.getStringExtra("com.fortumo.android.extra.APP_SECRET") == null) {
			setResult(RESULT_CANCELED);
		} else {
			final Intent data = new Intent();
			data.putExtra("com.fortumo.android.result.BILLINGSTATUS", status.intValue());
			data.putExtra("com.fortumo.android.result.MESSAGEID", nextMessageId++);
			setResult(RESULT_OK, data);
		}
		finish();
	}
}
