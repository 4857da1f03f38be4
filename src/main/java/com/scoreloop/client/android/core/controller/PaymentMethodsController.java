/*
 * Loads the payment methods, with their prices, that are offered for one game item. The caller
 * sets a game item and optionally a three-letter currency, then calls loadPaymentMethods. That
 * sends a GET carrying the session device's identifier and the currency. handleResponse parses the
 * returned array, keeps only methods with at least one price, and replaces the list that
 * getPaymentMethods returns.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.PublishedFor__3_0_0;
import com.scoreloop.client.android.core.model.Device;
import com.scoreloop.client.android.core.model.Entity;
import com.scoreloop.client.android.core.model.Game;
import com.scoreloop.client.android.core.model.GameItem;
import com.scoreloop.client.android.core.model.PaymentMethod;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.server.Request;
import com.scoreloop.client.android.core.server.RequestCompletionCallback;
import com.scoreloop.client.android.core.server.RequestMethod;
import com.scoreloop.client.android.core.server.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodsController extends RequestController {

	/**
	 * Sets its method, path and timeout in the constructor; the body carries only the device
	 * identifier and the currency.
	 */
	static final class PaymentMethodsRequest extends Request {
		private final String	currency;
		private final Device	device;

		public PaymentMethodsRequest(RequestCompletionCallback requestCompletionCallback, Game game, Entity item, Device device, String currency) {
			super(requestCompletionCallback);

			setMethod(RequestMethod.GET);
			setPath(String.format("/service/games/%s/items/%s/price_tier/payment_methods", game.getIdentifier(), item.getIdentifier()));
			setTimeout(10 * 60 * 1000); // 10 minutes
			this.device = device;
			this.currency = currency;
		}

		@Override
		public final JSONObject getBody() {
			final JSONObject json = new JSONObject();
			try {
				json.put("device_id", device.getIdentifier());
				// A null currency is allowed: org.json's put with a null value removes the key, so
				// the field is then simply absent.
				json.put("currency", currency);
			}
			catch (final JSONException e) {
				throw new IllegalStateException("Invalid device data", e);
			}
			return json;
		}
	}

	private String					currency;
	private Entity					gameItem;
	/**
	 * Starts as an immutable empty list so getPaymentMethods never returns null before the first
	 * load.
	 */
	private List<PaymentMethod>	paymentMethods	= Collections.emptyList();

	@PublishedFor__3_0_0
	public PaymentMethodsController(RequestControllerObserver observer) {
		this(null, observer);
	}

	@PublishedFor__3_0_0
	public PaymentMethodsController(Session session, RequestControllerObserver observer) {
		super(session, observer);
	}

	@PublishedFor__3_0_0
	public String getCurrency() {
		return currency;
	}

	@PublishedFor__3_0_0
	public Entity getGameItem() {
		return gameItem;
	}

	/**
	 * Gives the loaded {@link PaymentMethod} objects that have at least one price. The list is empty if no payment methods have been loaded yet.
	 */
	@PublishedFor__3_0_0
	public List<PaymentMethod> getPaymentMethods() {
		return paymentMethods;
	}

	@PublishedFor__3_0_0
	public void loadPaymentMethods() {
		// setGameItem must come first. Currency and device are read from current state when this
		// is called.
		if (gameItem == null) {
			throw new IllegalStateException("gameItem is null. did you call setGameItem() ?");
		}
		prepareRequest();
		sendRequest(new PaymentMethodsRequest(getRequestCompletionCallback(), getGame(), gameItem, getSession().getDevice(), currency));
	}

	@Override
	final boolean handleResponse(Request request, Response response) throws Exception {
		// A 200 without a JSON array is treated as a failure, like any other status.
		if (response.getStatusCode() == HttpStatus.SC_OK && response.getJsonArray() != null) {
			final List<PaymentMethod> list = new ArrayList<PaymentMethod>();
			final JSONArray jsonArray = response.getJsonArray();

			for (int i = 0, length = jsonArray.length(); i < length; i++) {
				// Each array element wraps the method under a payment_method key. getJSONObject
				// throws if that key is missing, which fails the whole load and leaves the
				// previous list in place, since the field is assigned only after the loop.
				final JSONObject paymentMethodJson = jsonArray.getJSONObject(i).getJSONObject("payment_method");
				final PaymentMethod paymentMethod = PaymentMethod.fromJSON(paymentMethodJson);

				// Methods that fromJSON returns as null, or that list no prices, are dropped; for
				// example, three entries with 2, 0 and 1 prices yield a list of two.
				if (paymentMethod != null && paymentMethod.getPrices().size() > 0) {
					list.add(paymentMethod);
				}
			}
			// Each successful load publishes a fresh unmodifiable list, so callers can't change
			// the controller's copy.
			paymentMethods = Collections.unmodifiableList(list);
			return true;
		}
		else {
			throw new Exception("Request failed");
		}
	}

	@PublishedFor__3_0_0
	public void setCurrency(String currency) {
		// Only the length is checked: null clears the currency, "EUR" passes and "EURO" throws.
		// Letters and case are not validated.
		if (currency != null && currency.length() != 3) {
			throw new IllegalArgumentException("argument must be either null or a 3 digit currency code");
		}
		this.currency = currency;
	}

	/**
	 * Sets the {@link GameItem} for which the payment methods and their prices shall be retrieved.
	 */
	@PublishedFor__3_0_0
	public void setGameItem(Entity gameItem) {
		this.gameItem = GameItem.fromEntity(gameItem);
	}

}
