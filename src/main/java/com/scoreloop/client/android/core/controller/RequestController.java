package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.PublishedFor__1_0_0;
import com.scoreloop.client.android.core.model.Continuation;
import com.scoreloop.client.android.core.model.Game;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;
import com.scoreloop.client.android.core.server.Request;
import com.scoreloop.client.android.core.server.RequestCompletionCallback;
import com.scoreloop.client.android.core.server.Response;

/**
 * Base of the controllers that talk to the game server. A request first waits for the terms of
 * service when the session enforces them, then for the sign-in when the session is not yet
 * authenticated, and then goes to the server. The reply comes back on the main thread to
 * {@link #handleResponse(Request, Response)}, and the observer hears the outcome.
 */
public abstract class RequestController {

	private final RequestControllerObserver	observer;
	/**
	 * The latest request given to sendRequest or addRequest; prepareRequest cancels it.
	 */
	private Request							request;
	private final Session					session;

	private final RequestCompletionCallback	callback	= new RequestCompletionCallback() {
		public void onRequestCompleted(final Request request) {
			// COMPLETED means a reply arrived, even one with an error status; handleResponse
			// decides.
			switch (request.getState()) {
			case COMPLETED:
				try {
					// False means the controller sent a follow-up request, so the observer is not
					// told yet.
					if (handleResponse(request, request.getResponse())) {
						observer.requestControllerDidReceiveResponse(RequestController.this);
					}
				} catch (final Exception e) {
					// This also catches what the observer's success callback throws, and that is
					// then reported as a failure.
					observer.requestControllerDidFail(RequestController.this, e);
				}
				break;
			case CANCELLED:
				observer.requestControllerDidFail(RequestController.this, new RequestCancelledException());
				break;
			// Any other state is reported as a NetworkException that wraps the request's
			// exception.
			default:
				observer.requestControllerDidFail(RequestController.this, new NetworkException(request.getException()));
				break;
			}
		}
	};

	RequestController(final Session session, final RequestControllerObserver observer) {
		// Every outcome is reported to the observer, so it is required.
		if (observer == null) {
			throw new IllegalArgumentException("observer must not be null");
		}
		// A null session falls back to the current session.
		this.session = session == null ? Session.getCurrentSession() : session;
		this.observer = observer;
	}

	@PublishedFor__1_0_0
	public Game getGame() {
		return session.getGame();
	}

	final RequestCompletionCallback getRequestCompletionCallback() {
		return callback;
	}

	@PublishedFor__1_0_0
	public Session getSession() {
		return session;
	}

	@PublishedFor__1_0_0
	public User getUser() {
		return session.getUser();
	}

	/**
	 * Handles the server's reply; returns false when the controller is not finished yet (it has
	 * sent another request), throws when the request failed.
	 */
	abstract boolean handleResponse(Request request, Response response) throws Exception;

	/**
	 * Cancels the request still running, if any, before a new one is built.
	 */
	final void prepareRequest() {
		if (request != null) {
			session.getServer().cancelRequest(request);
			request = null;
		}
	}

	final void sendRequest(final Request request) {
		// Stored at once, so a later prepareRequest sees it even while terms or sign-in are still
		// pending.
		this.request = request;
		final TermsOfServiceManager manager = (TermsOfServiceManager) session.getComponent(1);
		// Without the component, terms are not awaited even when the session enforces them.
		if (session.isTermsOfServiceEnforced() && manager != null) {
			manager.awaitTermsAccepted(new Continuation<Boolean>() {
				public void withValue(final Boolean accepted, final Exception error) {
					// Only an error stops the request; the accepted value is not checked.
					if (error != null) {
						observer.requestControllerDidFail(RequestController.this, error);
					} else {
						authenticateAndSend(request);
					}
				}
			});
		} else {
			authenticateAndSend(request);
		}
	}

	private void authenticateAndSend(final Request request) {
		if (session.isAuthenticated()) {
			addRequest(request);
			return;
		}
		// Each unauthenticated send starts its own sign-in. A sign-in failure is reported as this
		// controller's failure.
		new AuthenticationController(session, new RequestControllerObserver() {
			public void requestControllerDidFail(final RequestController controller, final Exception exception) {
				observer.requestControllerDidFail(RequestController.this, exception);
			}

			public void requestControllerDidReceiveResponse(final RequestController controller) {
				addRequest(request);
			}
		}).authenticate();
	}

	/**
	 * Hands the request to the server at once, without waiting for terms or sign-in.
	 */
	final void addRequest(final Request request) {
		// Only a request still IDLE is handed to the server; a request in any other state is
		// skipped without a callback.
		if (request.getState() == Request.State.IDLE) {
			this.request = request;
			session.getServer().addRequest(request);
		}
	}
}
