package com.scoreloop.client.android.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one JSONSerializable as JSON text in SharedPreferences.
 * <p>
 * Hooks: getPreferencesName() (the preferences file; by default the application's default
 * preferences), getKey() (the key the JSON is kept under), getBackupKey() (a second key the same
 * JSON is also kept under and that is read when the first holds nothing readable; by default none)
 * and createDefault() (a new object: the one stored JSON is read into, and the one load() gives
 * when nothing readable is stored, so load() never gives null).
 */
public abstract class PreferencesStore {

    private final Context context;

    protected PreferencesStore(final Context context) {
        this.context = context;
    }

    /**
     * "<package>_preferences" is the name Android gives the default preferences file, so by
     * default this is the same file PreferenceManager.getDefaultSharedPreferences opens.
     */
    protected String getPreferencesName() {
        return context.getPackageName() + "_preferences";
    }

    protected abstract String getKey();

    protected String getBackupKey() {
        return null;
    }

    protected abstract JSONSerializable createDefault();

    public JSONSerializable load() {
        final SharedPreferences preferences = getPreferences();
        JSONSerializable object = read(preferences, getKey());
        // The backup key is read only when the main key is absent or its JSON does not parse. A
        // readable main value always wins.
        if (object == null && getBackupKey() != null) {
            object = read(preferences, getBackupKey());
        }
        return object != null ? object : createDefault();
    }

    public void save(final JSONSerializable object) {
        final String text;
        try {
            // The object is serialized before the editor opens, so a JSONException leaves both
            // keys untouched.
            text = object.toJSON().toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(getKey(), text);
        if (getBackupKey() != null) {
            // Both keys get the same text in one edit, so after commit they hold the same JSON.
            editor.putString(getBackupKey(), text);
        }
        // commit() writes before it returns, so a load() right after sees the new text.
        editor.commit();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
    }

    private JSONSerializable read(final SharedPreferences preferences, final String key) {
        final String text = preferences.getString(key, null);
        if (text == null) {
            return null;
        }
        try {
            // Each read fills a new default. If fromJSON throws partway, that object is dropped
            // and nothing half-filled reaches the caller.
            final JSONSerializable object = createDefault();
            object.fromJSON(new JSONObject(text));
            return object;
        } catch (JSONException e) {
            // Text that does not parse counts as nothing stored, so load() moves on to the backup
            // key or a new default.
            return null;
        }
    }
}
