/*
 * Signs in by showing a MySpaceAuthRequest and reacting to its view callbacks. authenticate
 * creates and shows the request, passing itself as the callback target. onSubmit then copies the
 * request's token key, token secret and screen name into the provider credentials for the session
 * user, and starts a submit update. Cancel, failure and invalid credentials are passed straight on
 * to the controller observer.
 */
package com.scoreloop.client.android.core.spi.myspace;

import com.scoreloop.client.android.core.PublishedFor__1_0_0;
import com.scoreloop.client.android.core.controller.SocialProviderController;
import com.scoreloop.client.android.core.controller.SocialProviderControllerObserver;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.spi.AuthViewController;

public class MySpaceSocialProviderController extends SocialProviderController implements AuthViewController.Observer {

	/**
	 * Set by authenticate and read by onSubmit, so it stays null until authenticate has run, and a
	 * submit callback before then cannot read the tokens.
	 */
	private MySpaceAuthRequest authRequest = null;

	@PublishedFor__1_0_0
	public MySpaceSocialProviderController(Session session, SocialProviderControllerObserver controllerObserver) {
		super(session, controllerObserver);
	}

	@Override
	protected void authenticate() {
		authRequest = new MySpaceAuthRequest(getSession(), this);
		authRequest.show(getActivity());
	}

	@Override
	public void onCancel() {
		getObserver().socialProviderControllerDidCancel(this);
	}

	@Override
	public void onSubmit() {
		getSocialProvider().setCredentials(getSession().getUser(), authRequest.getTokenKey(), authRequest.getTokenSecret(), authRequest.getScreenName());

		update(UpdateMode.SUBMIT);
	}

	@Override
	public void onFailure(Throwable throwable) {
		getObserver().socialProviderControllerDidFail(this, throwable);
	}

	@Override
	public void onInvalidCredentials() {
		getObserver().socialProviderControllerDidEnterInvalidCredentials(this);
	}
}
