package com.scoreloop.client.android.core.util;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads typed values out of a JSON object for an entity's setters.
 * <p>
 * The has... methods answer whether a value is there to set: false when the key is missing (or
 * the object is null), and false for a JSON null under REQUIRES_NON_NULL_VALUE. When they answer
 * true, the value is kept and getValue() / getLastValue() give it.
 * <p>
 * The get... methods return the value at once. KeyMode says what a missing key gives:
 * THROWS_WHEN_NO_KEY a JSONException, USE_NULL_WHEN_NO_KEY null, COERCE_NULL_WHEN_NO_KEY the
 * type's empty value. ValueMode says what a JSON null gives: REQUIRES_NON_NULL_VALUE a
 * JSONException, ALLOWS_NULL_VALUE null, ALLOWS_AND_COERCES_NULL_VALUE the type's empty value.
 * The empty values are 0, false, "", an empty JSONObject / JSONArray; a date has none (null).
 * <p>
 * A value of another type than asked for throws JSONException, except that any value reads as its
 * text (as org.json's getString does), and numbers and numeric strings read as integers. Dates are
 * read with {@link Formats#DATE_FORMAT}.
 * <p>
 * Older callers use hasString/.../getValue(), getString, getInteger, getJSONObject, extractValue;
 * newer ones hasStringValue/.../getLastValue(), getStringValue, getIntValue, getValue(json, key,
 * ...). Both families share one implementation.
 */
public class SetterIntent {

    public enum KeyMode {
        THROWS_WHEN_NO_KEY, USE_NULL_WHEN_NO_KEY, COERCE_NULL_WHEN_NO_KEY
    }

    public enum ValueMode {
        REQUIRES_NON_NULL_VALUE, ALLOWS_NULL_VALUE, ALLOWS_AND_COERCES_NULL_VALUE
    }

    /**
     * ANY keeps the value as org.json holds it. DATE has no empty value, so coercing a date gives
     * null.
     */
    private enum Type {
        ANY, STRING, INTEGER, BOOLEAN, DATE, JSON_OBJECT, JSON_ARRAY;

        Object emptyValue() {
            switch (this) {
            case STRING:
                return "";
            case INTEGER:
                return Integer.valueOf(0);
            case BOOLEAN:
                return Boolean.FALSE;
            case JSON_OBJECT:
                return new JSONObject();
            case JSON_ARRAY:
                return new JSONArray();
            default:
                return null;
            }
        }
    }

    /**
     * Every has/get call overwrites this, so read getValue() or getLastValue() before the next
     * call.
     */
    private Object lastValue;

    // older form

    public boolean extractValue(final JSONObject json, final String key, final ValueMode valueMode) throws JSONException {
        // The value is kept uncast, as a String, Number, Boolean, JSONObject or JSONArray.
        return has(json, key, Type.ANY, valueMode);
    }

    public boolean hasString(final JSONObject json, final String key, final ValueMode valueMode) throws JSONException {
        return has(json, key, Type.STRING, valueMode);
    }

    public boolean hasDate(final JSONObject json, final String key, final ValueMode valueMode) throws JSONException {
        return has(json, key, Type.DATE, valueMode);
    }

    public boolean hasBoolean(final JSONObject json, final String key, final ValueMode valueMode) throws JSONException {
        return has(json, key, Type.BOOLEAN, valueMode);
    }

    public boolean hasJSONObject(final JSONObject json, final String key, final ValueMode valueMode) throws JSONException {
        return has(json, key, Type.JSON_OBJECT, valueMode);
    }

    /** The value of the last has... or get... call. */
    public Object getValue() {
        return lastValue;
    }

    public String getString(final JSONObject json, final String key, final KeyMode keyMode, final ValueMode valueMode) throws JSONException {
        return (String) get(json, key, Type.STRING, keyMode, valueMode);
    }

    public Integer getInteger(final JSONObject json, final String key, final KeyMode keyMode, final ValueMode valueMode) throws JSONException {
        return (Integer) get(json, key, Type.INTEGER, keyMode, valueMode);
    }

    public JSONObject getJSONObject(final JSONObject json, final String key, final KeyMode keyMode, final ValueMode valueMode) throws JSONException {
        return (JSONObject) get(json, key, Type.JSON_OBJECT, keyMode, valueMode);
    }

    // newer form

    public boolean hasStringValue(final JSONObject json, final String key, final ValueMode valueMode) throws JSONException {
        return has(json, key, Type.STRING, valueMode);
    }

    public boolean hasIntegerValue(final JSONObject json, final String key, final ValueMode valueMode) throws JSONException {
        return has(json, key, Type.INTEGER, valueMode);
    }

    public boolean hasBooleanValue(final JSONObject json, final String key, final ValueMode valueMode) throws JSONException {
        return has(json, key, Type.BOOLEAN, valueMode);
    }

    public boolean hasDateValue(final JSONObject json, final String key, final ValueMode valueMode) throws JSONException {
        return has(json, key, Type.DATE, valueMode);
    }

    public boolean hasJSONObjectValue(final JSONObject json, final String key, final ValueMode valueMode) throws JSONException {
        return has(json, key, Type.JSON_OBJECT, valueMode);
    }

    public boolean hasJSONArrayValue(final JSONObject json, final String key, final ValueMode valueMode) throws JSONException {
        return has(json, key, Type.JSON_ARRAY, valueMode);
    }

    /** The value of the last has... or get... call. */
    public Object getLastValue() {
        return lastValue;
    }

    /** The value as text, e.g. a number as written: "12.50". */
    public String getValue(final JSONObject json, final String key, final KeyMode keyMode, final ValueMode valueMode) throws JSONException {
        // This is the same read as getStringValue. The no-argument getValue() only returns the
        // kept value.
        return (String) get(json, key, Type.STRING, keyMode, valueMode);
    }

    public String getStringValue(final JSONObject json, final String key, final KeyMode keyMode, final ValueMode valueMode) throws JSONException {
        return (String) get(json, key, Type.STRING, keyMode, valueMode);
    }

    /** Throws NullPointerException where the modes let a null through. */
    public int getIntValue(final JSONObject json, final String key, final KeyMode keyMode, final ValueMode valueMode) throws JSONException {
        // With COERCE_NULL_WHEN_NO_KEY and ALLOWS_AND_COERCES_NULL_VALUE, a missing key or a JSON
        // null gives 0.
        return (Integer) get(json, key, Type.INTEGER, keyMode, valueMode);
    }

    // shared implementation

    private boolean has(final JSONObject json, final String key, final Type type, final ValueMode valueMode) throws JSONException {
        // A JSON null under ALLOWS_NULL_VALUE answers true and keeps null. Under
        // ALLOWS_AND_COERCES_NULL_VALUE it answers true and keeps the empty value.
        if (json == null || !json.has(key) || (json.isNull(key) && valueMode == ValueMode.REQUIRES_NON_NULL_VALUE)) {
            lastValue = null;
            return false;
        }
        get(json, key, type, KeyMode.THROWS_WHEN_NO_KEY, valueMode);
        return true;
    }

    private Object get(final JSONObject json, final String key, final Type type, final KeyMode keyMode, final ValueMode valueMode) throws JSONException {
        // This is cleared first, so a throw leaves null behind rather than an earlier call's
        // value.
        lastValue = null;
        // A null json object is handled like a missing key.
        if (json == null || !json.has(key)) {
            if (keyMode == KeyMode.THROWS_WHEN_NO_KEY) {
                throw new JSONException("No value for " + key);
            }
            if (keyMode == KeyMode.COERCE_NULL_WHEN_NO_KEY) {
                lastValue = type.emptyValue();
            }
            return lastValue;
        }
        // This is checked before read(), because getString would otherwise give a JSON null as the
        // text "null".
        if (json.isNull(key)) {
            if (valueMode == ValueMode.REQUIRES_NON_NULL_VALUE) {
                throw new JSONException("Null value for " + key);
            }
            if (valueMode == ValueMode.ALLOWS_AND_COERCES_NULL_VALUE) {
                lastValue = type.emptyValue();
            }
            return lastValue;
        }
        lastValue = read(json, key, type);
        return lastValue;
    }

    private static Object read(final JSONObject json, final String key, final Type type) throws JSONException {
        switch (type) {
        case STRING:
            return json.getString(key);
        case INTEGER:
            // getInt truncates numbers and parses numeric strings: 12.9 gives 12, "7" gives 7.
            // Other text throws.
            return Integer.valueOf(json.getInt(key));
        case BOOLEAN:
            return Boolean.valueOf(json.getBoolean(key));
        case DATE:
            final String text = json.getString(key);
            try {
                return Formats.DATE_FORMAT.parse(text);
            } catch (ParseException e) {
                // A ParseException becomes a JSONException, so callers catch one exception type.
                throw new JSONException("Invalid date for " + key + ": " + text);
            }
        case JSON_OBJECT:
            return json.getJSONObject(key);
        case JSON_ARRAY:
            return json.getJSONArray(key);
        default:
            return json.get(key);
        }
    }
}
