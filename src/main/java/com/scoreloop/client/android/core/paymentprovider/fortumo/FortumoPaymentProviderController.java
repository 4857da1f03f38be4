/*
 * Runs a Fortumo checkout on top of the standard controller. Once the server has created the
 * payment, launchProvider opens FortumoActivity through a ProxyActivity with this controller as
 * delegate. onActivityResult then maps the returned billing status to a Status for handleStatus,
 * which drives the reload, the polling or the final callback. The service id and secret come from
 * the price's attached data.
 */
package com.scoreloop.client.android.core.paymentprovider.fortumo;

import android.app.Activity;
import android.content.Intent;

import com.fortumo.android.FortumoActivity;
import com.scoreloop.client.android.core.UsedInternally;
import com.scoreloop.client.android.core.controller.PaymentProviderControllerObserver;
import com.scoreloop.client.android.core.model.PaymentProvider;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.paymentprovider.StandardPaymentProviderController;
import com.scoreloop.client.android.core.ui.ProxyActivity;

public class FortumoPaymentProviderController extends StandardPaymentProviderController implements ProxyActivity.Delegate {

    @UsedInternally
    public FortumoPaymentProviderController(final Session session, final PaymentProviderControllerObserver observer, final PaymentProvider paymentProvider) {
        super(session, observer, paymentProvider);
    }

    private String getServiceId() {
        // A missing key yields null, which hasValidPaymentData rejects before launch.
        return (String) getPrice().getAttachedData().get("service_id");
    }

    private String getSecret() {
        return (String) getPrice().getAttachedData().get("secret");
    }

    @Override
    public final void onActivityResult(final int aResult, final Intent intent) {
        // Result codes other than canceled and OK, and unlisted billing status values, are ignored
        // and produce no callback.
        if (aResult == Activity.RESULT_CANCELED) {
            handleStatus(Status.CANCELED, null);
            return;
        } else if (aResult == Activity.RESULT_OK) {
            // A missing billing status defaults to 1, so an absent extra is polled as pending
            // rather than failed.
            final int status = intent.getIntExtra("com.fortumo.android.result.BILLINGSTATUS", 1);
            switch (status) {
            case 0:
                // Payment action did not charge user
                handleStatus(Status.CANCELED, null);
                break;
            case 2:
                // Payment action was charged, so confirm purchase
                handleStatus(Status.OK, null);
                break;
            case 1:
                // Payment action is pending
                final long messageId = intent.getLongExtra("com.fortumo.android.result.MESSAGEID", -1);
                final StringBuilder sb = new StringBuilder();
                sb.append("Pending Fortumo payment with id: ");
                sb.append(messageId);
                handleStatus(Status.PENDING, null);
                break;
            case 3:
                // Payment action is not completed successfully (failed)
                handleStatus(Status.FAILED, new RuntimeException("failed!"));
                break;
            }

        }
    }

    public final void onProxyActivityStarted() {
    }

    public final void onProxyClosed() {
    }

    @Override
    protected final boolean hasValidPaymentData() {
        // Without both values the base class fails the checkout instead of launching Fortumo.
        return getServiceId() != null && getSecret() != null;
    }

    @Override
    protected final void launchProvider() {
        final Intent intent;

        intent = new Intent(getActivity(), FortumoActivity.class);
        intent.putExtra("com.fortumo.android.extra.DISPLAY_STRING", getGameItem().getName());
        // The payment identifier is available here because launchProvider only runs after the
        // create response arrives.
        intent.putExtra("com.fortumo.android.extra.PRODUCT_NAME", getPayment().getIdentifier());
        intent.putExtra("com.fortumo.android.extra.SERVICE_ID", getServiceId());
        intent.putExtra("com.fortumo.android.extra.APP_SECRET", getSecret());
        ProxyActivity.startActivityForResult(intent, getActivity(), this);
    }
}
