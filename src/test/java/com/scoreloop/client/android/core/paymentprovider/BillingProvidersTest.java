package com.scoreloop.client.android.core.paymentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.fortumo.android.Fortumo;
import com.fortumo.android.FortumoActivity;
import com.paypal.android.MEP.PayPalActivity;
import com.scoreloop.client.android.core.PaymentTestCase;
import com.scoreloop.client.android.core.controller.PaymentProviderController;
import com.scoreloop.client.android.core.controller.PendingPaymentProcessor;
import com.scoreloop.client.android.core.model.GameItem;
import com.scoreloop.client.android.core.model.PaymentMethod;
import com.scoreloop.client.android.core.paymentprovider.googlemarket.BillingDelegateManager;
import com.scoreloop.client.android.core.paymentprovider.googlemarket.BillingOrder;
import com.scoreloop.client.android.core.paymentprovider.googlemarket.BillingReceiver;
import com.scoreloop.client.android.core.paymentprovider.googlemarket.BillingService;
import com.scoreloop.client.android.core.paymentprovider.googlemarket.Consts;
import com.scoreloop.client.android.core.ui.ProxyActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Checkout through PayPal, Fortumo and the market's in-app billing, against their stand-ins. */
public class BillingProvidersTest extends PaymentTestCase {

	/**
	 * The same action registers BillingReceiver, forges the unasked-for orders and picks the
	 * market's answer to replay.
	 */
	private static final String					STATE_CHANGED	= "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	private MarketBillingService				market;

	@Test
	public void payPalCheckoutPaysInPayPalsActivity() throws Exception {
		startBilling();
		final PaymentProviderController controller = checkout("paypal_mobile");
		final ProxyActivity proxy = proxyStarts();
		// PayPal tells the game server of the payment, outside this machine: the test books it
		server.payments.get(controller.getPayment().getIdentifier()).put("state", "booked");
		// This must be set before providerAnswers builds the activity, because its onCreate reads
		// the answer once and resets it.
		PayPalActivity.answerNext(Activity.RESULT_OK);
		providerAnswers(proxy);
		advanceUntil(() -> outcome != null);
		assertEquals("succeeded", outcome);
	}

	@Test
	public void fortumoCheckoutPaysInFortumosActivity() throws Exception {
		startBilling();
		final PaymentProviderController controller = checkout("fortumo");
		final ProxyActivity proxy = proxyStarts();
		server.payments.get(controller.getPayment().getIdentifier()).put("state", "booked");
		// Fortumo status 2 means billed.
		FortumoActivity.answerNext(2);
		providerAnswers(proxy);
		advanceUntil(() -> outcome != null);
		assertEquals("succeeded", outcome);
	}

	@Test
	public void marketCheckoutPaysWithTheMarketsReceipt() throws Exception {
		startBilling();
		// This must be set before checkout, because the market stub reads it at REQUEST_PURCHASE.
		market.answerNextPurchase(0);
		final PaymentProviderController controller = checkout("google_market");
		// The market's notification only starts BillingService; Robolectric does not run started
		// services, so the test runs it.
		run(billingServiceStarted());
		advanceUntil(() -> outcome != null);
		assertEquals("succeeded", outcome);
		assertEquals("booked", server.payments.get(controller.getPayment().getIdentifier()).getString("state"));
	}

	@Test
	public void payPalAndFortumoResultsMapAsTheCodeSays() throws Exception {
		startBilling();
		// nothing set: the user cancels in either activity
		assertEquals("canceled", answered("paypal_mobile"));
		assertEquals("canceled", answered("fortumo"));
		// Result 2 is PayPal refusing, and error id 10001 comes into the message.
		PayPalActivity.answerNext(2);
		assertEquals("failed: payment failed: payment of 1.99 EUR to Stand-in Games refused [10001]", answered("paypal_mobile"));
		// Status 0 (not charged) counts as canceled, and 3 below counts as failed.
		FortumoActivity.answerNext(0);
		assertEquals("canceled", answered("fortumo"));
		FortumoActivity.answerNext(3);
		assertEquals("failed: failed!", answered("fortumo"));
	}

	@Test
	public void marketAnswersMapAsTheCodeSays() throws Exception {
		startBilling();
		// nothing set: the user cancels on the market's page
		checkout("google_market");
		advanceUntil(() -> outcome != null);
		assertEquals("canceled", outcome);

		// the order ends canceled: the payment stays unpaid and pending
		market.answerNextPurchase(1);
		final String id = checkout("google_market").getPayment().getIdentifier();
		run(billingServiceStarted());
		advanceUntil(() -> outcome != null);
		assertEquals("pending", outcome);
		assertEquals("created", server.payments.get(id).getString("state"));
		assertTrue(PendingPaymentProcessor.getInstance(client.getSession()).hasPendingPayment(id));

		// With billing off, the market answers every request with RESULT_BILLING_UNAVAILABLE.
		market.setBillingSupported(false);
		checkout("google_market");
		advanceUntil(() -> outcome != null);
		assertEquals("failed: RESULT_BILLING_UNAVAILABLE", outcome);
	}

	@Test
	public void onlySignedOrdersWithAnIssuedNonceCount() throws Exception {
		startBilling();
		market.answerNextPurchase(0);
		final String id = checkout("google_market").getPayment().getIdentifier();
		final Intent start = billingServiceStarted();
		final List<String> heard = new ArrayList<String>();
		final BillingDelegateManager.Delegate listener = new BillingDelegateManager.Delegate() {
			public boolean onBillingSupported(final boolean supported) {
				return false;
			}

			public boolean onPurchaseIntent(final PendingIntent pendingIntent, final Intent broadcastIntent) {
				return false;
			}

			public boolean onPurchaseStateChanged(final BillingOrder order, final String signedData, final String signature) {
				heard.add(order.getDeveloperPayload() + " " + order.getPurchaseState());
				return false;
			}

			public boolean onRequestCompleted(final String requestId, final Consts.ResponseCode resultCode) {
				return false;
			}
		};
		BillingDelegateManager.addDelegate(listener);
		try {
			// orders the library did not ask for
			context().sendBroadcast(new Intent(STATE_CHANGED).putExtra("inapp_signed_data",
					"{\"nonce\":42,\"orders\":[{\"notificationId\":\"n\",\"purchaseState\":0,\"developerPayload\":\"" + id + "\"}]}"));
			shadowOf(Looper.getMainLooper()).idle();
			// Nonce 42 was never issued, so the forged orders reach no delegate.
			assertEquals(0, heard.size());

			run(start);
			advanceUntil(() -> outcome != null);
			assertEquals("succeeded", outcome);
			assertEquals("[" + id + " PURCHASED]", heard.toString());

			// the same signed orders again: their nonce is used up
			final List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
			Intent answer = null;
			// The last state change carrying an orderId is the market's own signed answer; the
			// forged one above has no orderId.
			for (final Intent intent : sent) {
				answer = STATE_CHANGED.equals(intent.getAction()) && intent.getStringExtra("inapp_signed_data").contains("orderId") ? intent : answer;
			}
			context().sendBroadcast(answer);
			shadowOf(Looper.getMainLooper()).idle();
			// A replay with a nonce already used counts for nothing, so the count stays at one.
			assertEquals(1, heard.size());
		} finally {
			// Delegates are held statically, so a listener left registered would hear later tests'
			// orders.
			BillingDelegateManager.removeDelegate(listener);
		}
	}

	@Test
	public void pendingPaymentsAreSettledByTheirProvidersModule() throws Exception {
		startBilling();
		// The observer is what sets processed once the pending payment settles.
		PendingPaymentProcessor.getInstance(client.getSession()).addObserver(this);

		// Fortumo: charged, yet unbooked through four polls; StandardPendingPaymentProcessorModule polls on
		FortumoActivity.answerNext(1);
		final String fortumo = checkout("fortumo").getPayment().getIdentifier();
		providerAnswers(proxyStarts());
		advanceUntil(() -> outcome != null);
		assertEquals("pending", outcome);
		server.payments.get(fortumo).put("state", "booked");
		advanceUntil(() -> processed != null);
		assertEquals(fortumo, processed.getIdentifier());

		// Google Market: no order within 45 seconds; the order that comes later passes another payment's checkout
		processed = null;
		market.answerNextPurchase(0);
		final String late = checkout("google_market").getPayment().getIdentifier();
		final Intent lateStart = billingServiceStarted();
		// After 45 seconds without an order, the checkout gives up and reports pending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
		assertEquals("pending", outcome);
		market.answerNextPurchase(0);
		checkout("google_market");
		final Intent nextStart = billingServiceStarted();
		// a failed load of the payment leaves the order to come again
		final JSONObject lateOnServer = server.payments.remove(late);
		run(lateStart);
		// Wait until the client has asked the server for the removed payment, so the failed load
		// has happened.
		advanceUntil(() -> List.copyOf(server.received).stream().anyMatch(message -> message.optString("path").endsWith("/payments/" + late)));
		server.payments.put(late, lateOnServer);
		// The same start again brings the order back, as the market stub keeps orders until they
		// are confirmed.
		run(lateStart);
		advanceUntil(() -> processed != null);
		assertEquals(late, processed.getIdentifier());
		assertTrue(processed.isBooked());
		assertEquals("booked", server.payments.get(late).getString("state"));
		// The late order settles through the pending processor, so the other checkout gets no
		// outcome from it.
		assertEquals(null, outcome);
		run(nextStart);
		advanceUntil(() -> outcome != null);
		assertEquals("succeeded", outcome);
	}

	/**
	 * Starts the client with PayPal, Fortumo and Google Market turned on, the operator and the market
	 * able to bill, and loads the item's payment methods by kind.
	 */
	private void startBilling() throws Exception {
		Fortumo.setOperatorSupported(true);
		market = new MarketBillingService(context());
		market.setBillingSupported(true);
		// This makes bindService to the market hand back the stub as its binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "billing"), market);
		// Android registers the manifest's receiver; Robolectric does not here
		final IntentFilter filter = new IntentFilter(STATE_CHANGED);
		filter.addAction("com.android.vending.billing.IN_APP_NOTIFY");
		filter.addAction("com.android.vending.billing.RESPONSE_CODE");
		context().registerReceiver(new BillingReceiver(), filter, Context.RECEIVER_EXPORTED);

		startPayments("billing", 3);
	}

	/** Checks the item out at its method's price, as a game does. */
	private PaymentProviderController checkout(final String kind) throws InterruptedException {
		// Reset so that advanceUntil waits for this checkout's outcome, not the previous one.
		outcome = null;
		final PaymentMethod method = methods.get(kind);
		final PaymentProviderController controller = PaymentProviderController.getPaymentProviderController(this, method.getPaymentProvider());
		controller.checkout(Robolectric.buildActivity(Activity.class).setup().get(), new GameItem(ITEM), method.getPrices().get(0));
		// the payment is created on the server first
		waitFor(() -> controller.getPayment() != null && controller.getPayment().getIdentifier() != null || outcome != null);
		return controller;
	}

	/** The outcome of a checkout whose provider's activity answers. */
	private String answered(final String kind) throws Exception {
		checkout(kind);
		providerAnswers(proxyStarts());
		advanceUntil(() -> outcome != null);
		return outcome;
	}

	/** The proxy activity the checkout started, running: it has started the provider's activity for a result. */
	private static ProxyActivity proxyStarts() throws InterruptedException {
		final Intent[] proxy = new Intent[1];
		waitFor(() -> {
			// Started activities other than the proxy are taken off the queue and dropped.
			for (Intent intent; proxy[0] == null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				proxy[0] = ProxyActivity.class.getName().equals(intent.getComponent().getClassName()) ? intent : null;
			}
			return proxy[0] != null;
		});
		// setup runs the proxy's lifecycle, in which it starts the provider's activity.
		return Robolectric.buildActivity(ProxyActivity.class, proxy[0]).setup().get();
	}

	/** Runs the provider's activity that the proxy started and hands its result to the proxy, as Android does. */
	private static void providerAnswers(final ProxyActivity proxy) throws Exception {
		final Intent intent = shadowOf(proxy).getNextStartedActivityForResult().intent;
		// The provider stubs finish inside onCreate, so after setup their result code and result
		// intent are set.
		final Activity provider = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		shadowOf(proxy).receiveResult(intent, shadowOf(provider).getResultCode(), shadowOf(provider).getResultIntent());
	}

	/** The intent with which BillingReceiver started BillingService for the market's notification. */
	private static Intent billingServiceStarted() throws InterruptedException {
		final Intent[] start = new Intent[1];
		waitFor(() -> {
			for (Intent intent; start[0] == null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
				// Services started without an explicit component are skipped.
				start[0] = intent.getComponent() != null ? intent : null;
			}
			return start[0] != null;
		});
		return start[0];
	}

	/** Runs BillingService for the start, as Android does. */
	private static void run(final Intent start) {
		// Flags 0 and start id 1 make up one delivery of the start intent.
		Robolectric.buildService(BillingService.class, start).create().startCommand(0, 1);
	}
}
