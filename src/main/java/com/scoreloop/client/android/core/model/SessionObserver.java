/*
 * Callback contract for objects told of session changes and asked whether a session is valid.
 */
package com.scoreloop.client.android.core.model;

public interface SessionObserver {
    void onSessionChanged(Session session, Boolean isSessionUserChanged);

    boolean isSessionValid(Session session);
}
