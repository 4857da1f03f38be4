package com.scoreloop.client.android.core.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtils {

    private JSONUtils() {
    }

    public static JSONArray toJson(final Set<String> strings) {
        // The array follows the set's iteration order.
        return new JSONArray(strings);
    }

    /**
     * The object's members as a map; a JSON null becomes null, other values stay as the JSON
     * parser gave them (String, Number, Boolean, JSONObject, JSONArray).
     */
    public static Map<String, Object> toMap(final JSONObject json) throws JSONException {
        final Map<String, Object> map = new HashMap<String, Object>();
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // A member holding JSON null maps to null; containsKey still tells it apart from an
            // absent member.
            map.put(key, json.isNull(key) ? null : json.get(key));
        }
        return map;
    }
}
