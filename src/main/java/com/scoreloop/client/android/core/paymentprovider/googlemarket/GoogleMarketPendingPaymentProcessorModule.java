/*
 * Reconciles payments left pending after checkout. handlePayment collects pending payments in a
 * list. While started, the module receives purchase-state notifications as a billing delegate and
 * reconciles each order through GoogleMarketPaymentUtil.processOrder. When the resulting payment
 * is settled, it confirms the notification, drops the payment from the list and passes it back to
 * PendingPaymentProcessor. start sets the session and billing service that the callbacks use.
 */
package com.scoreloop.client.android.core.paymentprovider.googlemarket;

import android.app.PendingIntent;
import android.content.Intent;

import com.scoreloop.client.android.core.controller.PendingPaymentProcessor;
import com.scoreloop.client.android.core.model.Continuation;
import com.scoreloop.client.android.core.model.Payment;
import com.scoreloop.client.android.core.model.Session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GoogleMarketPendingPaymentProcessorModule implements PendingPaymentProcessor.Module, BillingDelegateManager.Delegate {

	/**
	 * Holds the payments awaiting a purchase-state notification. Entries leave only through
	 * resolvePendingPayment.
	 */
	private final List<Payment> pendingPayments = new ArrayList<Payment>();

	public void handlePayment(final Payment payment) {
		new StringBuilder().append("dispatchPendingPayment ").append(payment.getIdentifier());
		pendingPayments.add(payment);
	}

	public void resolvePendingPayment(final Object object) {
		final BillingOrder order = (BillingOrder) object;
		Payment payment = order.getPayment();
		// With no payment attached to the order, the payment is looked up in the pending list by
		// developer payload, ignoring case.
		if(payment == null) {

			/* in this case, we recovered an order from google, but none from the backend. we need to look for this payment in our pending payments */
			final String identifier = order.getDeveloperPayload();
			boolean found = false;
			for (final Iterator<Payment> iter = pendingPayments.iterator(); iter.hasNext(); ) {
				payment = iter.next();
				if (payment.getIdentifier().equalsIgnoreCase(identifier)) {
					found = true;
					break;
				}
			}
			// A search without a match leaves payment pointing at the last list element, so it is
			// reset here.
			if (!found) {
				payment = null;
			}
		}
		new StringBuilder().append("dispatchResolvePendingPayment ").append(payment.getIdentifier()).append(" ...");
		final Payment.State paymentState = payment.getState();
		// Any state other than CREATED or PENDING counts as settled. Unsettled payments stay in
		// the list and their notification stays unconfirmed.
		if (paymentState != Payment.State.CREATED && paymentState != Payment.State.PENDING) {
			/* the payment is settled: confirm the notification and drop it from the pending payments */
			billingService.confirmNotification(order.getNotificationId());
			pendingPayments.remove(payment);
			PendingPaymentProcessor.getInstance(session).processPayment(payment);
		}
	}	
	
	private BillingService billingService;
	private Session session;

	public boolean onBillingSupported(boolean supported) {
		return false;
	}	
	
	public boolean onPurchaseStateChanged(final BillingOrder order, final String signedData, final String signature) {
		GoogleMarketPaymentUtil.processOrder(session, order, signedData, signature, new Continuation<Payment>() {
			public void withValue(Payment updatedPayment, Exception modificationException) {
				// When reconciliation fails, nothing is done. The notification stays unconfirmed
				// and the payment stays pending.
				if (modificationException == null) {
					order.setPayment(updatedPayment);
					resolvePendingPayment(order);
				}
			}
		});
		return true;
	}
	
	public boolean onRequestCompleted(final String paymentId, final Consts.ResponseCode responseCode) {
		// This module starts no purchases, so request results and purchase intents are not
		// claimed.
		return false;
	}

	public boolean onPurchaseIntent(PendingIntent pendingIntent, Intent fillInIntent) {
		return false;
	}

	/**
	 * Creates the billing service and registers this module for callbacks until stop.
	 */
	public void start(Session session) {
		this.session = session;

		billingService = new BillingService();
		billingService.setContext(session.getContext());
		BillingDelegateManager.addDelegate(this);
	}

	/**
	 * Must follow start; otherwise billingService is null here.
	 */
	public void stop() {
		BillingDelegateManager.removeDelegate(this);
		billingService.unbind();
		billingService = null;
	}
}
