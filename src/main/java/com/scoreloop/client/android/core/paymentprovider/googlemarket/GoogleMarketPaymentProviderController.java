/*
 * Drives one in-app purchase through the platform billing service. startCheckout first creates a
 * payment on the server; once the server answers, it registers this object as a billing delegate
 * and requests a purchase of the product named in the price's attached data, with the payment
 * identifier as the request's payload. The delegate callbacks then drive the rest:
 * onPurchaseIntent launches the purchase screen, onRequestCompleted handles a cancel or error or
 * arms a timer, and onPurchaseStateChanged reconciles the order with the server through
 * GoogleMarketPaymentUtil. Failure, cancellation, success and pending outcomes each report to the
 * observer and then call releaseBilling, which unregisters the delegate and drops the shared
 * billingService.
 */
package com.scoreloop.client.android.core.paymentprovider.googlemarket;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.scoreloop.client.android.core.UsedInternally;
import com.scoreloop.client.android.core.controller.PaymentController;
import com.scoreloop.client.android.core.controller.PaymentProviderController;
import com.scoreloop.client.android.core.controller.PaymentProviderControllerObserver;
import com.scoreloop.client.android.core.controller.PendingPaymentProcessor;
import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.model.Continuation;
import com.scoreloop.client.android.core.model.Payment;
import com.scoreloop.client.android.core.model.PaymentProvider;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.util.MainThreadHandler;

import java.lang.reflect.Method;

public class GoogleMarketPaymentProviderController extends PaymentProviderController implements BillingDelegateManager.Delegate,
		Runnable {

	@Override
	protected void startCheckout() {
		// A billing service may already exist from an earlier prepare call, so one is created here
		// only when none exists.
		if (billingService == null) {
			prepare();
		}
		try {
			// Looks up the five-argument startIntentSender method on the activity's runtime class.
			// When the method is missing or the lookup is denied, the field is null and
			// onPurchaseIntent falls back to PendingIntent.send.
			startIntentSenderMethod = getActivity().getClass().getMethod("startIntentSender", startIntentSenderParamTypes);
		}
		catch (SecurityException se) {
			startIntentSenderMethod = null;
		}
		catch (NoSuchMethodException nsme) {
			startIntentSenderMethod = null;
		}
		
		// The billing service is released before throwing, so the exception leaves no registered
		// service behind. A price without product_id yields "", which passes this check.
		if(getProductId().startsWith("android.test.")) {
			//error, wrong product id
			releaseBilling();
			throw new IllegalArgumentException("Can not use test Product IDs. Please set up a real product!");
		}

		final Payment payment = new Payment();
		payment.setPaymentProvider(getPaymentProvider());
		payment.setGameItem(getGameItem());
		payment.setPrice(getPrice());

		// The server payment is created first so that its identifier exists before requestPurchase
		// sends it as the payload. getPayment reads through paymentController, so it only works
		// after this assignment.
		paymentController = new PaymentController(getSession(),
				new RequestControllerObserver() {
					public void requestControllerDidFail(RequestController aRequestController, final Exception anException) {
						getObserver().paymentControllerDidFail(GoogleMarketPaymentProviderController.this, anException);
						releaseBilling();
					}

					public void requestControllerDidReceiveResponse(RequestController aRequestController) {
						// The delegate is registered before the request goes out, so callbacks
						// triggered by requestPurchase can reach this controller.
						BillingDelegateManager.addDelegate(GoogleMarketPaymentProviderController.this);
						try {
							billingService.requestPurchase(
									getProductId(), getPayment().getIdentifier());
						}
						catch (BillingService.BillingException e) {
							getObserver().paymentControllerDidFail(GoogleMarketPaymentProviderController.this, e);
							releaseBilling();
						}
					}
				});
		paymentController.setPayment(payment);
		paymentController.createPayment();
	}
	
	/**
	 * Repeated calls do nothing because billingService is null after the first call. A later
	 * prepare builds a fresh service.
	 */
	public void releaseBilling() {
		if (billingService != null) {
			BillingDelegateManager.removeDelegate(this);
			billingService.unbind();
			billingService = null;
		}
	}
	
	@UsedInternally
	public GoogleMarketPaymentProviderController(Session session, PaymentProviderControllerObserver observer,
			PaymentProvider paymentProvider) {
		super(session, observer, paymentProvider);

	}

	@Override
	public Payment getPayment() {
		// Works only after startCheckout has assigned paymentController.
		return paymentController.getPayment();
	}

	/**
	 * The parameter types match Activity.startIntentSender(IntentSender, Intent, flagsMask,
	 * flagsValues, extraFlags).
	 */
	final private static Class<?>[] startIntentSenderParamTypes = { IntentSender.class, Intent.class, int.class, int.class, int.class };

	private Method startIntentSenderMethod;
	/**
	 * The argument array is reused for every reflective call and refilled each time in
	 * onPurchaseIntent.
	 */
	private final Object[] invokeArgs = new Object[5];
	/**
	 * Non-null between prepare and releaseBilling. The purchase callbacks and confirmNotification
	 * calls use it.
	 */
	BillingService billingService;
	private PaymentController paymentController;
	
	/**
	 * Created on the first RESULT_OK and never cleared, so later OK responses do not arm a second
	 * timer.
	 */
	private Handler handler;
	
	/**
	 * For example, attached data {product_id=abc} yields "abc", and data without that key yields
	 * "".
	 */
	private String getProductId() {
		if(!getPrice().getAttachedData().containsKey("product_id")) {
			return "";
		}
		return (String) getPrice().getAttachedData().get("product_id");
	}
	
	/**
	 * Billing-support notifications are not handled here. Each callback returns true only for
	 * events it claims.
	 */
	public boolean onBillingSupported(boolean supported) {
		return false;
	}

	public boolean onPurchaseStateChanged(final BillingOrder order, final String signedData, final String signature) {
		/* ignore orders that do not belong to this payment */
		final String developerPayload = order.getDeveloperPayload();
		// The payload is compared with the payment identifier ignoring case. Orders for other
		// payments are left to other delegates by returning false.
		if (developerPayload == null || !developerPayload.equalsIgnoreCase(getPayment().getIdentifier())) {
			return false;
		}		
		if (handler != null) {
			// This payment's purchase state supersedes the 45-second pending timeout, so it is
			// cancelled.
			handler.removeCallbacks(this);			
		}
		
		GoogleMarketPaymentUtil.processOrder(getSession(), order, signedData, signature, new Continuation<Payment>() {

			public void withValue(Payment updatedPayment, Exception modificationException) {
				// The timer in run may already have released billingService before the server
				// answered. prepare restores a service so that confirmNotification below has one.
				GoogleMarketPaymentProviderController.this.prepare();
				if (modificationException != null) {
					/* updating the payment on the server failed. we add it to the list of pending payments then */
					PendingPaymentProcessor.getInstance(getSession()).addPendingPayment(updatedPayment, getPaymentProvider());
					getObserver().paymentControllerDidFinishWithPendingPayment(GoogleMarketPaymentProviderController.this);
				}
				else {
					final Payment.State paymentState = updatedPayment.getState();
					new StringBuilder().append("new state is: ").append(paymentState);
					if (paymentState == Payment.State.FAILED) {
						// The notification is confirmed only for the FAILED and BOOKED states.
						// Payments in other states stay unconfirmed and are recorded as pending.
						billingService.confirmNotification(order.getNotificationId());
						getObserver().paymentControllerDidFail(GoogleMarketPaymentProviderController.this, new Exception("failed billing"));
					}
					else if (paymentState == Payment.State.BOOKED) {
						billingService.confirmNotification(order.getNotificationId());
						getObserver().paymentControllerDidSucceed(GoogleMarketPaymentProviderController.this);
					}
					else {
						/* any other state: we add it to the list of pending payments then */
						PendingPaymentProcessor.getInstance(getSession()).addPendingPayment(updatedPayment, getPaymentProvider());
						getObserver().paymentControllerDidFinishWithPendingPayment(GoogleMarketPaymentProviderController.this);
					}
				}
				// This runs after every branch, including the pending ones, so each reconciled
				// order ends this controller's use of billing.
				GoogleMarketPaymentProviderController.this.releaseBilling();
			}
		});
		return true;
	}

	public boolean onRequestCompleted(final String paymentId, final Consts.ResponseCode responseCode) {
		// Unlike onPurchaseStateChanged, this match is case-sensitive.
		if (!paymentId.equals(getPayment().getIdentifier())) {
			return false;
		}
		if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
			getObserver().paymentControllerDidCancel(this);
			releaseBilling();
		}
		else if (responseCode != Consts.ResponseCode.RESULT_OK) {
			getObserver().paymentControllerDidFail(this, new Exception(responseCode.toString()));
			releaseBilling();
		}
		else {
			/* if no purchase state arrives in time, run() treats the payment as pending */
			if (handler == null) {
				handler = new MainThreadHandler();
				// The delay is 45000 ms, or 45 seconds, posted on the main thread. run fires only
				// if onPurchaseStateChanged does not remove it first.
				handler.postDelayed(this, 45000);
			}
		}
		return true;
	}

	public boolean onPurchaseIntent(PendingIntent purchaseIntent, Intent intent) {
		if (startIntentSenderMethod != null) {
			try {
				invokeArgs[0] = purchaseIntent.getIntentSender();
				invokeArgs[1] = intent;
				// flagsMask, flagsValues and extraFlags are all zero, so the fill-in intent's
				// flags are left unchanged.
				invokeArgs[2] = Integer.valueOf(0);
				invokeArgs[3] = Integer.valueOf(0);
				invokeArgs[4] = Integer.valueOf(0);
				startIntentSenderMethod.invoke(getActivity(), invokeArgs);
			}
			catch (Exception e) {
				new StringBuilder().append("error starting activity: ").append(e);
				getObserver().paymentControllerDidFail(this, e);
				releaseBilling();
			}
		}
		else {
			try {
				// Fallback when no startIntentSender method was found: the intent is sent with
				// request code 0 and the fill-in intent.
				purchaseIntent.send(getActivity(), 0, intent);
			}
			catch (PendingIntent.CanceledException e) {
				new StringBuilder().append("error starting activity: ").append(e);
				getObserver().paymentControllerDidFail(this, e);
				releaseBilling();
			}
		}
		return true;
	}

	@Override
	public void prepare() {
		if (billingService != null) {
			/* we already have one */
			return;
		}
		billingService = new BillingService();
		billingService.setContext(getSession().getContext());
		billingService.checkBillingSupported();
	}

	/**
	 * Timer callback. The current payment is queued with PendingPaymentProcessor for later
	 * reconciliation, and the observer is told the checkout ended pending.
	 */
	public void run() {
		PendingPaymentProcessor.getInstance(getSession()).addPendingPayment(getPayment(), getPaymentProvider());
		getObserver().paymentControllerDidFinishWithPendingPayment(this);
		releaseBilling();
	}
}
