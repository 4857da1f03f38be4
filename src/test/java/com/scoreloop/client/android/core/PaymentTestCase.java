/*
 * Gives payment tests one shared setup and one shared observer. startPayments starts a client from
 * a packaged asset variant and waits until the expected number of payment kinds is registered. It
 * then loads the payment methods for one fixed item and files them in methods by provider kind.
 * The same instance receives checkout results and settled pending payments, storing them in
 * outcome, pendingAt and processed for subclasses to assert on after driving the looper with
 * waitFor or advanceUntil.
 */
package com.scoreloop.client.android.core;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;

import com.scoreloop.client.android.core.controller.PaymentMethodsController;
import com.scoreloop.client.android.core.controller.PaymentProviderController;
import com.scoreloop.client.android.core.controller.PaymentProviderControllerObserver;
import com.scoreloop.client.android.core.controller.PendingPaymentProcessor;
import com.scoreloop.client.android.core.model.Client;
import com.scoreloop.client.android.core.model.GameItem;
import com.scoreloop.client.android.core.model.Payment;
import com.scoreloop.client.android.core.model.PaymentMethod;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

/**
 * A server test that also hears how a checkout ended (outcome) and which pending payment was
 * settled (processed).
 */
public abstract class PaymentTestCase extends ServerTestCase implements PaymentProviderControllerObserver, PendingPaymentProcessor.Observer {

	protected static final String					ITEM	= "item-sword";

	protected Client								client;
	protected final Map<String, PaymentMethod>	methods	= new HashMap<String, PaymentMethod>();
	protected String								outcome;
	protected long									pendingAt;
	protected Payment								processed;

	/**
	 * Starts the client from a variant's properties, waits until it has turned on that many payment
	 * kinds, and loads the item's payment methods by kind.
	 */
	protected PaymentMethodsController startPayments(final String variant, final int kinds) throws Exception {
		// The client reports to this object, so the request answers counted by awaitAnswer and the
		// terms-of-service callbacks from the base class apply here too.
		client = new Client(variant(variant), null, null, this);
		// The kind count is polled while the main looper runs, so kinds registered through queued
		// work are all in place before the methods are loaded.
		waitFor(() -> client.getSupportedPaymentProviderKinds().size() == kinds);
		final PaymentMethodsController controller = new PaymentMethodsController(this);
		controller.setGameItem(new GameItem(ITEM));
		controller.loadPaymentMethods();
		// Throws the request failure if loading the methods failed, so a test never reads an empty
		// map by mistake.
		awaitAnswer();
		for (final PaymentMethod method : controller.getPaymentMethods()) {
			// Keyed by kind: a later method of the same kind replaces an earlier one.
			methods.put(method.getPaymentProvider().getKind(), method);
		}
		return controller;
	}

	/** Like waitFor, while the main looper's clock goes on, so delayed work comes due. */
	protected static void advanceUntil(final BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// Unlike idle(), idleFor moves the looper clock 100 ms ahead on each pass; a task
			// posted 1 s ahead comes due after about 10 passes.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
		}
		// Checks once more so a condition first met on the last pass still counts.
		assertTrue("timed out", condition.getAsBoolean());
	}

	public void paymentControllerDidCancel(final PaymentProviderController controller) {
		outcome = "canceled";
	}

	public void paymentControllerDidFail(final PaymentProviderController controller, final Exception exception) {
		// Keeps the exception text so a test can compare it.
		outcome = "failed: " + exception.getMessage();
	}

	public void paymentControllerDidSucceed(final PaymentProviderController controller) {
		outcome = "succeeded";
	}

	public void paymentControllerDidFinishWithPendingPayment(final PaymentProviderController controller) {
		outcome = "pending";
		// Taken from the clock that idleFor advances, so tests can compare it with later readings
		// of the same clock.
		pendingAt = SystemClock.uptimeMillis();
	}

	public void pendingPaymentProcessorDidProcessPayment(final PendingPaymentProcessor processor, final Payment payment) {
		// Only the most recently processed payment is kept.
		processed = payment;
	}
}
