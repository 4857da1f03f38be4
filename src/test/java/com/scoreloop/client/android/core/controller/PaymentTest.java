package com.scoreloop.client.android.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.scoreloop.client.android.core.PaymentTestCase;
import com.scoreloop.client.android.core.model.Client;
import com.scoreloop.client.android.core.model.GameItem;
import com.scoreloop.client.android.core.model.Payment;
import com.scoreloop.client.android.core.model.PaymentMethod;
import com.scoreloop.client.android.core.model.Price;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.paymentprovider.web.WebPaymentDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

public class PaymentTest extends PaymentTestCase {

	/**
	 * Session of the running client: startPayments sets it and the restart test replaces it,
	 * because PendingPaymentProcessor.getInstance is looked up with it.
	 */
	private Session						session;

	/** Kinds stay registered for the process's life: each test here starts and ends without them. */
	@Test
	public void loadsTheMethodsOfTurnedOnKindsThatHavePrices() throws Exception {
		final PaymentMethodsController controller = startPayments();
		assertEquals(new HashSet<String>(Arrays.asList("credit_card", "google_checkout", "game_currency")), client.getSupportedPaymentProviderKinds());
		// Google Checkout has no price for this item; PayPal is not turned on
		assertEquals(new HashSet<String>(Arrays.asList("credit_card", "game_currency")), methods.keySet());
		// BigDecimal.equals also compares scale, so the first credit card price must come back as
		// exactly 1.99 with two decimals.
		assertEquals(new BigDecimal("1.99"), methods.get("credit_card").getPrices().get(0).getAmountInUnits());
		// setCurrency must throw on a four-letter code and must not store it, so getCurrency stays
		// null afterwards.
		try {
			controller.setCurrency("EURO");
			fail("took a currency code of four letters");
		} catch (final IllegalArgumentException e) {
			assertEquals(null, controller.getCurrency());
		}
	}

	@Test
	public void createsPaysLoadsAndRefundsAPayment() throws Exception {
		startPayments();
		final PaymentController controller = new PaymentController(this);
		// The game_currency method is used so that paying takes the price from the user's balance
		// on the server, which balance() reads.
		controller.setPayment(newPayment("game_currency"));
		controller.createPayment();
		awaitAnswer();
		final Payment payment = controller.getPayment();
		assertEquals(Payment.State.CREATED, payment.getState());

		controller.pay(null);
		awaitAnswer();
		// The pay leaves 200, and the refund below brings the balance back to 500, so 300 is
		// returned.
		assertEquals(200, balance());
		// The payment is reloaded from the server before being checked as booked.
		controller.loadPayment();
		awaitAnswer();
		assertTrue(payment.isBooked());

		controller.refund(null);
		awaitAnswer();
		assertEquals(Payment.State.REFUNDED, payment.getState());
		assertEquals(500, balance());
	}

	@Test
	public void aFailedPayRaisesTheServersError() throws Exception {
		startPayments();
		final PaymentController first = new PaymentController(this);
		final PaymentController second = new PaymentController(this);
		// Both payments are created before either pays, so the second pay meets a balance the
		// first has already lowered.
		for (final PaymentController controller : Arrays.asList(first, second)) {
			controller.setPayment(newPayment("game_currency"));
			controller.createPayment();
			awaitAnswer();
		}
		first.pay(null);
		awaitAnswer();

		second.pay(null);
		// The server's 422 with error code 24 must come out of awaitAnswer as a
		// RequestControllerException, and the unpaid payment stays CREATED.
		expectError(422, 24, "insufficient balance");
		assertEquals(Payment.State.CREATED, second.getPayment().getState());
	}

	@Test
	public void webCheckoutShowsThePaymentPageAndFollowsItsAnswer() throws Exception {
		startPayments();
		final PaymentProviderController controller = checkout("credit_card");
		final String id = controller.getPayment().getIdentifier();
		// The dialog loads the provider's checkout page for this payment id with
		// scoreloop_redirect=true appended.
		assertEquals("https://payments.example/checkout/" + id + "?scoreloop_redirect=true", Shadows.shadowOf(webView()).getLastLoadedUrl());

		// The server's record is set to booked first, because the reported result follows the
		// server's state, not the page's word.
		server.payments.get(id).put("state", "booked");
		pageAnswers("booked");
		// The result arrives asynchronously, so the clock is advanced until the observer sets
		// outcome.
		advanceUntil(() -> outcome != null);
		assertEquals("succeeded", outcome);
		assertTrue(controller.getPayment().isBooked());
	}

	@Test
	public void gameCurrencyCheckoutPaysFromTheBalanceOnlyWhenItCovers() throws Exception {
		startPayments();
		checkout("game_currency");
		advanceUntil(() -> outcome != null);
		assertEquals("succeeded", outcome);
		assertEquals(200, balance());

		outcome = null;
		final int sent = server.received.size();
		// A price of 600 GLD exceeds the 200 left, and the refusal is reported at once, with no
		// clock advance.
		PaymentProviderController.getPaymentProviderController(this, methods.get("game_currency").getPaymentProvider()).checkout(activity(),
				new GameItem(ITEM), new Price(new JSONObject().put("currency", "GLD").put("amount", 600)));
		assertEquals("failed: You don't have enough Gold!", outcome);
		// The unchanged request count shows that the refused checkout sent nothing.
		assertEquals(sent, server.received.size());
	}

	@Test
	public void checkoutFollowsTheStateTheServerReports() throws Exception {
		startPayments();
		checkout("credit_card");
		pageAnswers("canceled");
		// outcome is checked without advancing the clock, so a cancel is reported synchronously.
		assertEquals("canceled", outcome);

		outcome = null;
		server.payments.get(checkout("credit_card").getPayment().getIdentifier()).put("state", "failed");
		pageAnswers("booked");
		advanceUntil(() -> outcome != null);
		assertEquals("failed: payment failed", outcome);

		// still unpaid: polled four more times, then handed to the pending payments
		outcome = null;
		final Payment payment = checkout("credit_card").getPayment();
		pageAnswers("booked");
		// Taken right after the answer, so that pendingAt, which the observer sets at the
		// hand-over, measures the whole polling span.
		final long answeredAt = SystemClock.uptimeMillis();
		advanceUntil(() -> outcome != null);
		assertEquals("pending", outcome);
		final long waited = pendingAt - answeredAt;
		// Worked bound: 500 + 1359 + 3695 + 10043 = 15597 ms at least, and under 30 seconds.
		assertTrue("waited " + waited, waited >= 500 + 1359 + 3695 + 10043 && waited < 30000);
		final PendingPaymentProcessor processor = PendingPaymentProcessor.getInstance(session);
		assertTrue(processor.hasPendingPayment(payment.getIdentifier()));
		assertTrue(processor.hasPendingPaymentForGameItem(ITEM));
		assertFalse(processor.hasPendingPaymentForGameItem("item-other"));
	}

	@Test
	public void pendingPaymentsAreKeptAcrossARestartAndSettledLater() throws Exception {
		startPayments();
		final List<String> ids = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			final PaymentController controller = new PaymentController(this);
			controller.setPayment(newPayment("credit_card"));
			controller.createPayment();
			awaitAnswer();
			ids.add(controller.getPayment().getIdentifier());
			// Each payment exists on the server and is registered as pending by hand, with no
			// checkout.
			PendingPaymentProcessor.getInstance(session).addPendingPayment(controller.getPayment(), methods.get("credit_card").getPaymentProvider());
		}
		// Destroying the client and building a new one below acts as a restart, so the pending
		// list must survive on storage.
		client.destroy();

		server.payments.get(ids.get(0)).put("state", "booked");
		server.payments.get(ids.get(1)).put("state", "booked");
		session = new Client(variant("payments"), null, null, this).getSession();
		final PendingPaymentProcessor processor = PendingPaymentProcessor.getInstance(session);
		processor.addObserver(this);
		final String id = ids.get(0);
		assertTrue(processor.hasPendingPayment(id));
		// both are settled in one pass
		advanceUntil(() -> !processor.hasPendingPayment(id) && !processor.hasPendingPayment(ids.get(1)));
		// processed holds the second id, and that payment is booked.
		assertEquals(ids.get(1), processed.getIdentifier());
		assertTrue(processed.isBooked());
		// A further client must not see the first id again, so settling also removes it from what
		// is stored.
		assertFalse(PendingPaymentProcessor.getInstance(new Client(variant("payments"), null, null, this).getSession()).hasPendingPayment(id));
	}

	/** Starts the client with the payments variant and loads the item's payment methods (by kind). */
	private PaymentMethodsController startPayments() throws Exception {
		final PaymentMethodsController controller = startPayments("payments", 3);
		session = client.getSession();
		return controller;
	}

	/**
	 * Needs methods to hold the kind, otherwise methods.get returns null and this throws
	 * NullPointerException.
	 */
	private Payment newPayment(final String kind) {
		final Payment payment = new Payment();
		payment.setPaymentProvider(methods.get(kind).getPaymentProvider());
		payment.setGameItem(new GameItem(ITEM));
		payment.setPrice(methods.get(kind).getPrices().get(0));
		return payment;
	}

	/** Checks the item out at its method's first price; a web checkout returns once its dialog shows. */
	private PaymentProviderController checkout(final String kind) throws Exception {
		final PaymentMethod method = methods.get(kind);
		final PaymentProviderController controller = PaymentProviderController.getPaymentProviderController(this, method.getPaymentProvider());
		// Captured before checkout, so the wait below needs a new dialog and not one left by an
		// earlier checkout in the same test.
		final Dialog before = ShadowDialog.getLatestDialog();
		controller.checkout(activity(), new GameItem(ITEM), method.getPrices().get(0));
		// Only methods whose provider has a key are waited on for a WebPaymentDialog.
		if (method.getPaymentProvider().getProviderKey() != null) {
			waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof WebPaymentDialog);
		}
		return controller;
	}

	private static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The page of the shown payment dialog answers as a scoreloop://payments/... link. */
	private static void pageAnswers(final String answer) {
		final WebView view = webView();
		// The link goes straight to the dialog's own WebViewClient, as the WebView would pass it
		// on navigation, and nothing is loaded.
		Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "scoreloop://payments/" + answer);
	}

	private static WebView webView() {
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/**
	 * Depth-first search of the view tree that returns the first WebView in child order, or null.
	 */
	private static WebView find(final View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// The instanceof test in the loop condition lets leaf views fall through to null without a
		// cast.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final WebView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private long balance() throws Exception {
		// Reads the first user the server holds, so it relies on exactly the one signed-in user
		// being there.
		return server.users.values().iterator().next().getJSONObject("balance").getLong("amount");
	}

	private void expectError(final int status, final int code, final String message) throws Exception {
		try {
			// If awaitAnswer returns normally there was no error and the test fails; only
			// RequestControllerException is caught.
			awaitAnswer();
			fail("no error");
		} catch (final RequestControllerException e) {
			assertEquals(status, e.getStatusCode());
			assertEquals(code, e.getErrorCode());
			assertEquals(message, e.getErrorMessage());
		}
	}
}
