/*
 * Runs server calls for the one Payment this controller holds: create, load, pay and refund. Each
 * public action checks that setPayment has supplied a Payment, calls prepareRequest, then sends
 * one of the nested request types built from the controller's game, user and that payment. Each
 * request tags itself with its own class as user data. handleResponse uses that tag to decide
 * which HTTP statuses count as success and copies the returned payment JSON back into the same
 * Payment object. That Payment is changed in place, so callers read the result through getPayment
 * once the observer is told.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.PublishedFor__3_0_0;
import com.scoreloop.client.android.core.model.Entity;
import com.scoreloop.client.android.core.model.Game;
import com.scoreloop.client.android.core.model.Payment;
import com.scoreloop.client.android.core.model.Payment.Credential;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;
import com.scoreloop.client.android.core.server.Request;
import com.scoreloop.client.android.core.server.RequestCompletionCallback;
import com.scoreloop.client.android.core.server.RequestMethod;
import com.scoreloop.client.android.core.server.Response;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentController extends RequestController {

	/**
	 * POSTs the whole serialized payment, wrapped under the payment kind key, to the user's
	 * payments collection of the game.
	 */
	static class CreatePaymentRequest extends PaymentRequest {

		public CreatePaymentRequest(RequestCompletionCallback requestCompletionCallback, Game game, User user, Payment payment) {
			super(requestCompletionCallback, game, user, payment);
			// handleResponse compares getUserData() by identity against these class objects, so
			// every request subclass must set its own class here or its response falls through to
			// the generic failure.
			setUserData(CreatePaymentRequest.class);
		}

		@Override
		public final String getPath() {
			return String.format("/service/games/%s/users/%s/payments", _game.getIdentifier(), _user.getIdentifier());
		}

		@Override
		public final JSONObject getBody() {
			final JSONObject json = new JSONObject();
			try {
				json.put(Payment.kindName, _payment.toJSON());
			}
			catch (final JSONException e) {
				// getBody declares no checked exceptions, so a JSONException is rethrown unchecked
				// with the cause kept.
				throw new IllegalStateException("Invalid payment data", e);
			}
			return json;
		}

		@Override
		public final RequestMethod getMethod() {
			return RequestMethod.POST;
		}
	}

	/**
	 * GETs one payment by its identifier, so the Payment given must already carry the identifier
	 * the server knows it by.
	 */
	static class LoadPaymentRequest extends PaymentRequest {

		public LoadPaymentRequest(RequestCompletionCallback requestCompletionCallback, Game game, User user, Payment payment) {
			super(requestCompletionCallback, game, user, payment);
			setUserData(LoadPaymentRequest.class);
			setTimeout(0);
		}

		@Override
		public final String getPath() {
			return String.format("/service/games/%s/users/%s/payments/%s", _game.getIdentifier(), _user.getIdentifier(), _payment.getIdentifier());
		}

		@Override
		public final RequestMethod getMethod() {
			return RequestMethod.GET;
		}
	}

	/**
	 * Shared base holding the game, user and payment. Subclasses read these fields in getPath and
	 * getBody, so identifiers come from the objects as they stand when those methods run.
	 */
	static abstract class PaymentRequest extends Request {
		protected Game		_game;
		protected Payment	_payment;
		protected User		_user;

		protected PaymentRequest(RequestCompletionCallback requestCompletionCallback, Game game, User user, Payment payment) {
			super(requestCompletionCallback);
			_game = game;
			_user = user;
			_payment = payment;
		}
	};

	/**
	 * Base for the two PUT actions. The body is the payment JSON, optionally extended by a
	 * Credential, then wrapped under the payment kind key.
	 */
	static abstract class CredentialPaymentRequest extends PaymentRequest {

		private final Credential	_credential;

		public CredentialPaymentRequest(RequestCompletionCallback requestCompletionCallback, Game game, User user, Payment payment, Credential credential) {
			super(requestCompletionCallback, game, user, payment);
			_credential = credential;
		}

		@Override
		public final JSONObject getBody() {
			final JSONObject body = new JSONObject();

			try {
				final JSONObject json = _payment.toJSON();

				// A null credential is allowed, and the payment JSON is then sent unchanged.
				if (_credential != null) {
					_credential.apply(json);
				}
				body.put(Payment.kindName, json);
			}
			catch (final JSONException e) {
				throw new IllegalStateException("Invalid payment data", e);
			}
			return body;
		}

		@Override
		public final RequestMethod getMethod() {
			return RequestMethod.PUT;
		}
	}

	/**
	 * Targets the pay sub-resource of an existing payment. It differs from the refund request only
	 * in its path and its class tag.
	 */
	static class PayPaymentRequest extends CredentialPaymentRequest {

		public PayPaymentRequest(RequestCompletionCallback requestCompletionCallback, Game game, User user, Payment payment, Credential credential) {
			super(requestCompletionCallback, game, user, payment, credential);
			setUserData(PayPaymentRequest.class);
		}

		private static String	pathFormat	= "/service/games/%s/users/%s/payments/%s/pay";

		@Override
		public final String getPath() {
			return String.format(pathFormat, _game.getIdentifier(), _user.getIdentifier(), _payment.getIdentifier());
		}
	}

	static class RefundPaymentRequest extends CredentialPaymentRequest {

		public RefundPaymentRequest(RequestCompletionCallback requestCompletionCallback, Game game, User user, Payment payment, Credential credential) {
			super(requestCompletionCallback, game, user, payment, credential);
			setUserData(RefundPaymentRequest.class);
		}

		private static String	pathFormat	= "/service/games/%s/users/%s/payments/%s/refund";

		@Override
		public final String getPath() {
			return String.format(pathFormat, _game.getIdentifier(), _user.getIdentifier(), _payment.getIdentifier());
		}
	}

	private Payment	_payment;

	@PublishedFor__3_0_0
	public PaymentController(RequestControllerObserver observer) {
		this(null, observer);
	}

	@PublishedFor__3_0_0
	public PaymentController(Session session, RequestControllerObserver observer) {
		super(session, observer);
	}

	/**
	 * setPayment must be called first. The server's answer is copied into that same Payment
	 * object, not into a new one.
	 */
	public final void createPayment() {
		if (_payment == null) {
			throw new IllegalStateException("payment is null. have you called setPayment() ?");
		}
		prepareRequest();
		sendRequest(new CreatePaymentRequest(getRequestCompletionCallback(), getGame(), getUser(), _payment));
	}

	@PublishedFor__3_0_0
	public Payment getPayment() {
		return _payment;
	}

	@PublishedFor__3_0_0
	public void loadPayment() {
		if (_payment == null) {
			throw new IllegalStateException("payment is null. have you called setPayment() ?");
		}
		prepareRequest();
		sendRequest(new LoadPaymentRequest(getRequestCompletionCallback(), getGame(), getUser(), _payment));

	}

	/**
	 * credential may be null, in which case only the payment JSON is sent.
	 */
	public final void pay(Credential credential) {
		if (_payment == null) {
			throw new IllegalStateException("payment is null. have you called setPayment() ?");
		}
		prepareRequest();
		sendRequest(new PayPaymentRequest(getRequestCompletionCallback(), getGame(), getUser(), _payment, credential));
	}

	public final void refund(Credential credential) {
		if (_payment == null) {
			throw new IllegalStateException("payment is null. have you called setPayment() ?");
		}
		prepareRequest();
		sendRequest(new RefundPaymentRequest(getRequestCompletionCallback(), getGame(), getUser(), _payment, credential));
	}

	@Override
	final boolean handleResponse(Request request, Response response) throws Exception {
		final int status = response.getStatusCode();
		// optJSONObject yields null when the key is absent, which is why the pay and refund branch
		// checks for null before calling fromJSON.
		final JSONObject paymentJson = response.getJsonObject().optJSONObject(Payment.kindName);
		boolean success = false;

		if (request.getUserData() == CreatePaymentRequest.class) {
			if (status == HttpStatus.SC_CREATED || status == HttpStatus.SC_OK) {
				_payment.fromJSON(paymentJson);
				success = true;
			}
		}
		else if (request.getUserData() == LoadPaymentRequest.class) {
			if (status == HttpStatus.SC_OK) {
				_payment.fromJSON(paymentJson);
				success = true;
			}
		}
		else if (request.getUserData() == PayPaymentRequest.class || request.getUserData() == RefundPaymentRequest.class) {
			if (paymentJson != null) {
				_payment.fromJSON(paymentJson);
			}
			if (status == HttpStatus.SC_OK) {
				success = true;
			}
			else {
				throw RequestControllerException.fromResponse(response);
			}
		}

		if (!success) {
			throw new Exception("Request failed with status: " + status);
		}
		return true;
	}

	@PublishedFor__3_0_0
	public void setPayment(Entity payment) {
		// Takes any Entity but rejects everything that is not a Payment, null included, since
		// instanceof is false for null.
		if (!(payment instanceof Payment)) {
			throw new IllegalArgumentException("invalid payment argument");
		}
		_payment = (Payment) payment;
	}
}
