/*
 * Runs a three-step token exchange: fetch a request token, show an authorization view for it, then
 * trade it for an access token. Both TwitterTokenRequest objects report to onRequestSucceeded,
 * which tells them apart by reference. The authorization view reports through the Observer
 * callbacks, and its onSubmit starts the access-token step. The resulting key, secret and screen
 * name become the provider credentials before a submit update.
 */
package com.scoreloop.client.android.core.spi.twitter;

import com.scoreloop.client.android.core.controller.SocialProviderController;
import com.scoreloop.client.android.core.controller.SocialProviderControllerObserver;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.spi.AuthRequest;
import com.scoreloop.client.android.core.spi.AuthRequestDelegate;
import com.scoreloop.client.android.core.spi.AuthViewController;

public class TwitterSocialProviderController extends SocialProviderController implements AuthRequestDelegate,
	AuthViewController.Observer {
	
	private TwitterTokenRequest		tokenRequest;
	private TwitterAuthorizeRequest	authorizeRequest;
	private TwitterTokenRequest		accessTokenRequest;

	public TwitterSocialProviderController(Session session, SocialProviderControllerObserver controllerObserver) {
		super(session, controllerObserver);
	}

	@Override
	protected void authenticate() {
		// request token
		tokenRequest = new TwitterTokenRequest(this);
		
		// The field is assigned before the request starts. That way the delegate callback can
		// recognise it even if the request reports back before returning.
		tokenRequest.requestToken();
	}
	
	@Override
	public void onRequestSucceeded(AuthRequest request) {
		// Reference comparison, not equals: each step is identified by the exact request object
		// stored in its field.
		if (request == tokenRequest) {
			// authorize access
			authorizeRequest = new TwitterAuthorizeRequest(getSession(), this);
			
			authorizeRequest.setRequestToken(tokenRequest.getTokenKey());
			authorizeRequest.show(getActivity());
			
		} else if (request == accessTokenRequest) {
			// access token
			final String tokenKey 		= accessTokenRequest.getTokenKey();
			final String tokenSecret 	= accessTokenRequest.getTokenSecret();
			final String screenName 	= accessTokenRequest.getScreenName();
			
			getSocialProvider().setCredentials(getUser(), tokenKey, tokenSecret, screenName);
			
			update(UpdateMode.SUBMIT);
			
		} else {
			throw new IllegalStateException("unexpected request");
		}
	}

	@Override
	public void onRequestFailed(AuthRequest request, Throwable throwable) {
		getObserver().socialProviderControllerDidFail(this, throwable);
	}
	
	@Override
	public void onInvalidCredentials() {
		getObserver().socialProviderControllerDidEnterInvalidCredentials(this);
	}

	@Override
	public void onFailure(Throwable throwable) {
		getObserver().socialProviderControllerDidFail(this, throwable);
	}

	@Override
	public void onSubmit() {
		accessTokenRequest = new TwitterTokenRequest(this);
		// Uses the request token from the first step, so this works only after that step has
		// succeeded. The field is set before the call for the same identity check in
		// onRequestSucceeded.
		accessTokenRequest.requestAccessToken(tokenRequest.getTokenKey(), tokenRequest.getTokenSecret());
	}

	@Override
	public void onCancel() {
		getObserver().socialProviderControllerDidCancel(this);
	}
}
