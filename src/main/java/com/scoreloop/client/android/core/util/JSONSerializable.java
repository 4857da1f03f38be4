package com.scoreloop.client.android.core.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that writes itself to and reads itself from a JSON object.
 */
public interface JSONSerializable {

    JSONObject toJSON() throws JSONException;

    /**
     * The stores call this on a fresh object from createDefault.
     */
    void fromJSON(JSONObject json) throws JSONException;
}
