package com.scoreloop.client.android.core.server;

import org.json.JSONObject;

/**
 * Hooks a bayeux connection calls around its traffic: transformMessage runs on each outgoing
 * message, onConnectionEvent reports events tagged with a request id and type.
 */
interface BayeuxConnectionObserver {

    /**
     * Called with a bayeux message before it is sent via network.
     *
     * @param message {@link org.json.JSONObject}
     * @return {@link org.json.JSONObject} to send.
     */
    JSONObject transformMessage(final JSONObject message);

    /**
     * Observer for secure bayeux channels.
     */
    interface SecureBayeuxConnectionObserver extends BayeuxConnectionObserver {

    }

    /**
     * A bayeux connection reported an event.
     *
     * @param requestId id of the related request
     * @param payload event payload
     * @param type event type
     */
    void onConnectionEvent(
            final Integer requestId
            , final Object payload
            , final int type
    );

}
