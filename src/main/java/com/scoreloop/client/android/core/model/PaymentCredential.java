/*
 * Declares a payment credential model type holding no fields or state.
 */
package com.scoreloop.client.android.core.model;

import org.json.JSONObject;

public class PaymentCredential {

	public JSONObject toJson() {
		return null;
	}
}
