/*
 * Terms of service manager that treats the terms as always accepted. isUpToDate returns true,
 * awaitTermsAccepted calls its continuation at once with true, and getStore returns a store that
 * holds ACCEPTED terms and ignores saves, so no terms ever need to be shown or stored.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Continuation;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.TermsOfService;
import com.scoreloop.client.android.core.model.TermsOfServiceStore;
import com.scoreloop.client.android.core.util.NullStore;

public class NullTermsOfServiceManager implements TermsOfServiceManager {

    /**
     * Seeded with an ACCEPTED TermsOfService; save does nothing, so the stored value never
     * changes.
     */
    final class NullTermsStore extends NullStore<TermsOfService> implements TermsOfServiceStore {

        public NullTermsStore() {
            super(new TermsOfService(TermsOfService.Status.ACCEPTED));
        }

        @Override
        public final void save(TermsOfService object) {
        }
    }

    private final TermsOfServiceStore store;

    public NullTermsOfServiceManager(final Session session) {
        this.store = new NullTermsStore();
    }

    @Override
    public final boolean isUpToDate() {
        return true;
    }

    @Override
    public final void awaitTermsAccepted(final Continuation<Boolean> continuation) {
        // Calls the continuation at once on the caller's thread, passing true and a null second
        // argument.
        continuation.withValue(true, null);
    }

    @Override
    public final TermsOfServiceStore getStore() {
        return store;
    }
}
