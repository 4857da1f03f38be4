package com.scoreloop.client.android.core.paymentprovider.googlemarket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the market's in-app billing broadcasts (the game's manifest declares it): the final
 * answer to a purchase request and the signed orders go to BillingDelegateManager; a notification
 * starts BillingService to fetch its orders.
 */
public class BillingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// The notification carries only an id. The orders themselves are fetched by
		// BillingService.
		if (Consts.ACTION_NOTIFY.equals(action)) {
			final Intent service = new Intent(Consts.ACTION_GET_PURCHASE_INFORMATION);
			// The intent names an explicit class, so only this package's service receives it.
			service.setClass(context, BillingService.class);
			service.putExtra(Consts.NOTIFICATION_ID, intent.getStringExtra(Consts.NOTIFICATION_ID));
			context.startService(service);
		}
		else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
			// only purchase requests are answered to the delegates, by their developer payload
			final String developerPayload = BillingService.purchaseRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
			// Null when the request id is unknown or missing (-1). In that case nothing is
			// reported. Because the payload is removed here, each purchase request is answered
			// only once.
			if (developerPayload != null) {
				// A missing response code counts as RESULT_ERROR.
				BillingDelegateManager.notifyRequestCompleted(developerPayload,
						Consts.ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal())));
			}
		}
		else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			final String signedData = intent.getStringExtra(Consts.INAPP_SIGNED_DATA);
			// only the answer to our own GET_PURCHASE_INFORMATION carries a nonce we issued
			if (signedData != null && BillingNonceManager.verifyNonce(signedData)) {
				// The signature covers the whole signed data, so every order is passed along with
				// all of it and not just its own part.
				for (BillingOrder order : BillingOrder.parseOrders(signedData)) {
					BillingDelegateManager.notifyPurchaseStateChanged(order, signedData, intent.getStringExtra(Consts.INAPP_SIGNATURE));
				}
			}
		}
	}
}
