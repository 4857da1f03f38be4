/*
 * Money read from a JSON object, plus optional attached data and an external-price flag taken from
 * the same object. When "attached_data" or "is_external_price" is absent or null, attachedData
 * stays null and isExternalPrice returns false.
 */
package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__3_0_0;
import com.scoreloop.client.android.core.util.JSONUtils;
import com.scoreloop.client.android.core.util.SetterIntent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Price extends Money {

	private Map<String, Object> attachedData;
	private boolean externalPrice;

	public Price(JSONObject json) throws JSONException {
		super(json);

		final SetterIntent intent = new SetterIntent();
		if (intent.hasJSONObject(json, "attached_data", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.attachedData = JSONUtils.toMap((JSONObject) intent.getValue());
		}
		if (intent.hasBoolean(json, "is_external_price", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.externalPrice = (Boolean) intent.getValue();
		}
	}

	public final Map<String, Object> getAttachedData() {
		return this.attachedData;
	}

	@PublishedFor__3_0_0
	public boolean isExternalPrice() {
		return this.externalPrice;
	}
}
