/*
 * Runs one checkout against a payment provider. startCheckout creates a server-side payment, and
 * the response callback launches the provider while that payment is CREATED. The subclass then
 * reports the provider's outcome through handleStatus. After a charged or pending outcome the
 * payment is reloaded with growing delays until it is booked, canceled or failed, or until the
 * retries run out and it goes to the PendingPaymentProcessor. loadState tells a create response
 * (0) from a reload (1), which decides whether CREATED launches the provider or waits again.
 */
package com.scoreloop.client.android.core.paymentprovider;

import android.os.Handler;

import com.scoreloop.client.android.core.controller.NetworkException;
import com.scoreloop.client.android.core.controller.PaymentController;
import com.scoreloop.client.android.core.controller.PaymentProviderController;
import com.scoreloop.client.android.core.controller.PaymentProviderControllerObserver;
import com.scoreloop.client.android.core.controller.PendingPaymentProcessor;
import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.model.Payment;
import com.scoreloop.client.android.core.model.PaymentProvider;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.util.MainThreadHandler;

public abstract class StandardPaymentProviderController extends PaymentProviderController implements RequestControllerObserver {

    public static enum Status {
        CANCELED, FAILED, OK, PAYMENT_BOOKED, PENDING
    }

    private PaymentController paymentController;
    private final Handler handler;
    /**
     * Counts retries already posted; it is reset only when the limit is exceeded and is otherwise
     * kept across calls on this controller.
     */
    private int retryCount;
    private static final int RETRY_LIMIT = 3;
    private static final double RETRY_BASE = 500; // in ms
    /**
     * Set before each request so the shared callbacks know whether a response answers the initial
     * create or a later reload.
     */
    private int loadState;

    // reloads the payment to poll for its final state
    private final Runnable retryRunnable = new Runnable() {
        public void run() {
            loadState = 1;
            paymentController.loadPayment();
        }
    };

    protected StandardPaymentProviderController(final Session session, final PaymentProviderControllerObserver observer, final PaymentProvider paymentProvider) {
        super(session, observer, paymentProvider);
        handler = new MainThreadHandler();
    }

    @SuppressWarnings("static-method")
    protected abstract boolean hasValidPaymentData();

    @Override
    protected void startCheckout() {
        final Payment payment;

        payment = new Payment();
        payment.setPaymentProvider(getPaymentProvider());
        payment.setGameItem(getGameItem());
        payment.setPrice(getPrice());
        // Both create and load responses come back to this controller's request callbacks.
        this.paymentController = new PaymentController(getSession(), this);
        this.paymentController.setPayment(payment);
        this.loadState = 0;
        this.paymentController.createPayment();
    }

    protected final void handleStatus(final Status status, final Exception e) {
        switch (status) {
        case CANCELED:
            getObserver().paymentControllerDidCancel(this);
            break;
        case OK:
            // A charged outcome is confirmed by reloading the payment; only a BOOKED state in that
            // response reports success.
            this.loadState = 1;
            this.paymentController.loadPayment();
            break;
        case FAILED:
            getObserver().paymentControllerDidFail(this, e);
            break;
        case PENDING:
            scheduleRetry();
            break;
        case PAYMENT_BOOKED:
            getObserver().paymentControllerDidSucceed(this);
            break;
        }
    }

    protected abstract void launchProvider();

    protected final Handler getHandler() {
        return this.handler;
    }

    @Override
    public Payment getPayment() {
        // Null until startCheckout has run.
        if (this.paymentController != null) {
            return this.paymentController.getPayment();
        }
        return null;
    }

    private void scheduleRetry() {
        // With RETRY_LIMIT 3, delays are posted for counts 0 through 3, and the fifth call queues
        // the payment for background processing and reports a pending finish.
        if (this.retryCount > RETRY_LIMIT) {
            this.retryCount = 0;
            PendingPaymentProcessor.getInstance(getSession()).addPendingPayment(getPayment(), this.getPaymentProvider());
            getObserver().paymentControllerDidFinishWithPendingPayment(this);
        } else {
            // Exponential backoff: round(500 * e^n) gives 500, 1359, 3695 and 10043 ms for n = 0,
            // 1, 2, 3.
            final long delay = Math.round(RETRY_BASE * Math.exp(this.retryCount));
            this.handler.postDelayed(this.retryRunnable, delay);
            this.retryCount += 1;
        }
    }

    public void requestControllerDidFail(final RequestController requestController, final Exception exception) {
        // A failed reload is retried like a pending payment, while a failed create ends the
        // checkout with a NetworkException.
        if (this.loadState == 1) {
            scheduleRetry();
        } else {
            getObserver().paymentControllerDidFail(this, new NetworkException(exception));
        }
    }

    public void requestControllerDidReceiveResponse(final RequestController requestController) {
        if (requestController == this.paymentController) {
            final Payment payment;

            payment = getPayment();
            switch (payment.getState()) {
            case CANCELED:
                getObserver().paymentControllerDidCancel(this);
                break;
            case FAILED:
                getObserver().paymentControllerDidFail(this, new RuntimeException("payment failed"));
                break;
            case CREATED:
                // CREATED after the create request means the provider has not run yet; CREATED
                // after a reload means the charge is not confirmed, so polling continues.
                if (this.loadState == 0) {
                    if (hasValidPaymentData()) {
                        launchProvider();
                    } else {
                        getObserver().paymentControllerDidFail(this, new Exception("invalid payment method data"));
                    }
                } else {
                    scheduleRetry();
                }
                break;
            case BOOKED:
                getObserver().paymentControllerDidSucceed(this);
                break;
            case PENDING:
                scheduleRetry();
                break;
            default:
                break;
            }
        }
    }
}
