/*
 * Keeps scores in a local SQLite table, with each score's full JSON encrypted by a Cryptifier and
 * stored as Base64 in the score column, while mode, result, minor_result and level are copied into
 * plain columns so they can be filtered and sorted. Each public operation opens the writable
 * database, does its work and closes both the database and the helper in a finally block. Reads go
 * through queryScores, which decrypts each row, attaches the store's user and ranks rows from the
 * requested offset. The helper upgrades version 1 tables by adding the new columns and rewriting
 * rows through the store's own conversion.
 */
package com.scoreloop.client.android.core.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.ScoreOrdering;
import com.scoreloop.client.android.core.model.User;
import com.scoreloop.client.android.core.util.Cryptifier;
import com.scoreloop.client.android.core.util.CryptifierException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalScoreStore {

    /**
     * Opens "scores.db" at schema version 2, so onUpgrade runs for files created at version 1.
     */
    final class ScoreDatabaseHelper extends SQLiteOpenHelper {

        /**
         * Lets onUpgrade reuse the outer store's queryScores and toContentValues.
         */
        private LocalScoreStore store;

        ScoreDatabaseHelper(final Context context) {
            super(context, "scores.db", null, 2);
            this.store = LocalScoreStore.this;
        }

        /**
         * id is the primary key, so replace in saveScore overwrites any row with the same local
         * id.
         */
        private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS scores (id TEXT NOT NULL PRIMARY KEY, mode TEXT, score TEXT NOT NULL, last_update INTEGER, result REAL, minor_result REAL, level Integer, needs_submit Integer);";

        @Override
        public final void onCreate(final SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        @Override
        public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Version 1 tables lack the four sortable columns, so after adding them, existing rows
            // are decrypted and written back so the new columns get values taken from each score.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE scores ADD COLUMN result REAL;");
                db.execSQL("ALTER TABLE scores ADD COLUMN minor_result REAL;");
                db.execSQL("ALTER TABLE scores ADD COLUMN level Integer;");
                db.execSQL("ALTER TABLE scores ADD COLUMN needs_submit Integer;");

                // Passes the database being upgraded, not the field, and a null mode so all modes
                // are read; the limit 0 to 1000 becomes "0, 1000", so rows past the first 1000
                // keep null in the new columns.
                final List<Score> scores = store.queryScores(null, db, new ScoreOrdering(), 0, 1000);
                for (Score s : scores) {
                    db.update("scores", store.toContentValues(s), "id = ?", new String[] { s.getLocalId() + "" });
                }
            }
        }
    }

    private final ScoreDatabaseHelper dbHelper;

    /**
     * Built from the challenge and salt; encrypts the score column on write and decrypts it on
     * read.
     */
    private final Cryptifier cryptifier;

    /**
     * Set on every score that queryScores returns.
     */
    private final User user;

    /**
     * Assigned by openDatabase and closed again at the end of each public operation.
     */
    private SQLiteDatabase database;

    private final Context context;

    public LocalScoreStore(final Context context, final String challenge, final String salt, final User user) {
        this.dbHelper = new ScoreDatabaseHelper(context);
        this.cryptifier = new Cryptifier(challenge, salt);
        this.user = user;
        this.context = context;
    }

    /**
     * Deletes every score at or after offset in the given ordering, optionally limited to one
     * mode, in batches of 40, and returns how many were deleted.
     */
    public final synchronized int deleteScores(final Integer mode, final int offset, final ScoreOrdering scoreOrdering) {
        try {
            openDatabase();
            int count = 0;
            final int batchSize = 40;
            boolean foundScores = true;

            // Deleted rows shift the remaining ones, so the same offset is queried until nothing is left
            while (foundScores) {
                // With offset 10, each pass asks for limit "10, 40"; the offset stays fixed
                // because deleted rows move later rows up.
                final List<Score> scores = queryScores(mode, database, scoreOrdering, offset, offset + batchSize);
                foundScores = !scores.isEmpty();

                for (Score score : scores) {
                    count++;
                    database.delete("scores", "id = ?", new String[] { score.getLocalId() + "" });
                }
            }

            return count;
        } finally {
            closeDatabases();
        }
    }

    /**
     * replace inserts a new row or overwrites the one with the same id.
     */
    public final void saveScore(final Score score) {
        final ContentValues contentValues = toContentValues(score);
        try {
            openDatabase();
            database.replace("scores", null, contentValues);
        } finally {
            closeDatabases();
        }
    }

    /**
     * Closes the helper as well as the database, so the next openDatabase gets a fresh connection.
     */
    private void closeDatabases() {
        if (database != null) {
            database.close();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    private ContentValues toContentValues(final Score score) {
        final ContentValues contentValues = new ContentValues();

        contentValues.put("id", score.getLocalId());
        contentValues.put("mode", score.getMode());
        contentValues.put("result", score.getResult());
        contentValues.put("minor_result", score.getMinorResult());
        contentValues.put("level", score.getLevel());
        // A score with no server identifier is marked as still needing submission.
        contentValues.put("needs_submit", score.getIdentifier() == null);

        try {
            contentValues.put("score", cryptifier.encryptToBase64(score.toJSON().toString()));
        } catch (JSONException e) {
            // the score column is left unset
        } catch (CryptifierException e) {
            // the score column is left unset
        }
        // Records the time of conversion in milliseconds, so each save or update refreshes it.
        contentValues.put("last_update", System.currentTimeMillis());
        return contentValues;
    }

    /**
     * from is inclusive and to exclusive; returned ranks start at from + 1.
     */
    public final List<Score> getScores(final Integer mode, final ScoreOrdering scoreOrdering, final int from, final int to) {
        try {
            openDatabase();

            return queryScores(mode, database, scoreOrdering, from, to);
        } finally {
            closeDatabases();
        }
    }

    private List<Score> queryScores(final Integer mode, final SQLiteDatabase database, final ScoreOrdering scoreOrdering, final int from, final int to) {
        // Maps ordering columns to table column names so buildOrderClause can produce the ORDER BY
        // text.
        final Map<ScoreOrdering.Column, String> orderingMap = new HashMap<ScoreOrdering.Column, String>();
        orderingMap.put(ScoreOrdering.Column.Result, "result");
        orderingMap.put(ScoreOrdering.Column.MinorResult, "minor_result");
        orderingMap.put(ScoreOrdering.Column.Level, "level");

        final String orderBy = scoreOrdering.buildOrderClause(orderingMap);
        // SQLite reads "a, b" as offset a, count b. For example from=20, to=40 skips 20 rows and
        // returns up to 20, rows 20 to 39.
        final String limitString = "" + from + ", " + (to - from);
        Cursor cursor = null;
        final List<Score> scores = new ArrayList<Score>();

        try {
            if (mode != null) {
                // The mode is matched as text, as the mode column is declared TEXT.
                cursor = database.query("scores", null, "mode = ?", new String[] { mode + "" }, null, null, orderBy, limitString);
            } else {
                cursor = database.query("scores", null, null, null, null, null, orderBy, limitString);
            }

            if (cursor != null) {
                final int identifierColumn = cursor.getColumnIndex("id");
                final int scoreColumn = cursor.getColumnIndex("score");
                // Starts at the offset and is raised before each assignment, so with from=20 the
                // first score gets rank 21.
                int currentRank = from;

                while (cursor.moveToNext()) {
                    try {
                        final Score score = new Score(new JSONObject(cryptifier.decryptFromBase64(cursor.getString(scoreColumn))));
                        score.setLocalId(cursor.getString(identifierColumn));
                        score.setUser(this.user);
                        // Raised only after decryption and parsing succeed, so skipped rows leave
                        // no gap in the ranks.
                        currentRank++;
                        score.setRank(currentRank);
                        scores.add(score);
                    } catch (JSONException e) {
                        // Entries that can't be parsed are skipped
                    } catch (CryptifierException e) {
                        // Entries that can't be decrypted are skipped
                    }
                }
            }
        } catch (SQLiteException e) {
            // Return the scores read so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return scores;
    }

    /**
     * If the file can't be opened it is deleted and created again, losing all stored scores; a
     * second failure propagates to the caller.
     */
    private void openDatabase() {
        try {
            database = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            // We open a new database if the old one can not be opened
            context.deleteDatabase("scores.db");
            database = dbHelper.getWritableDatabase();
        }
    }

    public final void deleteScoresByMode(final Integer mode) {
        try {
            openDatabase();
            // A null mode is treated as 0, so rows stored with mode "0" are deleted.
            database.delete("scores", "mode = ?", new String[] { "" + (mode != null ? mode : 0) });
        } finally {
            closeDatabases();
        }
    }

    /**
     * Updates only the row matching the score's local id; unlike saveScore, no row is inserted
     * when none matches.
     */
    public final void updateScore(final Score score) {
        try {
            openDatabase();
            final ContentValues contentValues = toContentValues(score);
            database.update("scores", contentValues, "id = ?", new String[] { score.getLocalId() + "" });
        } finally {
            closeDatabases();
        }
    }

}
