/*
 * Signs the user in through the Facebook SDK's authorize dialog and stores the resulting access
 * token as the provider credentials. authenticate first clears every WebView cookie. It then opens
 * the dialog with a fixed permission list and forced dialog authentication. The anonymous listener
 * reports cancel, dialog errors and SDK errors to the controller observer. On completion it saves
 * the token and starts a submit update.
 */
package com.scoreloop.client.android.core.spi.oauthfacebook;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.android.Facebook;
import com.facebook.android.DialogError;
import com.facebook.android.FacebookError;
import com.scoreloop.client.android.core.controller.SocialProviderController;
import com.scoreloop.client.android.core.controller.SocialProviderControllerObserver;
import com.scoreloop.client.android.core.model.Session;

public final class OAuthFacebookSocialProviderController extends SocialProviderController {

	/**
	 * Permissions passed to every authorize call.
	 */
	private static final String[] permissions = new String[] { 
		"publish_stream", "read_stream", "offline_access"
	};
	
	public OAuthFacebookSocialProviderController(Session session, SocialProviderControllerObserver controllerObserver) {
		super(session, controllerObserver);
	}

	@Override
	protected void authenticate() {
		// forget any existing sessions/cookies
		CookieSyncManager.createInstance(getActivity());
		CookieManager.getInstance().removeAllCookie();
		
		final Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		
		facebook.authorize(getActivity(), permissions, Facebook.FORCE_DIALOG_AUTH, new Facebook.DialogListener() {

			@Override
			public void onCancel() {
				getObserver().socialProviderControllerDidCancel(OAuthFacebookSocialProviderController.this);
			}

			@Override
			public void onComplete(Bundle bundle) {
				// The token is read from the Facebook object, not from the bundle. Completion
				// without a token is reported as a failure rather than submitted.
				String token = facebook.getAccessToken();
				if (null != token) {
		            // Only the token is stored; the secret and screen name are passed as null.
		            getFacebookProvider().setCredentials(getUser(), token, null, null);
					update(UpdateMode.SUBMIT);
				} else {
					getObserver().socialProviderControllerDidFail(OAuthFacebookSocialProviderController.this, new IllegalStateException("completed w/o token"));
				}
			}

			@Override
			public void onError(DialogError error) {
				getObserver().socialProviderControllerDidFail(OAuthFacebookSocialProviderController.this, error);
			}

			@Override
			public void onFacebookError(FacebookError error) {
				getObserver().socialProviderControllerDidFail(OAuthFacebookSocialProviderController.this, error);
			}
		});
	}
		
	private OAuthFacebookSocialProvider getFacebookProvider() {
        // Throws ClassCastException if the provider attached to this controller is not an
        // OAuthFacebookSocialProvider.
        return (OAuthFacebookSocialProvider)getSocialProvider();
	}
}
