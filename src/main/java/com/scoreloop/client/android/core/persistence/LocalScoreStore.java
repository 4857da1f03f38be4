/*
 * Keeps scores in a SQLite table with one row per score local id: the score JSON, encoded by
 * CryptoUtil as Base64 text, sits in the score column, and the mode and last write time sit in
 * plain columns. Each public method is synchronized, opens the writable database, does one
 * operation and closes both database and helper. Scores read back get their local id from the row
 * and the User given at construction.
 */
package com.scoreloop.client.android.core.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.User;
import com.scoreloop.client.android.core.util.CryptoUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalScoreStore
{
    /**
     * onUpgrade drops the scores table and recreates it empty, so a version change loses every
     * stored score.
     */
    private static class ScoresDatabaseHelper extends SQLiteOpenHelper
    {
        ScoresDatabaseHelper(Context context)
        {
            super(context, "scores.db", null, 1);
        }

        public void dropTable(SQLiteDatabase db)
        {
            db.execSQL("DROP TABLE IF EXISTS scores;");
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE scores (" 
                    + "id TEXT NOT NULL PRIMARY KEY, " 
                    + "mode TEXT, " 
                    + "score TEXT NOT NULL, " 
                    + "last_update INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            dropTable(db);
            onCreate(db);
        }
    }

    private final ScoresDatabaseHelper databaseHelper;

    private final CryptoUtil  cryptoUtil;

    /**
     * Reassigned by openDatabase at the start of each public method and closed by closeAll at its
     * end; synchronization keeps two calls from sharing it.
     */
    private SQLiteDatabase    database;

    private User              user;

    public LocalScoreStore(Context context, String packageName, String userId, User user)
    {
        this.databaseHelper = new ScoresDatabaseHelper(context);
        this.cryptoUtil = new CryptoUtil(packageName, userId);
        this.user = user;
    }

    public synchronized void replaceScore(Score score)
    {
        ContentValues contentValues = toContentValues(score);
        openDatabase();
        // replace inserts a new row or overwrites the one with the same id, the primary key.
        database.replace("scores", null, contentValues);
        closeAll();
    }

    private void closeAll()
    {
        database.close();
        databaseHelper.close();
    }

    private ContentValues toContentValues(Score score)
    {
        ContentValues values = new ContentValues();
        values.put("id", score.getLocalId());
        values.put("mode", score.getMode());

        try
        {
            values.put("score", cryptoUtil.encryptToBase64(score.toJSON().toString()));
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }

        // Refreshed on every replace and update, so it records the last write.
        values.put("last_update", System.currentTimeMillis());

        return values;
    }

    public synchronized List<Score> getScores(Integer mode)
    {
        Cursor cursor = null;
        List<Score> scores = new ArrayList<Score>();

        try
        {
            openDatabase();

            if (mode != null)
            {
                // The mode column has TEXT affinity, so a stored mode such as 2 is kept as "2" and
                // matches the argument built by "" + mode.
                cursor = database.query("scores", null, "mode = ?", new String[]
                { "" + mode }, null, null, null);
            }
            else
            {
                cursor = database.query("scores", null, null, null, null, null, null);
            }

            if (cursor != null)
            {
                int idIndex = cursor.getColumnIndex("id");
                int scoreIndex = cursor.getColumnIndex("score");
                // The cursor starts before the first row, so moveToNext visits each row; an empty
                // table yields an empty list.
                while (cursor.moveToNext())
                {
                    Score score = new Score(new JSONObject(cryptoUtil.decryptFromBase64(cursor.getString(scoreIndex))));
                    score.setLocalId(cursor.getString(idIndex));
                    score.setUser(user);
                    scores.add(score);
                }
            }
        }
        catch (Exception e)
        {
            // Any read, decrypt or parse failure becomes a RuntimeException once finally has
            // closed the cursor and database.
            throw new RuntimeException(e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            closeAll();
        }

        return scores;
    }

    private void openDatabase()
    {
        database = databaseHelper.getWritableDatabase();
    }

    public synchronized void updateScore(Score score)
    {
        ContentValues contentValues = toContentValues(score);
        openDatabase();
        // Changes only an existing row with this local id; when none matches, nothing is written.
        database.update("scores", contentValues, "id = ?", new String[]
        { "" + score.getLocalId() });
        closeAll();
    }
}
