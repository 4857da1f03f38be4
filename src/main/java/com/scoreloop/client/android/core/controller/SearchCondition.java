package com.scoreloop.client.android.core.controller;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One condition of a search definition: a field, an operator and a value. A collection value is
 * sent as a JSON array.
 */
class SearchCondition {

    private final String field;
    private final SearchOperator operator;
    private final Object value;

    SearchCondition(final String field, final SearchOperator operator, final Object value) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    JSONObject toJSON() throws JSONException {
        final JSONObject object = new JSONObject();
        object.put("field", field);
        object.put("operator", operator.getJSONName());
        // A collection becomes a JSON array. A null value leaves the "value" key out, as
        // JSONObject.put removes it.
        if (value instanceof Collection) {
            object.put("value", new JSONArray((Collection<?>) value));
        } else {
            object.put("value", value);
        }
        return object;
    }
}
