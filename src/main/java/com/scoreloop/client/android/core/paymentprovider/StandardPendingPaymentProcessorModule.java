/*
 * Rechecks payments left unresolved by a checkout. Each handled payment joins a list, and while
 * the module is started, a pass copies the list into a queue and reloads the queued payments one
 * at a time through a single PaymentController. A reload showing a state other than CREATED or
 * PENDING removes the payment from the list and hands it to the PendingPaymentProcessor. Payments
 * in those two states stay for the next pass, which is scheduled 30 seconds after a pass ends with
 * payments left.
 */
package com.scoreloop.client.android.core.paymentprovider;

import android.os.Handler;

import com.scoreloop.client.android.core.controller.PaymentController;
import com.scoreloop.client.android.core.controller.PendingPaymentProcessor;
import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.model.Payment;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.util.MainThreadHandler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class StandardPendingPaymentProcessorModule implements PendingPaymentProcessor.Module, RequestControllerObserver {

    private Session session;
    private final Handler handler;
    /**
     * Null when no pass is running; a non-null queue stops startProcessing from starting a second
     * pass.
     */
    private Queue<Payment> queue;
    private PaymentController paymentController;
    private List<Payment> pendingPayments;
    private boolean started;

    public StandardPendingPaymentProcessorModule() {
        handler = new MainThreadHandler();
    }

    public final void handlePayment(final Payment payment) {
        if (pendingPayments == null) {
            pendingPayments = new ArrayList<Payment>();
        }
        pendingPayments.add(payment);
        // Nothing runs before start, and start does not begin a pass itself, so payments added
        // earlier wait for the next handlePayment.
        startProcessing();
    }

    private void processNext() {
        if (!started) {
            // The load already in flight still completes, but the pass ends here and no delayed
            // retry is scheduled.
            queue = null;
            return;
        }

        if (queue.isEmpty()) {
            queue = null;
            if (!pendingPayments.isEmpty()) {
                // after 30 seconds, try again, if there are still some payments left
                handler.postDelayed(new Runnable() {
                    public void run() {
                        startProcessing();
                    }
                }, 30 * 1000L);
            }
            return;
        }
        final Payment payment;

        payment = queue.poll();
        paymentController.setPayment(payment);
        paymentController.loadPayment();
    }

    final void startProcessing() {
        if (!started) {
            return;
        }
        if (queue != null) {
            return;
        }
        if (pendingPayments == null || pendingPayments.isEmpty()) {
            return;
        }
        if (paymentController == null) {
            paymentController = new PaymentController(session, this);
        }
        // The copy keeps removals from pendingPayments during the pass from affecting the queue.
        queue = new LinkedList<Payment>(pendingPayments);
        processNext();
    }

    public void requestControllerDidFail(final RequestController aRequestController, final Exception anException) {
        if (aRequestController == this.paymentController) {
            final StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("error loading payment: ");
            stringBuilder.append(anException);
            // A failed load keeps the payment in the list for a later pass.
            processNext();
        }
    }

    public void requestControllerDidReceiveResponse(final RequestController aRequestController) {
        if (aRequestController == this.paymentController) {
            final Payment payment = this.paymentController.getPayment();
            final Payment.State state = payment.getState();
            if (state == Payment.State.CREATED || state == Payment.State.PENDING) {
                processNext();
            } else {
                this.pendingPayments.remove(payment);
                PendingPaymentProcessor.getInstance(this.session).processPayment(payment);
                processNext();
            }
        }
    }

    public final void start(final Session session) {
        this.session = session;
        this.started = true;
    }

    public final void stop() {
        this.started = false;
    }

}
