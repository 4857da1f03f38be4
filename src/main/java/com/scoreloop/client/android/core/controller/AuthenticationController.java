/*
 * Chains up to two POST requests through the shared completion callback. handleResponse tells the
 * device reply from the session reply by the request's path. After the device reply it sends the
 * session request and returns false, so the observer hears only the final outcome.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Device;
import com.scoreloop.client.android.core.model.Money;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;
import com.scoreloop.client.android.core.server.Request;
import com.scoreloop.client.android.core.server.RequestCompletionCallback;
import com.scoreloop.client.android.core.server.RequestMethod;
import com.scoreloop.client.android.core.server.Response;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the session's device and its user in with the game server. A device without an id is
 * first registered by its uuid and keeps the id the server gives it; then the session request
 * brings the user, the user's balance and the current terms of service.
 */
public class AuthenticationController extends RequestController {

	/**
	 * Also serves as the marker handleResponse uses to recognise the device-registration reply.
	 */
	private static final String	DEVICES_PATH	= "/service/devices";

	static final class AuthenticationRequest extends Request {
		private final JSONObject	body;

		/**
		 * The whole POST body is one JSON object holding the value under the given key.
		 */
		AuthenticationRequest(final RequestCompletionCallback callback, final String path, final String key, final JSONObject value) {
			super(callback);
			setPath(path);
			try {
				body = new JSONObject().put(key, value);
			} catch (final JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public final JSONObject getBody() {
			return body;
		}

		@Override
		public final RequestMethod getMethod() {
			return RequestMethod.POST;
		}
	}

	public AuthenticationController(final Session session, final RequestControllerObserver observer) {
		super(session, observer);
	}

	public void authenticate() {
		// Cancels any request this controller still has running before starting over.
		prepareRequest();
		final Device device = getSession().getDevice();
		try {
			if (device.hasIdentifierAndUuid()) {
				sendSessionRequest();
			} else {
				// addRequest is used rather than sendRequest so the sign-in itself does not wait
				// for sign-in. sendRequest would start another AuthenticationController for an
				// unauthenticated session.
				addRequest(new AuthenticationRequest(getRequestCompletionCallback(), DEVICES_PATH, Device.TYPE, device.toJSON()));
			}
		} catch (final JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void sendSessionRequest() throws JSONException {
		addRequest(new AuthenticationRequest(getRequestCompletionCallback(), "/service/session", User.ENTITY_NAME, new JSONObject().put("device_id",
				getSession().getDevice().getIdentifier())));
	}

	@Override
	final boolean handleResponse(final Request request, final Response response) throws Exception {
		final int status = response.getStatusCode();
		// Both 200 and 201 count as success. Any other status is thrown and reaches the observer
		// through the callback's catch.
		if (status != HttpStatus.SC_OK && status != HttpStatus.SC_CREATED) {
			throw RequestControllerException.fromResponse(response);
		}
		final JSONObject body = response.getJsonObject();
		if (DEVICES_PATH.equals(request.getPath())) {
			// 201: the server created the device, 200: it knew it by its uuid.
			getSession().getDevice().setIdentifier(body.getJSONObject(Device.TYPE).getString("id"));
			sendSessionRequest();
			// Returning false keeps the observer silent until the session reply arrives.
			return false;
		}
		getUser().fromJSON(body.getJSONObject(User.ENTITY_NAME));
		if (body.has("balance")) {
			getSession().setBalance(new Money(body.getJSONObject("balance")));
		}
		if (body.has("terms_of_service")) {
			getSession().getCurrentTermsOfService().fromJSON(body.getJSONObject("terms_of_service"));
		}
		// Set last, after the user, balance and terms are stored. A parsing failure above
		// therefore leaves the session unauthenticated.
		getSession().setAuthenticated(true);
		return true;
	}
}
