/*
 * Registers the Fortumo provider only after three checks: the Fortumo library class must load, the
 * listed permissions and activity must pass their checks, and a background query must report the
 * device's operator as supported. Registration then happens in onPostExecute. The controller and
 * the provider key are given as class names.
 */
package com.scoreloop.client.android.core.paymentprovider.fortumo;

import android.content.Context;
import android.os.AsyncTask;

import com.fortumo.android.Fortumo;
import com.scoreloop.client.android.core.paymentprovider.StandardPaymentProvider;

public class FortumoPaymentProvider extends StandardPaymentProvider {

    @Override
    protected final void initialize(final Context context) {
        if (isRequiredClassAvailable(context)) {
            checkPermission(context, "android.permission.ACCESS_NETWORK_STATE");
            checkPermission(context, "android.permission.SEND_SMS");
            checkPermission(context, "android.permission.RECEIVE_SMS");
            checkActivity(context, "com.fortumo.android.FortumoActivity");

            // The operator query runs off the calling thread; a false result leaves the provider
            // unregistered with no further report.
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected final Boolean doInBackground(final Void... notused) {
                    return Fortumo.isSupportedOperator(context);
                }

                @Override
                protected final void onPostExecute(final Boolean result) {
                    if (result) {
                        FortumoPaymentProvider.this.register();
                    }
                }
            }.execute(new Void[] { null });
        }
    }

    @Override
    public final String getControllerClassName() {
        return "com.scoreloop.client.android.core.paymentprovider.fortumo.FortumoPaymentProviderController";
    }

    @Override
    protected final String getRequiredClassName() {
        return "com.fortumo.android.Fortumo";
    }

    @Override
    public final String getProviderKey() {
        // The key is the standard pending-payment module's class name rather than a
        // Fortumo-specific one.
        return "com.scoreloop.client.android.core.paymentprovider.StandardPendingPaymentProcessorModule";
    }
}
