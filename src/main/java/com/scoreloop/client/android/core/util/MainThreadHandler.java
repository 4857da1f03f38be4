package com.scoreloop.client.android.core.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler that runs what is posted to it on the main thread, whichever thread creates it.
 */
public class MainThreadHandler extends Handler {

    public MainThreadHandler() {
        // It is bound to the main looper instead of the creating thread's, so it can be made on a
        // thread that has no looper.
        super(Looper.getMainLooper());
    }
}
