package com.scoreloop.client.android.core;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;

import com.scoreloop.client.android.core.controller.PaymentProviderController;
import com.scoreloop.client.android.core.controller.PaymentProviderControllerObserver;
import com.scoreloop.client.android.core.controller.PendingPaymentProcessor;
import com.scoreloop.client.android.core.model.Payment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

/**
 * A server test that also hears how a checkout ended (outcome) and which pending payment was
 * settled (processed).
 */
public abstract class PaymentTestCase extends ServerTestCase implements PaymentProviderControllerObserver, PendingPaymentProcessor.Observer {

	protected String	outcome;
	protected long		pendingAt;
	protected Payment	processed;

	/** Like waitFor, while the main looper's clock goes on, so delayed work comes due. */
	protected static void advanceUntil(final BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	public void paymentControllerDidCancel(final PaymentProviderController controller) {
		outcome = "canceled";
	}

	public void paymentControllerDidFail(final PaymentProviderController controller, final Exception exception) {
		outcome = "failed: " + exception.getMessage();
	}

	public void paymentControllerDidSucceed(final PaymentProviderController controller) {
		outcome = "succeeded";
	}

	public void paymentControllerDidFinishWithPendingPayment(final PaymentProviderController controller) {
		outcome = "pending";
		pendingAt = SystemClock.uptimeMillis();
	}

	public void pendingPaymentProcessorDidProcessPayment(final PendingPaymentProcessor processor, final Payment payment) {
		processed = payment;
	}
}
