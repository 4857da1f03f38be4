package com.scoreloop.client.android.core.util;

/**
 * A place that keeps one object of type T. load() is typed Object so that stores built on
 * {@link PreferencesStore} (which loads a JSONSerializable) can implement it; callers cast.
 */
public interface Store<T> {

    /**
     * Callers cast the result to T. Nothing here checks that the cast holds.
     */
    Object load();
}
