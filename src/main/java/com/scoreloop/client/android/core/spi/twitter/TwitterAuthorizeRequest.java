package com.scoreloop.client.android.core.spi.twitter;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;

import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.settings.Settings;
import com.scoreloop.client.android.core.spi.AuthViewController;
import com.scoreloop.client.android.core.ui.WebViewDialog;

/**
 * Shows Twitter's authorize page for a request token in a web view dialog. Twitter sends the
 * browser on to CALLBACK_URL, which the dialog catches: with a verifier for the request token the
 * observer hears onSubmit (TwitterTokenRequest then gets the access token), when the user denied
 * onCancel, otherwise onInvalidCredentials. Closing the dialog is a cancel, a page that does not
 * load a failure.
 */
public class TwitterAuthorizeRequest extends AuthViewController {

	static final String	CALLBACK_URL	= "oauth-callback://twitter";

	private String		requestToken;

	public TwitterAuthorizeRequest(final Session session, final Observer observer) {
		super(session, observer);
	}

	public void setRequestToken(final String requestToken) {
		this.requestToken = requestToken;
	}

	public void show(final Activity activity) {
		final WebViewDialog dialog = new WebViewDialog(activity, 0) {
			@Override
			protected boolean handleUrl(final String url) {
				// Only the callback URL is handled here; every other URL returns false.
				if (!url.startsWith(CALLBACK_URL)) {
					return false;
				}
				// dismiss() does not fire the OnCancelListener, so the observer hears exactly one
				// of the calls below.
				dismiss();
				final Uri uri = Uri.parse(url);
				final String verifier = uri.getQueryParameter("oauth_verifier");
				// A denial counts as a cancel even if the redirect also carries a token.
				if (uri.getQueryParameter("denied") != null) {
					getObserver().onCancel();
				} else if (requestToken.equals(uri.getQueryParameter("oauth_token")) && verifier != null) {
					// TwitterTokenRequest.requestAccessToken takes the verifier out of this map
					// under the same token.
					TwitterTokenRequest.verifiers.put(requestToken, verifier);
					getObserver().onSubmit();
				} else {
					getObserver().onInvalidCredentials();
				}
				return true;
			}

			@Override
			public void onLoadError() {
				dismiss();
				getObserver().onFailure(new IOException("Twitter's authorize page did not load"));
			}
		};
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(final DialogInterface dialogInterface) {
				getObserver().onCancel();
			}
		});
		dialog.show();
		dialog.loadUrlWithParams(URI.create(Settings.Twitter.url).resolve("/oauth/authorize").toString(), Collections.singletonMap("oauth_token", requestToken));
	}
}
