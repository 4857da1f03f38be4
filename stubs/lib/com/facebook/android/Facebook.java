/*
 * Stand-in for the Facebook Android SDK's Facebook class (com.facebook.android), which is not on
 * these machines: a sign-in stand-in with only the members the library calls. A test's own call
 * to answerNextAuthorize decides what the next sign-in gives.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

public class Facebook {

	/** Hears how the sign-in dialog ended; a(a) and a(c) are its two kinds of error. */
	public interface DialogListener {
		void onComplete(Bundle values);

		void onCancel();

		void a(a error);

		void a(c error);
	}

	private static Bundle	nextAnswer;

	/**
	 * The values the next sign-in dialog completes with (as "access_token"); null: the user
	 * cancels it, as when nothing was set.
	 */
	public static void answerNextAuthorize(final Bundle values) {
		nextAnswer = values;
	}

	private String	accessToken;

	public Facebook(final String appId) {
	}

	/**
	 * Signs the user in for the app with the permissions and tells the listener how it ended.
	 */
	public void authorize(final Activity activity, final String[] permissions, final int activityCode, final DialogListener listener) {
		final Bundle values = nextAnswer;
		nextAnswer = null;
		if (values == null) {
			listener.onCancel();
			return;
		}
		accessToken = values.getString("access_token");
		listener.onComplete(values);
	}

	public String getAccessToken() {
		return accessToken;
	}
}
