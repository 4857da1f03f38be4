package com.scoreloop.client.android.core.paymentprovider;

import android.content.Context;

import com.scoreloop.client.android.core.model.PaymentProvider;

/**
 * Registers the provider only when the class named by getRequiredClassName() can be loaded; a
 * missing class makes initialization throw rather than skip silently.
 */
public abstract class StandardPaymentProvider extends PaymentProvider {

    @Override
    protected void initialize(final Context context) {
        if (isRequiredClassAvailable(context)) {
            register();
        }
    }

    /**
     * @return the name of the class that must be available, or null to skip the class availability check.
     */
    protected abstract String getRequiredClassName();

    protected boolean isRequiredClassAvailable(final Context context) {
        String name;

        // A null name means there is no library dependency to check, so the provider always counts
        // as available.
        if ((name = getRequiredClassName()) == null) {
            return true;
        }

        try {
            Class.forName(name);
            return true;
        }

        catch (final ClassNotFoundException e) {
            // Fails loudly so a missing library shows up when the provider is set up, not later at
            // checkout.
            throw new IllegalStateException("Could not create Payment Provider \"" + getKind() + "\". " + "Please make sure you have all the required libraries in your classpath.",
                    e);
        }
    }
}
