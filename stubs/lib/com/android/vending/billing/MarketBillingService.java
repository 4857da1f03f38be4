/*
 * Stand-in for the market app's in-app billing service (com.android.vending), which is not on these
 * machines: a billing stand-in, the binder a test hands to bindService (under Robolectric:
 * ShadowApplication.setComponentNameAndServiceForBindService). It answers "billing not supported"
 * unless a test's own call turns billing on, and the user cancels each purchase unless a test's own
 * call answers the next one. It keeps its orders until they are confirmed and sends the market's
 * broadcasts (a request's final response code, a notification, the signed orders) to the game.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.scoreloop.client.android.core.paymentprovider.googlemarket.IMarketBillingService;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService extends IMarketBillingService.Stub {

	private static final int				RESULT_OK					= 0;
	private static final int				RESULT_USER_CANCELED		= 1;
	private static final int				RESULT_BILLING_UNAVAILABLE	= 3;

	private final Context					context;
	private boolean							billingSupported;
	private int								nextPurchaseState			= -1;
	/** The orders not yet confirmed, by notification id. */
	private final Map<String, JSONObject>	orders						= new LinkedHashMap<String, JSONObject>();
	private long							nextId						= 1;

	public MarketBillingService(final Context context) {
		this.context = context;
	}

	public void setBillingSupported(final boolean billingSupported) {
		this.billingSupported = billingSupported;
	}

	/** The state the next purchase's order reaches (0 purchased, 1 canceled, 2 refunded) instead of the user cancelling. */
	public void answerNextPurchase(final int purchaseState) {
		nextPurchaseState = purchaseState;
	}

	/** An order of the game's product reaches a state (as after a purchase or a refund): the market keeps it and notifies the game. */
	public void changePurchaseState(final String packageName, final String productId, final String developerPayload, final int purchaseState) {
		final String notificationId = "notification-" + nextId++;
		try {
			orders.put(notificationId, new JSONObject().put("notificationId", notificationId).put("orderId", "order-" + nextId++)
					.put("packageName", packageName).put("productId", productId).put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", purchaseState).put("developerPayload", developerPayload));
		} catch (final JSONException e) {
			throw new IllegalStateException(e);
		}
		broadcast(packageName, new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", notificationId));
	}

	public Bundle sendBillingRequest(final Bundle request) {
		final Bundle response = new Bundle();
		if (!billingSupported) {
			response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
			return response;
		}
		final String kind = request.getString("BILLING_REQUEST");
		final String packageName = request.getString("PACKAGE_NAME");
		final long requestId = nextId++;
		response.putInt("RESPONSE_CODE", RESULT_OK);
		response.putLong("REQUEST_ID", requestId);
		if ("REQUEST_PURCHASE".equals(kind)) {
			// the checkout page, where the user answers at once (as the test set)
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, 0, new Intent("com.android.vending.billing.CHECKOUT"),
					PendingIntent.FLAG_IMMUTABLE));
			final int purchaseState = nextPurchaseState;
			nextPurchaseState = -1;
			// This is broadcast at once, before the purchase intent is ever sent. The real market
			// sends its response only after the user answers on its page.
			broadcast(packageName, new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId).putExtra("response_code",
					purchaseState < 0 ? RESULT_USER_CANCELED : RESULT_OK));
			if (purchaseState >= 0) {
				changePurchaseState(packageName, request.getString("ITEM_ID"), request.getString("DEVELOPER_PAYLOAD"), purchaseState);
			}
		} else if ("GET_PURCHASE_INFORMATION".equals(kind)) {
			final JSONArray list = new JSONArray();
			for (final String notificationId : request.getStringArray("NOTIFY_IDS")) {
				if (orders.containsKey(notificationId)) {
					list.put(orders.get(notificationId));
				}
			}
			final String signedData;
			try {
				signedData = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", list).toString();
			} catch (final JSONException e) {
				throw new IllegalStateException(e);
			}
			broadcast(packageName, new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", signedData)
					.putExtra("inapp_signature", sign(signedData)));
		} else if ("CONFIRM_NOTIFICATIONS".equals(kind)) {
			for (final String notificationId : request.getStringArray("NOTIFY_IDS")) {
				orders.remove(notificationId);
			}
		}
		return response;
	}

	/** Stands in for the market's RSA signature: a SHA-1 digest of the data. */
	private static String sign(final String data) {
		try {
			return Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(data.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void broadcast(final String packageName, final Intent intent) {
		context.sendBroadcast(intent.setPackage(packageName));
	}
}
