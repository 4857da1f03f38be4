package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Device;
import com.scoreloop.client.android.core.model.Money;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;
import com.scoreloop.client.android.core.server.Request;
import com.scoreloop.client.android.core.server.RequestCompletionCallback;
import com.scoreloop.client.android.core.server.RequestMethod;
import com.scoreloop.client.android.core.server.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the session's device and its user in with the game server. A device without an id is
 * first registered by its uuid and keeps the id the server gives it; then the session request
 * brings the user, the user's balance and the current terms of service.
 */
public class AuthenticationController extends RequestController {

	static final class DeviceRequest extends Request {
		private final Device	device;

		DeviceRequest(final RequestCompletionCallback callback, final Device device) {
			super(callback);
			this.device = device;
		}

		@Override
		public final JSONObject getBody() {
			try {
				return new JSONObject().put(Device.TYPE, device.toJSON());
			} catch (final JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public final RequestMethod getMethod() {
			return RequestMethod.POST;
		}

		@Override
		public final String getPath() {
			return "/service/devices";
		}
	}

	static final class SessionRequest extends Request {
		private final Device	device;

		SessionRequest(final RequestCompletionCallback callback, final Device device) {
			super(callback);
			this.device = device;
		}

		@Override
		public final JSONObject getBody() {
			try {
				return new JSONObject().put(User.ENTITY_NAME, new JSONObject().put("device_id", device.getIdentifier()));
			} catch (final JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public final RequestMethod getMethod() {
			return RequestMethod.POST;
		}

		@Override
		public final String getPath() {
			return "/service/session";
		}
	}

	public AuthenticationController(final Session session, final RequestControllerObserver observer) {
		super(session, observer);
	}

	public void authenticate() {
		prepareRequest();
		final Device device = getSession().getDevice();
		if (device.hasIdentifier2()) {
			addRequest(new SessionRequest(getRequestCompletionCallback(), device));
		} else {
			addRequest(new DeviceRequest(getRequestCompletionCallback(), device));
		}
	}

	@Override
	final boolean handleResponse(final Request request, final Response response) throws Exception {
		final int status = response.getStatusCode();
		if (status != 200 && status != 201) {
			throw RequestControllerException.fromResponse(response);
		}
		final JSONObject body = response.getJsonObject();
		if (request instanceof DeviceRequest) {
			// 201: the server created the device, 200: it knew it by its uuid.
			getSession().getDevice().setIdentifier(body.getJSONObject(Device.TYPE).getString("id"));
			addRequest(new SessionRequest(getRequestCompletionCallback(), getSession().getDevice()));
			return false;
		}
		getUser().fromJSON(body.getJSONObject(User.ENTITY_NAME));
		if (body.has("balance")) {
			getSession().setBalance(new Money(body.getJSONObject("balance")));
		}
		if (body.has("terms_of_service")) {
			getSession().getCurrentTermsOfService().fromJSON(body.getJSONObject("terms_of_service"));
		}
		getSession().setAuthenticated(true);
		return true;
	}
}
