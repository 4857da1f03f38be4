/*
 * Lets several callers wait on one Terms of Service check: continuations queue up, only the first
 * one starts a controller query, and when the controller finishes every queued continuation gets
 * the same result and error before the session records the outcome.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Continuation;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.StandardTermsOfServiceStore;
import com.scoreloop.client.android.core.model.TermsOfService;
import com.scoreloop.client.android.core.model.TermsOfServiceStore;

import java.util.ArrayList;
import java.util.List;

public class StandardTermsOfServiceManager implements TermsOfServiceControllerObserver, TermsOfServiceManager {
    private final Session session;
    private final TermsOfServiceController controller;
    /**
     * Null while no query is running; once non-null, later callers join the running query instead
     * of starting another.
     */
    private List<Continuation<Boolean>> pendingContinuations;
    private final TermsOfServiceStore store;

    public StandardTermsOfServiceManager(Session session) {
        this.session = session;
        this.controller = new TermsOfServiceController(this.session, this);
        this.store = new StandardTermsOfServiceStore(this.session.getContext());
    }

    public final boolean isUpToDate() {
        return controller.isUpToDate();
    }

    public void termsOfServiceControllerDidFinish(TermsOfServiceController controller, Boolean result) {
        // The list is detached before resuming, so a continuation that waits again starts a new
        // query.
        final List<Continuation<Boolean>> pending = pendingContinuations;
        pendingContinuations = null;
        final Exception error;
        // true gives no error, false a TermsOfServiceException, null a RequestControllerException
        // with code -1.
        if (result != null) {
            error = result ? null : new TermsOfServiceException();
        } else {
            error = new RequestControllerException(-1);
        }
        if (pending != null) {
            for (final Continuation<Boolean> pendingContinuation : pending) {
                pendingContinuation.withValue(result, error);
            }
        }
        session.setTermsOfServiceAccepted(result);
    }

    public final void awaitTermsAccepted(Continuation<Boolean> completion) {
        // A rejection already on record completes at once with false and starts no query.
        if (session.getUsersTermsOfService().getStatus() == TermsOfService.Status.REJECTED) {
            completion.withValue(false, new TermsOfServiceException());
        } else if (pendingContinuations == null) {
            pendingContinuations = new ArrayList<Continuation<Boolean>>();
            pendingContinuations.add(completion);
            controller.query(null);
        } else {
            pendingContinuations.add(completion);
        }
    }

    public final TermsOfServiceStore getStore() {
        return store;
    }
}
