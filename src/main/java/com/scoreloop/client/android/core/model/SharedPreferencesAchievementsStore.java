/*
 * Persists a user's achievements in Android shared preferences, split over two private preference
 * files named after the user id. One file holds only a flag: load sets it and isAvailable reads
 * it. The other file holds each achievement as encrypted JSON under a key built from the award
 * identifier and the achievement's id. saveAchievement serializes, encrypts and writes an entry,
 * and getAchievement scans keys by award prefix and decrypts. clearAll empties both files.
 */
package com.scoreloop.client.android.core.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.scoreloop.client.android.core.util.Cryptifier;
import com.scoreloop.client.android.core.util.CryptifierException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferencesAchievementsStore implements AchievementsStore {
    private final Context  context;
    private final Cryptifier cryptifier;
    private final String userId;

    public SharedPreferencesAchievementsStore(Context context, String userId) {
        this.context = context;
        this.userId = userId;
        // The cipher is set up from the user id, so entries written for one user are read back
        // with that same user's key.
        cryptifier = new Cryptifier(userId, "com.scoreloop.achievements.store_");
    }

    /*package*/ final void clearAll() {
        // Both the flag file and the data file are wiped, so isAvailable returns false again until
        // load runs.
        String[] prefNames = {getPrefsName(), getDataPrefsName()};
        for(String prefName : prefNames ) {
            SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();
            e.clear();
            // commit writes synchronously, so the clear has taken effect before the next file is
            // handled.
            e.commit();
        }
    }

    public final boolean isAvailable() {
        // The flag defaults to false, so a user for whom load was never called reports the store
        // as unavailable.
        return context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE).getBoolean("did_query_server", false);
    }

    private String getDataPrefsName() {
        return getPrefsName() + "_data";
    }

    private String getPrefsName() {
        return "com.scoreloop.achievements.store_" + userId;
    }

    @Override
    public final void saveAchievement(final Achievement achievement) {
        try {
            SharedPreferences sp = context.getSharedPreferences(getDataPrefsName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();
            // Encryption happens before any key is touched, so a CryptifierException leaves the
            // stored data unchanged.
            final String encryptedJson = cryptifier.encryptToBase64(serializeAchievement(achievement));
            final String awardId = achievement.getAward().getIdentifier();
            // When an achievement has both a local id and a server identifier, the entry under the
            // local id is dropped so it is not stored twice; for award "a1", local id "L" and
            // identifier "S", key "a1_L" is removed and "a1_S" is written.
            if (achievement.getLocalId() != null && achievement.getIdentifier() != null) {
                e.remove(buildKey(awardId, achievement.getLocalId()));
            }
            // The server identifier is preferred as the key suffix, falling back to the local id.
            e.putString(buildKey(awardId, achievement.getIdentifier() != null ? achievement.getIdentifier() : achievement.getLocalId()), encryptedJson);
            e.commit();
        } catch (CryptifierException e) {
            // if something is wrong with storing just skip it.
            return;
        }
    }

    private static String serializeAchievement(Achievement a) {
        try {
            // A JSONException becomes an unchecked IllegalStateException, which the
            // CryptifierException handler in saveAchievement does not catch.
            return a.toJson(true).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final Achievement getAchievement(final Award award) {
        final String awardId = award.getIdentifier();
        final SharedPreferences sp = context.getSharedPreferences(getDataPrefsName(), Context.MODE_PRIVATE);
        final List<Achievement> achievementList = new ArrayList<Achievement>();
        final Set<String> keys = sp.getAll().keySet();

        for(String storedKey : keys) {
            // Only keys of the form awardId + "_" + id belong to this award.
            if (!storedKey.startsWith(prefixKey(awardId))) {
                continue;
            }
            try {
                // sp.getString may also return data that does not decrypt; such entries are
                // skipped and do not end the scan.
                achievementList.add(createAchievement(cryptifier.decryptFromBase64(sp.getString(storedKey, null)), award));
            } catch (CryptifierException e) {
                // skip entries that fail to decrypt
            }
        }
        // fall back to an unencrypted entry stored under the bare award identifier
        if (achievementList.size() == 0 && keys.contains(awardId)) {
            // This entry is parsed as plain JSON with no decryption.
            achievementList.add(createAchievement(sp.getString(awardId, null), award));
        }

        // When several entries match, the first one collected is returned; it may be null if its
        // JSON did not parse.
        return achievementList.size() > 0 ? achievementList.get(0) : null;
    }

    private Achievement createAchievement(String json, Award award) {
        try {
            // The store itself is passed to the Achievement, so the object can refer back to this
            // store.
            return new Achievement(award, new JSONObject(json), this);
        } catch (JSONException e1) {
            // Malformed JSON yields null rather than an exception.
            return null;
        }
    }

    private static String prefixKey(String awardId) {
        return awardId + "_";
    }

    private static String buildKey(String awardId, String achievementId) {
        return prefixKey(awardId) + achievementId;
    }

    /**
     * Marks the store as available; it loads no achievement data.
     */
    @Override
    public final void load() {
        SharedPreferences sp = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("did_query_server", true);
        e.commit();
    }
}
