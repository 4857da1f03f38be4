/*
 * Reconciles one billing order with its server payment. The order's developer payload supplies the
 * payment identifier, and the payment is loaded by that identifier. Depending on the payment's
 * server state and the order's purchase state, it is paid, refunded, marked canceled or left
 * unchanged. The Continuation receives (payment, null) on success and (payment, exception) when a
 * server request fails.
 */
package com.scoreloop.client.android.core.paymentprovider.googlemarket;

import com.scoreloop.client.android.core.controller.PaymentController;
import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.model.Continuation;
import com.scoreloop.client.android.core.model.Entity;
import com.scoreloop.client.android.core.model.Payment;
import com.scoreloop.client.android.core.model.Session;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMarketPaymentUtil {

	/**
	 * Supplies the signed order data and its signature as receipt_data and receipt_signature in
	 * pay and refund requests.
	 */
	final static class ReceiptCredential implements Payment.Credential {
		
		private final String receiptData;
		private final String receiptSignature;
		
		public ReceiptCredential(String receiptData, String receiptSignature) {
			this.receiptData = receiptData;
			this.receiptSignature = receiptSignature;
		}
		
		public void apply(JSONObject params) throws JSONException {
			params.put("receipt_data", receiptData);
			params.put("receipt_signature", receiptSignature);
		}
		
	}

	public static void processOrder(final Session session, final BillingOrder order, final String signedData, final String signature, final Continuation<Payment> continuation) {
		final String developerPayload = order.getDeveloperPayload();
		// Without a payload no payment can be looked up. The continuation then gets a null payment
		// with an exception, so callers must check the exception before using the payment.
		if (developerPayload == null) {
			continuation.withValue(null, new Exception("order without a payment-identifier in the developer-payload slot"));
			return;
		}
		// The entity carries only the identifier. loadPayment below fills in its state.
		final Entity entity = session.getEntityFactory().createEntity(Payment.kindName, developerPayload);	
		final ReceiptCredential credential = new ReceiptCredential(signedData, signature);
		PaymentController paymentController = new PaymentController(new RequestControllerObserver() {
			public void requestControllerDidFail(RequestController aRequestController, Exception anException) {
				continuation.withValue(((PaymentController) aRequestController).getPayment(), anException);
			}

			public void requestControllerDidReceiveResponse(RequestController aRequestController) {
				final Payment payment = ((PaymentController) aRequestController).getPayment();
				// A second controller performs the state-changing request after the load. Its
				// result, successful or failed, goes straight to the continuation.
				final PaymentController finisher = new PaymentController(session, new RequestControllerObserver() {
					public void requestControllerDidFail(RequestController aRequestController, final Exception anException) {
						continuation.withValue(((PaymentController) aRequestController).getPayment(), anException);
					}

					public void requestControllerDidReceiveResponse(RequestController aRequestController) {
						continuation.withValue(((PaymentController) aRequestController).getPayment(), null);
					}
				});
				finisher.setPayment(payment);
				// Decision table: CREATED with PURCHASED is paid, and CREATED with any other
				// purchase state is marked CANCELED locally. PENDING with PURCHASED is paid, and
				// PENDING otherwise is refunded. BOOKED with CANCELED or REFUNDED is refunded.
				// Every other combination is returned unchanged.
				if (payment.getState() == Payment.State.CREATED) {
					if (order.getPurchaseState() == Consts.PurchaseState.PURCHASED) {
						finisher.pay(credential);
						return;
					}
					else {
						// This changes only the local object, and no server request is sent.
						// Control falls through to the continuation below.
						payment.setState(Payment.State.CANCELED);
					}
				}
				else if (payment.getState() == Payment.State.PENDING) { /* PENDING */
					if (order.getPurchaseState() == Consts.PurchaseState.PURCHASED) {
						finisher.pay(credential);
						return;
					}
					else {
						finisher.refund(credential);
						return;
					}
				}
				else if (payment.getState() == Payment.State.BOOKED) {
					if (order.getPurchaseState() == Consts.PurchaseState.CANCELED
							|| order.getPurchaseState() == Consts.PurchaseState.REFUNDED) {
						finisher.refund(credential);
						return;
					}
				}
				// Reached only when no pay or refund request was started.
				continuation.withValue(payment, null); 
			}
		});
		paymentController.setPayment(entity);
		paymentController.loadPayment();
	}
}
