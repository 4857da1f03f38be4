package com.scoreloop.client.android.core.controller;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A search definition sent inside a search list: all of its conditions must hold. Its JSON form
 * is {"conditions": [{"field": ..., "operator": ..., "value": ...}, ...]}.
 */
class SearchSpec {

    /**
     * Conditions are sent in the order they were added.
     */
    private final List<SearchCondition> conditions = new ArrayList<SearchCondition>();

    void addCondition(final SearchCondition condition) {
        conditions.add(condition);
    }

    /**
     * With no conditions the result is {"conditions": []}.
     */
    JSONObject toJSON() throws JSONException {
        final JSONArray array = new JSONArray();
        for (final SearchCondition condition : conditions) {
            array.put(condition.toJSON());
        }
        final JSONObject object = new JSONObject();
        object.put("conditions", array);
        return object;
    }
}
