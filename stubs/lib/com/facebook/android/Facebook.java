/*
 * Stand-in for the Facebook Android SDK's Facebook class (com.facebook.android), which is not on
 * these machines: a sign-in stand-in with only the members the library calls. A test's own call
 * to answerNextAuthorize decides what the next sign-in gives.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

public class Facebook {

	/** The activity code that makes authorize sign in through its own dialog. */
	public static final int	FORCE_DIALOG_AUTH	= -1;

	/** Hears how the sign-in dialog ended. */
	public interface DialogListener {
		void onComplete(Bundle values);

		void onCancel();

		void onFacebookError(FacebookError error);

		void onError(DialogError error);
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
		// This answers at once; the real SDK opens a dialog and calls back later.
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
