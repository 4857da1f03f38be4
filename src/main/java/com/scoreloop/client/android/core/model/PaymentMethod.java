/*
 * Pairs a payment provider with the prices listed for it in one JSON object. The static fromJSON
 * first asks PaymentProvider.fromJSON for the provider and returns null when that gives none, such
 * as for a kind that has not registered. Only then does the private constructor read the prices.
 */
package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__3_0_0;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethod {

	public static PaymentMethod fromJSON(JSONObject object) throws JSONException {
		final PaymentMethod paymentMethod;
		final PaymentProvider provider = PaymentProvider.fromJSON(object);
		if (provider != null) {
			paymentMethod = new PaymentMethod(provider, object);
		} else {
			paymentMethod = null;
		}

		return paymentMethod;
	}

	private final PaymentProvider paymentProvider;
	private final List<Price>	prices	= new ArrayList<Price>();

	private PaymentMethod(PaymentProvider provider, JSONObject object) throws JSONException {
		this.paymentProvider = provider;
		// The "prices" array is required, and each element wraps its price data under a "price"
		// key; if either is missing, the JSONException propagates and no method is built.
		final JSONArray pricesJSON = object.getJSONArray("prices");
		for (int i = 0, length = pricesJSON.length(); i < length; i++) {
			final JSONObject priceObj = pricesJSON.getJSONObject(i).getJSONObject("price");
			final Price price = new Price(priceObj);
			this.prices.add(price);
		}
	}

	@PublishedFor__3_0_0
	public String getIdentifier() {
		return this.paymentProvider.getIdentifier();
	}

	@PublishedFor__3_0_0
	public PaymentProvider getPaymentProvider() {
		return this.paymentProvider;
	}

	@PublishedFor__3_0_0
	public List<Price> getPrices() {
		// Returns the internal list itself, not a copy, so callers who change it also change this
		// method's prices.
		return this.prices;
	}
}
