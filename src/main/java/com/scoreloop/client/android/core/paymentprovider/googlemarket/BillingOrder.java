/*
 * Parses a signed JSON payload into one BillingOrder per element of its "orders" array. Each order
 * reads its notification id, developer payload and purchase state once at construction. The
 * payment is attached afterward through setPayment.
 */
package com.scoreloop.client.android.core.paymentprovider.googlemarket;

import com.scoreloop.client.android.core.model.Payment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingOrder {

	private final String developerPayload;
	private final String notificationId;
	/**
	 * Not final and not read from JSON, so it stays null until setPayment is called.
	 */
	private Payment payment;
	private final Consts.PurchaseState purchaseState;

	public static List<BillingOrder> parseOrders(String signedData) {
		try {
			List<BillingOrder> orders = new ArrayList<BillingOrder>();
			JSONObject jsonObject = new JSONObject(signedData);
			JSONArray jsonOrders = jsonObject.optJSONArray("orders");
			int numOrders = jsonOrders.length();
			for (int i = 0; i < numOrders; i++) {
				// getJSONObject throws on a non-object element, and that aborts the whole parse
				// through the RuntimeException below.
				JSONObject jsonOrder = jsonOrders.getJSONObject(i);
				BillingOrder order = new BillingOrder(jsonOrder);
				orders.add(order);
			}
			return orders;
		} catch (JSONException e) {
			// Rethrown unchecked so callers need not declare JSONException.
			throw new RuntimeException(e);
		}
	}

	private BillingOrder(final JSONObject jsonOrder) {
		// The null fallback makes an absent key read as null rather than an empty string.
		this.notificationId = jsonOrder.optString("notificationId", null);
		this.developerPayload = jsonOrder.optString("developerPayload", null);
		// A missing purchaseState is read as 0 by optInt before conversion.
		this.purchaseState = Consts.PurchaseState.valueOf(jsonOrder.optInt("purchaseState"));
	}

	public final String getDeveloperPayload() {
		return developerPayload;
	}

	public final String getNotificationId() {
		return notificationId;
	}

	public final Payment getPayment() {
		return payment;
	}

	public final Consts.PurchaseState getPurchaseState() {
		return purchaseState;
	}

	public final void setPayment(final Payment payment) {
		this.payment = payment;
	}
}
