/*
 * Stores the Observer given at construction, which has callbacks for cancel, error and success,
 * and hands it out through a final getter.
 */
package com.scoreloop.client.android.core.socialprovider;

public abstract class AuthViewController {

    public static interface Observer {

        void onCancel();

        void onError(Throwable error);

        void onSuccess();

    }

    private final Observer observer;

    public AuthViewController(Observer observer) {
        this.observer = observer;
    }

    public final Observer getObserver() {
        return observer;
    }
}
