package com.scoreloop.client.android.core.controller;

import android.app.Activity;

import com.scoreloop.client.android.core.PublishedFor__1_0_0;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.SocialProvider;
import com.scoreloop.client.android.core.model.User;
import com.scoreloop.client.android.core.server.Request;
import com.scoreloop.client.android.core.server.RequestCompletionCallback;
import com.scoreloop.client.android.core.server.RequestMethod;
import com.scoreloop.client.android.core.server.Response;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects the session's user to a social network. A subclass signs in with its network in
 * {@link #authenticate()}, keeps the credentials on the user and calls update(SUBMIT), which sends
 * the user to the game server; the observer hears the outcome.
 */
public abstract class SocialProviderController {

	/**
	 * SUBMIT is the only mode, and update does not read it.
	 */
	public static enum UpdateMode {
		SUBMIT
	}

	static final class UserUpdateRequest extends Request {
		private final User	user;

		UserUpdateRequest(final RequestCompletionCallback callback, final User user) {
			super(callback);
			this.user = user;
		}

		@Override
		public final JSONObject getBody() {
			try {
				// The body is built from the user's fields when it is read, so changes made after
				// construction are sent.
				return new JSONObject().put(User.ENTITY_NAME, user.toJSON());
			} catch (final JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public final RequestMethod getMethod() {
			return RequestMethod.PUT;
		}

		@Override
		public final String getPath() {
			// read when sent, after the sign-in has given the user its identifier
			return String.format("/service/users/%s", user.getIdentifier());
		}
	}

	final class UserUpdateController extends RequestController {
		UserUpdateController(final Session session, final RequestControllerObserver observer) {
			super(session, observer);
		}

		void submit() {
			prepareRequest();
			// The session's own user object is passed, so the body and path reflect it as it is
			// when the request goes out.
			sendRequest(new UserUpdateRequest(getRequestCompletionCallback(), getUser()));
		}

		@Override
		final boolean handleResponse(final Request request, final Response response) throws Exception {
			// Only 200 counts as success; any other status, including 201, is a failure.
			if (response.getStatusCode() != HttpStatus.SC_OK) {
				throw RequestControllerException.fromResponse(response);
			}
			return true;
		}
	}

	/**
	 * The controller of the provider's controller class, or null when it cannot be made. A null
	 * session: the current one.
	 */
	@PublishedFor__1_0_0
	public static SocialProviderController getSocialProviderController(final Session session, final SocialProviderControllerObserver observer,
			final SocialProvider provider) {
		// This needs a public constructor taking (Session, SocialProviderControllerObserver). Any
		// failure gives null, including a null provider, a missing constructor, or a constructor
		// that throws.
		try {
			return (SocialProviderController) provider.getControllerClass().getConstructor(Session.class, SocialProviderControllerObserver.class)
					.newInstance(session, observer);
		} catch (final Exception e) {
			return null;
		}
	}

	private Activity								activity;
	private final SocialProviderControllerObserver	observer;
	private final UserUpdateController				updateController;

	protected SocialProviderController(final Session session, final SocialProviderControllerObserver observer) {
		this.observer = observer;
		// The result of the user update becomes the social observer's success or failure call.
		this.updateController = new UserUpdateController(session, new RequestControllerObserver() {
			public void requestControllerDidFail(final RequestController controller, final Exception exception) {
				SocialProviderController.this.observer.socialProviderControllerDidFail(SocialProviderController.this, exception);
			}

			public void requestControllerDidReceiveResponse(final RequestController controller) {
				SocialProviderController.this.observer.socialProviderControllerDidSucceed(SocialProviderController.this);
			}
		});
	}

	/**
	 * Signs in with the network; the activity hosts its dialogs.
	 */
	@PublishedFor__1_0_0
	public void connect(final Activity activity) {
		// Stored before authenticate so that the subclass can read getActivity while signing in.
		this.activity = activity;
		authenticate();
	}

	protected abstract void authenticate();

	protected Activity getActivity() {
		return activity;
	}

	protected SocialProviderControllerObserver getObserver() {
		return observer;
	}

	@PublishedFor__1_0_0
	public Session getSession() {
		// The session comes from RequestController, so a null session passed in resolves to the
		// current one.
		return updateController.getSession();
	}

	/**
	 * The supported provider whose controller class this is.
	 */
	@PublishedFor__1_0_0
	public SocialProvider getSocialProvider() {
		for (final SocialProvider provider : SocialProvider.getSupportedProviders()) {
			// The classes are compared exactly, so a subclass of a provider's controller class
			// finds no provider and gets null.
			if (provider.getControllerClass() == getClass()) {
				return provider;
			}
		}
		return null;
	}

	@PublishedFor__1_0_0
	public User getUser() {
		return getSession().getUser();
	}

	protected void update(final UpdateMode mode) {
		updateController.submit();
	}
}
