/*
 * Stores achievements in a SQLite database, one row per award, with each achievement serialized to
 * JSON and encrypted into a data blob next to plain lookup columns. One shared
 * AchievementsDbHelper, made by the first constructor call, owns the database. Each operation
 * opens it through openDatabase and releases it through closeDatabase, which count opens so the
 * helper is closed only when the last user lets go. On first creation the database copies
 * achievements from a SharedPreferencesAchievementsStore. On each open it clears that store and
 * resets the tables when the stored user id differs from the current user's.
 */
package com.scoreloop.client.android.core.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateUtils;

import com.scoreloop.client.android.core.util.Cryptifier;
import com.scoreloop.client.android.core.util.CryptifierException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class DbAchievementsStore implements AchievementsStore {

	/**
	 * Groups the keys of the achievements_config key/value table.
	 */
	static final class TableConfig {
		enum Keys {
			DID_QUERY_SERVER("did_query_server"), USER_ID("user_id");

			public final String keyName; // value of the key column

			private Keys(final String keyName) {
				this.keyName = keyName;
			}

			/**
			 * Builds a SQL predicate with the key name written inline; the only names used are the
			 * enum constants above.
			 */
			public final String getWhereClause() {
				return "key = '" + keyName + "'";
			}
		}
	}

	/**
	 * Owns achievements.db; its lifecycle callbacks copy over the old preferences data, tie the
	 * tables to one user and rebuild on a version change.
	 */
	final class AchievementsDbHelper extends SQLiteOpenHelper {
		private final static String DB_NAME = "achievements.db";
		private static final int DB_VERSION = 1;

		private final AwardList awards;
		private final Context context;
		private final String storeKey;
		private final User user;
		/**
		 * Set only in onCreate, so it is non-null only when the database file was created by this
		 * helper; onOpen uses that to clear the copied preferences once.
		 */
		private SharedPreferencesAchievementsStore prefsStore;

		private AchievementsDbHelper(final Context context, final AwardList awards, final String storeKey,
				final User user) {
			super(context, DB_NAME, null, DB_VERSION);
			this.context = context;
			this.awards = awards;
			this.storeKey = storeKey;
			this.user = user;
		}

		/**
		 * Runs only when the database does not exist yet: it creates the tables, copies the
		 * preferences store's achievement for each award, then records DID_QUERY_SERVER from that
		 * store's isAvailable.
		 */
		@Override
		public final void onCreate(final SQLiteDatabase db) {
			createTables(db);
			this.prefsStore = new SharedPreferencesAchievementsStore(context, storeKey);
			for (final Award award : awards.getAwards()) {
				final Achievement achievement = prefsStore.getAchievement(award);
				if (achievement != null) {
					insertAchievement(achievement, db);
				}
			}
			setDidQueryServer(db, prefsStore.isAvailable());
		}

		@Override
		public final void onOpen(final SQLiteDatabase db) {
			super.onOpen(db);

			// onOpen follows onCreate in the same open, so the preferences are cleared only after
			// the copy above; any failure while clearing is ignored.
			if (prefsStore != null) {
				try {
					prefsStore.clearAll();
				} catch (final Exception e) {
					// do nothing
				}
			}

			// The tables belong to one user. With no stored id the current one is recorded; a
			// different id drops and recreates both tables, discarding every achievement and
			// config row. A null current identifier skips the check.
			if (user.getIdentifier() != null) {
				final String userId = queryConfigValue(db, TableConfig.Keys.USER_ID);
				if (userId == null) {
					putConfigValue(db, TableConfig.Keys.USER_ID, user.getIdentifier());
				} else {
					if (!user.getIdentifier().equals(userId)) {
						dropTables(db);
						createTables(db);
					}
				}
			}
		}

		/**
		 * Any version change discards all stored data instead of migrating it.
		 */
		@Override
		public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			dropTables(db);
			createTables(db);
		}

		/**
		 * IF NOT EXISTS lets this run again on a database that already has the tables.
		 */
		private static void createTables(final SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS achievements ("
					+ "local_id TEXT PRIMARY KEY," + "achievement_id TEXT,"
					+ "award_id TEXT NOT NULL," + "date INTEGER,"
					+ "needs_submit INTEGER NOT NULL," + "data BLOB NOT NULL" + ");");
			db.execSQL("CREATE TABLE IF NOT EXISTS achievements_config ("
					+ "key STRING PRIMARY KEY,"
					+ "value TEXT NOT NULL" + ");");
		}

		private static void dropTables(final SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS achievements;");
			db.execSQL("DROP TABLE IF EXISTS achievements_config;");
		}

	}

	/**
	 * Shared by every store instance; the context, awards, storeKey and user of the first
	 * constructor call are the ones used, and later calls reuse this helper.
	 */
	private static AchievementsDbHelper instance = null;
	/**
	 * Number of openDatabase calls not yet matched by closeDatabase; the constructor also uses it
	 * as the lock that guards creation of the helper.
	 */
	private final static AtomicInteger openCount = new AtomicInteger(0);

	private final Cryptifier cryptifier;

	public DbAchievementsStore(final Context context, final AwardList awards, final String storeKey,
			final User user) {
		cryptifier = new Cryptifier(context.getPackageName(), "achievements");

		synchronized (openCount) {
			if (instance == null) {
				instance = new AchievementsDbHelper(context, awards, storeKey, user);
			}
		}
	}

	/**
	 * Each call must be paired with closeDatabase, as the callers here do in finally. fastWrites
	 * sets synchronous=OFF, trading durability for write speed; the cursor from rawQuery is closed
	 * at once.
	 */
	private static synchronized SQLiteDatabase openDatabase(final boolean fastWrites) {
		final SQLiteDatabase db = instance.getWritableDatabase();
		openCount.incrementAndGet();
		if (fastWrites) {
			db.rawQuery("PRAGMA synchronous=OFF", new String[] {}).close();
		}
		return db;
	}

	/**
	 * Example: two overlapping opens raise the count to 2; the first close leaves 1 and the
	 * database open, the second reaches 0 and closes the helper.
	 */
	private static synchronized void closeDatabase() {
		if (openCount.decrementAndGet() == 0) {
			instance.close();
		}
	}

	/**
	 * Updates by local_id first; zero rows changed means the achievement is new, so it is
	 * inserted. Any failure is rethrown wrapped in IllegalStateException.
	 */
	public final void saveAchievement(final Achievement achievement) {
		try {
			final SQLiteDatabase db = openDatabase(true);
			final int update = db.update("achievements", toContentValues(achievement),
					"local_id = ?", new String[] { achievement.getLocalId() });
			if (update == 0) {
				insertAchievement(achievement, db);
			}
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		} finally {
			closeDatabase();
		}
	}

	/**
	 * Keeps at most one achievement per award: an existing valid row for the award makes this
	 * throw, as does a failed insert (insert returns -1).
	 */
	private void insertAchievement(final Achievement achievement, final SQLiteDatabase db) {
		final Achievement alreadyThere = findAchievement(db, achievement.getAward());
		if (alreadyThere != null) {
			throw new IllegalStateException("There's already an achievement stored with that award.");
		}

		final long insert = db.insert("achievements", null, toContentValues(achievement));
		if (insert == -1) {
			throw new IllegalStateException("can't insert achievement");
		}
	}

	/**
	 * True only when the stored value is "true"; a missing row or a query error gives false.
	 */
	public final boolean isAvailable() {
		final String val = getConfigValue(TableConfig.Keys.DID_QUERY_SERVER);
		if (val != null) {
			return Boolean.valueOf(val);
		}
		return false;
	}

	/**
	 * Reads nothing; it only marks DID_QUERY_SERVER as true.
	 */
	public final void load() {
		final SQLiteDatabase db = openDatabase(true);
		try {
			setDidQueryServer(db, true);
		} finally {
			closeDatabase();
		}
	}

	private static void setDidQueryServer(final SQLiteDatabase db, final boolean isAvailable) {
		putConfigValue(db, TableConfig.Keys.DID_QUERY_SERVER,
				Boolean.valueOf(isAvailable).toString());
	}

	private static String getConfigValue(final TableConfig.Keys key) {
		final SQLiteDatabase db = openDatabase(false);
		try {
			return queryConfigValue(db, key);
		} finally {
			closeDatabase();
		}
	}

	/**
	 * Returns the first value, or null when no row matches or the query raises SQLiteException,
	 * for example when the table is missing.
	 */
	private static String queryConfigValue(final SQLiteDatabase db, final TableConfig.Keys key) {
		Cursor cursor = null;
		try {
			cursor = db.query("achievements_config", new String[] { "value" }, key.getWhereClause(),
					null, null, null, null);
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			} else {
				return null;
			}
		} catch (final SQLiteException e) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Upsert: updates the key's row and inserts only when no row matched.
	 */
	private static void putConfigValue(final SQLiteDatabase db, final TableConfig.Keys key,
			final String val) {
		final ContentValues cv = new ContentValues();
		cv.put("key", key.keyName);
		cv.put("value", val);
		final int update = db.update("achievements_config", cv, key.getWhereClause(),
				null);
		if (update == 0) {
			final long insert = db.insert("achievements_config", null, cv);
			if (insert == -1) {
				throw new IllegalStateException("can't insert new row");
			}
		}
	}

	/**
	 * The plain columns repeat fields that are also in the encrypted blob; findAchievement
	 * compares the two to accept a row. The date is stored as epoch millis or null. If encryption
	 * throws, the data column is left out.
	 */
	private ContentValues toContentValues(final Achievement achievement) {
		final ContentValues cv = new ContentValues();
		cv.put("achievement_id", achievement.getIdentifier());
		cv.put("local_id", achievement.getLocalId());
		cv.put("award_id", achievement.getAward().getIdentifier());
		cv.put("needs_submit", achievement.needsSubmit());

		Long date = null;
		if (achievement.getDate() != null) {
			date = achievement.getDate().getTime();
		}
		cv.put("date", date);

		final String serializedAchievement = serializeAchievement(achievement);
		try {
			final byte[] encrypted = cryptifier.encryptToBytes(serializedAchievement);
			cv.put("data", encrypted);
		} catch (final CryptifierException e) {
		}

		return cv;
	}

	public final Achievement getAchievement(final Award award) {
		final SQLiteDatabase db = openDatabase(false);
		try {
			return findAchievement(db, award);
		} finally {
			closeDatabase();
		}
	}

	/**
	 * Reads every row for the award, decrypts and parses each one, and keeps only rows whose
	 * columns agree with the decrypted data. Rows that fail to decrypt or parse are skipped.
	 * Returns the single match, null for none, and throws for more than one.
	 */
	private Achievement findAchievement(final SQLiteDatabase db, final Award award) {
		Cursor cursor = null;
		final List<Achievement> ret = new ArrayList<Achievement>();
		try {
			cursor = db.query("achievements", null, "award_id = ?",
					new String[] { award.getIdentifier() }, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				try {
					final byte[] encrypted = cursor.getBlob(cursor.getColumnIndex("data"));
					final Achievement achievement = parseAchievement(cryptifier
							.decryptToString(encrypted), award);
					if (achievement != null) {
						boolean ok = true;
						ok = ok
								&& equalsNullSafe(achievement.getIdentifier(), cursor
										.getString(cursor.getColumnIndex("achievement_id")));
						ok = ok
								&& equalsNullSafe(achievement.getLocalId(), cursor
										.getString(cursor.getColumnIndex("local_id")));
						ok = ok
								&& equalsNullSafe(achievement.getAward().getIdentifier(), cursor
										.getString(cursor.getColumnIndex("award_id")));
						// needs_submit is stored from a boolean, so true reads back as 1.
						ok = ok
								&& equalsNullSafe(achievement.needsSubmit(), cursor
										.getInt(cursor.getColumnIndex("needs_submit")) == 1);

						final int columnIndex = cursor.getColumnIndex("date");
						Date rowDate = null;
						if (!cursor.isNull(columnIndex)) {
							rowDate = new Date(cursor.getLong(columnIndex));
						}
						final Date achievementDate = achievement.getDate();
						// Dates must both be null, or both be set and less than a day apart.
						// Example: 1000 ms against 3,601,000 ms passes (difference 3,600,000 is
						// under 86,400,000); two days apart fails.
						if (achievementDate == null) {
							ok = ok && rowDate == null;
						} else {
							ok = ok && rowDate != null
									&& Math.abs(achievementDate.getTime() - rowDate.getTime()) < DateUtils.DAY_IN_MILLIS;
						}
						if (ok) {
							ret.add(achievement);
						}
					}
				} catch (final CryptifierException e) {
				}
				cursor.moveToNext();
			}
		} catch (final SQLiteException e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (ret.size() == 1) {
			return ret.get(0);
		} else if (ret.size() == 0) {
			return null;
		} else {
			throw new IllegalStateException("More than one achievement per award found.");
		}
	}

	/**
	 * Null equals only null; otherwise obj1.equals decides.
	 */
	private static <T> boolean equalsNullSafe(final T obj1, final T obj2) {
		if (obj1 == null) {
			return obj2 == null;
		} else {
			return obj1.equals(obj2);
		}
	}

	/**
	 * Malformed JSON yields null, so findAchievement skips that row.
	 */
	private Achievement parseAchievement(final String data, final Award award) {
		try {
			return new Achievement(award, new JSONObject(data), this);
		} catch (final JSONException e) {
			return null;
		}
	}

	private static String serializeAchievement(final Achievement achievement) {
		try {
			return achievement.toJson(true).toString();
		} catch (final JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
