package com.scoreloop.client.android.core.util;

/**
 * A store that keeps nothing: load() always gives the object it was made with.
 */
public class NullStore<T> implements Store<T> {

    private final T object;

    public NullStore(final T object) {
        this.object = object;
    }

    public T load() {
        // This returns the same instance every call, so changes made to it show in later loads.
        return object;
    }
}
