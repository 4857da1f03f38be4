package com.scoreloop.client.android.core.util;

/**
 * An object that holds resources until it is destroyed; Session.shutdown destroys its attributes.
 */
public interface Destroyable {

    /**
     * Session.shutdown calls this for its attributes that implement this interface.
     */
    void destroy();
}
