package com.scoreloop.client.android.core.paymentprovider.googlemarket;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The library's side of the market's in-app billing service: binds to it, sends it requests (each
 * waits until the service is connected) and hands the immediate answers to BillingDelegateManager.
 * The later answers come as broadcasts to BillingReceiver, which starts this service to fetch the
 * purchase information of a notification.
 */
public class BillingService extends Service implements ServiceConnection {

	/** The market could not be asked. */
	public static class BillingException extends Exception {
		private static final long	serialVersionUID	= 1L;

		BillingException(String message) {
			super(message);
		}
	}

	/**
	 * The developer payloads of the purchase requests by the market's request id: the market's later
	 * RESPONSE_CODE broadcast names only the request id.
	 */
	static final Map<Long, String>	purchaseRequests	= new HashMap<Long, String>();

	/**
	 * Null until setContext is called. newRequest and send both need it.
	 */
	private Context					context;
	/**
	 * Null before the connection and after a disconnect. While it is null, requests wait in the
	 * queue.
	 */
	private IMarketBillingService	market;
	/**
	 * True from a successful bindService until unbind. This keeps send from binding twice.
	 */
	private boolean					bound;
	/**
	 * Requests go out in the order they were added, once the market is connected.
	 */
	private final List<Bundle>		requests			= new ArrayList<Bundle>();

	public void setContext(Context context) {
		this.context = context;
	}

	/** Asks whether the market bills in-app; the answer goes to notifyBillingSupported. False: the market cannot be bound. */
	public boolean checkBillingSupported() {
		// True only means the request was sent or queued. The actual answer arrives later.
		return send(newRequest(Consts.CHECK_BILLING_SUPPORTED));
	}

	/**
	 * Asks the market to sell the product; the payload comes back in the order. The market's
	 * checkout page goes to notifyPendingIntent, a refusal to notifyRequestCompleted.
	 */
	public void requestPurchase(String productId, String developerPayload) throws BillingException {
		final Bundle request = newRequest(Consts.REQUEST_PURCHASE);
		request.putString(Consts.ITEM_ID, productId);
		request.putString(Consts.DEVELOPER_PAYLOAD, developerPayload);
		// send is false only when the bind fails, and then the whole queue has been dropped.
		if (!send(request)) {
			throw new BillingException("the market's billing service is not available");
		}
	}

	/** Asks for the orders of a notification, with a new nonce that the signed answer must carry. */
	void getPurchaseInformation(String notificationId) {
		final Bundle request = newRequest(Consts.GET_PURCHASE_INFORMATION);
		// The nonce is issued before sending, so that the signed broadcast can be checked against
		// it. It is removed again if the request fails.
		request.putLong(Consts.NONCE, BillingNonceManager.generateNonce());
		request.putStringArray(Consts.NOTIFY_IDS, new String[] { notificationId });
		send(request);
	}

	/** Tells the market that the notification's order was handled, so it is not sent again. */
	public void confirmNotification(String notificationId) {
		final Bundle request = newRequest(Consts.CONFIRM_NOTIFICATIONS);
		request.putStringArray(Consts.NOTIFY_IDS, new String[] { notificationId });
		send(request);
	}

	/** Drops the requests not yet sent and lets the market's service go. */
	public void unbind() {
		// The queue is cleared first so that a later connection does not send stale requests.
		requests.clear();
		market = null;
		// unbindService is called only while bound; Android throws IllegalArgumentException when
		// unbinding a connection that is not registered.
		if (bound) {
			bound = false;
			context.unbindService(this);
		}
	}

	private Bundle newRequest(String kind) {
		final Bundle request = new Bundle();
		request.putString(Consts.BILLING_REQUEST, kind);
		// The market's in-app billing protocol, version 1.
		request.putInt(Consts.API_VERSION, 1);
		request.putString(Consts.PACKAGE_NAME, context.getPackageName());
		return request;
	}

	private boolean send(Bundle request) {
		// The request is queued before any binding, so onServiceConnected finds it and sends it.
		requests.add(request);
		if (market != null) {
			sendRequests();
		}
		else if (!bound) {
			final Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
			intent.setPackage(Consts.MARKET_PACKAGE);
			// If binding fails, every queued request is dropped, including ones added earlier.
			bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
			if (!bound) {
				requests.clear();
				return false;
			}
		}
		// True also when the request only waits for a bind already in progress.
		return true;
	}

	public void onServiceConnected(ComponentName name, IBinder binder) {
		market = IMarketBillingService.Stub.asInterface(binder);
		sendRequests();
	}

	public void onServiceDisconnected(ComponentName name) {
		// bound stays true here, so later requests queue up and wait for the reconnect.
		market = null;
	}

	private void sendRequests() {
		while (!requests.isEmpty()) {
			// Removed from the front of the queue to keep the order in which requests were added.
			final Bundle request = requests.remove(0);
			Bundle response = null;
			try {
				// market may have become null, and then the request is answered as
				// SERVICE_UNAVAILABLE.
				if (market != null) {
					response = market.sendBillingRequest(request);
				}
			}
			catch (RemoteException e) {
				response = null;
			}
			// A response without a code counts as RESULT_ERROR. A missing response counts as
			// RESULT_SERVICE_UNAVAILABLE.
			final Consts.ResponseCode responseCode = response == null ? Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE : Consts.ResponseCode
					.valueOf(response.getInt(Consts.RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal()));
			handleResponse(request, responseCode, response);
		}
		// a service that BillingReceiver started is done once its request is sent
		if (context == this) {
			// Unbinding before stopSelf releases the market's service. Only a service that
			// BillingReceiver started has itself as its context.
			unbind();
			stopSelf();
		}
	}

	private void handleResponse(Bundle request, Consts.ResponseCode responseCode, Bundle response) {
		final String kind = request.getString(Consts.BILLING_REQUEST);
		if (Consts.CHECK_BILLING_SUPPORTED.equals(kind)) {
			BillingDelegateManager.notifyBillingSupported(responseCode == Consts.ResponseCode.RESULT_OK);
		}
		else if (Consts.REQUEST_PURCHASE.equals(kind)) {
			final String developerPayload = request.getString(Consts.DEVELOPER_PAYLOAD);
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				// response is non-null here, because RESULT_OK only comes from a real response.
				// The payload is kept so that the later RESPONSE_CODE broadcast can be matched to
				// it.
				purchaseRequests.put(response.getLong(Consts.REQUEST_ID), developerPayload);
				BillingDelegateManager.notifyPendingIntent((PendingIntent) response.getParcelable(Consts.PURCHASE_INTENT), new Intent());
			}
			else {
				BillingDelegateManager.notifyRequestCompleted(developerPayload, responseCode);
			}
		}
		else if (Consts.GET_PURCHASE_INFORMATION.equals(kind) && responseCode != Consts.ResponseCode.RESULT_OK) {
			// No signed answer will carry this nonce, so it is dropped.
			BillingNonceManager.removeNonce(request.getLong(Consts.NONCE));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Nothing can bind to this service. It is only started.
		return null;
	}

	/** BillingReceiver starts the service to fetch the purchase information of a notification. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Setting the context to this service is what lets sendRequests stop it once its work is
		// done.
		setContext(this);
		if (intent != null && Consts.ACTION_GET_PURCHASE_INFORMATION.equals(intent.getAction())) {
			getPurchaseInformation(intent.getStringExtra(Consts.NOTIFICATION_ID));
		}
		// The service is not restarted if it is killed, and the market notifies again anyway.
		return START_NOT_STICKY;
	}
}
