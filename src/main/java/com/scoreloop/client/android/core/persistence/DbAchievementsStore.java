/*
 * Persists one user's achievements in SQLite, each row holding a few plain columns plus the whole
 * achievement JSON passed through CryptoUtil into a blob, and keeps a did_query_server flag in a
 * key/value table. Writes update first and insert only when nothing matched. Every public method
 * is synchronized and closes the helper afterwards. When the database is first created, the helper
 * copies achievements and the flag from LocalAchievementStore, and onOpen then deletes that old
 * store.
 */
package com.scoreloop.client.android.core.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.scoreloop.client.android.core.model.Achievement;
import com.scoreloop.client.android.core.model.AchievementsStore;
import com.scoreloop.client.android.core.model.Award;
import com.scoreloop.client.android.core.model.AwardList;
import com.scoreloop.client.android.core.util.CryptoUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DbAchievementsStore implements AchievementsStore 
{
    private final AchievementsDatabaseHelper databaseHelper;
    private final CryptoUtil cryptoUtil;
    
    public DbAchievementsStore(Context context, AwardList awardList, String userId) 
    {
        // The helper is built before cryptoUtil is assigned, which works because onCreate, where
        // the helper uses cryptoUtil through insertAchievement, only runs later when a database is
        // first opened.
        databaseHelper = new AchievementsDatabaseHelper(context, awardList, userId);
        cryptoUtil = new CryptoUtil(context.getPackageName(), "achievements");
    }
    
    @Override
    public synchronized void storeAchievement(Achievement achievement) 
    {
        try 
        {
            SQLiteDatabase database = databaseHelper.getWritableDatabase();
            // Upsert keyed by local_id: repeated calls for one achievement leave a single row, and
            // a new local_id falls through to insertAchievement.
            int rowsModified = database.update("achievements", toContentValues(achievement),
                    "local_id = ?", new String[]{achievement.getLocalId()});
            
            if (rowsModified == 0)
                insertAchievement(achievement, database);
        } 
        catch (Exception e) 
        {
            // Any database or encryption failure surfaces as an unchecked IllegalStateException,
            // and the finally still closes the helper.
            throw new IllegalStateException(e);
        } 
        finally 
        {
            // Closing after each call means every public method reopens the database rather than
            // sharing an open handle.
            databaseHelper.close();
        }
    }

    private void insertAchievement(Achievement achievement, SQLiteDatabase database) 
    {
        long result = database.insert("achievements", null, toContentValues(achievement));
        
        // insert returns -1 on failure; throwing here also aborts copyFromLocalStore during
        // database creation.
        if (result == -1)
            throw new IllegalStateException("can't insert achievement");
    }
    
    @Override
    public synchronized boolean didQueryServer() 
    {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        
        try
        {
            database = databaseHelper.getReadableDatabase();
            cursor = database.query("achievements_config", new String[]{"value"}, 
                    "key = 'did_query_server'", null, null, null, null);
            
            // Boolean.valueOf is true only for the text "true", ignoring case; setDidQueryServer
            // stores "true" or "false".
            if (cursor.moveToFirst())
                return Boolean.valueOf(cursor.getString(0));
        }
        catch (Exception e) 
        {
            // Read failures count as not yet queried, whereas the write methods throw.
            return false;   
        }
        finally
        {
            if (cursor != null)
                cursor.close();
            
            databaseHelper.close();
        }
        
        return false;
    }
    
    @Override
    public synchronized void markServerQueried() 
    {
        try 
        {
            setDidQueryServer(databaseHelper.getWritableDatabase(), true);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        finally 
        {
            databaseHelper.close();
        }
    }
    
    private void setDidQueryServer(SQLiteDatabase database, boolean didQueryServer) 
    {
        ContentValues values = new ContentValues();
        values.put("key", "did_query_server");
        values.put("value", Boolean.valueOf(didQueryServer).toString());
        
        // Same update-then-insert pattern as storeAchievement, so at most one did_query_server row
        // exists.
        int rowsModified = database.update("achievements_config", values,
                "key = 'did_query_server'", null);
           
        if (rowsModified == 0) 
        {
            long rowId = database.insert("achievements_config", null, values);
            if (rowId == -1)
               throw new IllegalStateException("can't insert new row");
        }
    }

    private ContentValues toContentValues(Achievement achievement)
    {
        ContentValues values = new ContentValues();
        
        values.put("achievement_id", achievement.getIdentifier());
        values.put("local_id", achievement.getLocalId());
        values.put("award_id", achievement.getAward().getIdentifier());
        // The boolean is stored as 1 or 0, which matchesRow reads back through intToBoolean.
        values.put("needs_submit", achievement.needsSubmit());
        // A null date leaves the column null, which datesClose matches only against a null
        // achievement date.
        values.put("date", toDateMillis(achievement));
        
        String json = toJsonString(achievement);
        byte[] encrypted = cryptoUtil.encrypt(json);
        values.put("data", encrypted);
        
        return values;
    }

    @Override
    public synchronized List<Achievement> getAchievements(Award award) 
    {
        List<Achievement> achievements = new ArrayList<Achievement>();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        
        try 
        {
            database = databaseHelper.getReadableDatabase();
            cursor = database.query("achievements", null,
                    "award_id = ?", new String[] { award.getIdentifier() }, null, null, null);
            
            // On an empty result moveToFirst fails and isAfterLast is true, so the loop is skipped
            // and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) 
            {
                int columnDataIndex = cursor.getColumnIndex("data");
                byte[] encrypted = cursor.getBlob(columnDataIndex);
                String decrypted = cryptoUtil.decrypt(encrypted);
                // There is no catch in this method, so cursor or decrypt failures propagate; only
                // unparsable JSON is absorbed, as a null.
                Achievement achievement = parseAchievement(decrypted, award);
                
                // Rows whose decrypted achievement disagrees with their own plain columns are
                // skipped without notice.
                if(achievement != null && matchesRow(achievement, cursor)) 
                    achievements.add(achievement);

                cursor.moveToNext();
            }
        } 
        finally 
        {
            if (cursor != null)
                cursor.close();
            
            databaseHelper.close();
        }
        
        return achievements;
    }
    
    /**
     * All five checks must pass: four exact, null-aware equalities and one loose date comparison.
     */
    private boolean matchesRow(Achievement achievement, Cursor cursor) 
    {
        boolean identifiersEqual = objectsEqual(achievement.getIdentifier(),
                cursor.getString(cursor.getColumnIndex("achievement_id")));
        
        boolean localIdsEqual = objectsEqual(achievement.getLocalId(), cursor
                .getString(cursor.getColumnIndex("local_id")));
        
        boolean awardIdentifiersEqual = objectsEqual(achievement.getAward().getIdentifier(),
                cursor.getString(cursor.getColumnIndex("award_id")));
        
        boolean needsSubmitEqual = objectsEqual(Boolean.valueOf(achievement.needsSubmit()),
                intToBoolean(cursor.getInt(cursor.getColumnIndex("needs_submit"))));
        
        
        int dateColumnIndex = cursor.getColumnIndex("date");
        Date date = cursor.isNull(dateColumnIndex) ? null : new Date(cursor.getLong(dateColumnIndex));
        boolean datesClose = datesClose(achievement.getDate(), date);
        
        return identifiersEqual && localIdsEqual && awardIdentifiersEqual && needsSubmitEqual && datesClose;
    }

    private Boolean intToBoolean(int i)
    {
        return Boolean.valueOf(i == 1);
    }

    private Long toDateMillis(Achievement achievement)
    {
        return achievement.getDate() != null ? Long.valueOf(achievement.getDate().getTime()) : null;
    }
    
    /**
     * Two null dates match and one null does not. Otherwise the limit is 86,400,000 ms, so dates
     * 23 hours apart match and 25 hours apart do not.
     */
    private boolean datesClose(Date d1, Date d2) 
    {
        if (d1 == null)
            return d2 == null;
        
        if (d2 == null) 
            return false;
        
        // Dates less than one day apart count as equal.
        return Math.abs(d1.getTime() - d2.getTime()) < 1000 * 60 * 60 * 24;
    }
    
    private <T> boolean objectsEqual(T x, T y)
    {
        return x == null ? y == null : x.equals(y);
    }

    /**
     * Returns null for text that is not valid JSON so getAchievements can skip that row; the store
     * passes itself to each achievement.
     */
    private Achievement parseAchievement(String data, Award award) 
    {
        try
        {
            return new Achievement(award, new JSONObject(data), this);
        }
        catch(JSONException ex)
        {
            return null;
        }
    }

    private String toJsonString(Achievement achievement) 
    {
        try 
        {
            return achievement.toJson(true).toString();
        } 
        catch (JSONException e) 
        {
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Non-static so it can reuse the outer insertAchievement and setDidQueryServer while filling a
     * new database.
     */
    private class AchievementsDatabaseHelper extends SQLiteOpenHelper 
    {
        private final Context context;
        private final AwardList awardList;
        private final String userId;
        
        /**
         * Set only in onCreate, so only a helper that created the database deletes the old store;
         * it stays set, so later opens try the delete again.
         */
        private LocalAchievementStore localStore;
        
        private AchievementsDatabaseHelper(Context context, AwardList awardList, String userId) 
        {
            // Schema version 1; raising it makes onUpgrade drop and recreate both tables.
            super(context, "achievements.db", null, 1);
            this.context = context;
            this.awardList = awardList;
            this.userId = userId;
        }
        
        @Override
        public void onCreate(SQLiteDatabase database) 
        {
            createTables(database);
            copyFromLocalStore(database);
        }

        private void copyFromLocalStore(SQLiteDatabase database) 
        {
            localStore = new LocalAchievementStore(context, userId);
            
            for (Award award : awardList.getAwards())
                for (Achievement achievement : localStore.getAchievements(award))
                    insertAchievement(achievement, database);
                
            setDidQueryServer(database, localStore.didQueryServer());
        }

        private void createTables(SQLiteDatabase database) 
        {
            database.execSQL("CREATE TABLE achievements (" + 
                    "local_id TEXT PRIMARY KEY," + 
                    "achievement_id TEXT," + 
                    "award_id TEXT NOT NULL," +
                    "date INTEGER," +
                    "needs_submit INTEGER NOT NULL," +
                    "data BLOB NOT NULL);");
            
            database.execSQL("CREATE TABLE achievements_config (" + 
                    "key STRING PRIMARY KEY," + 
                    "value TEXT NOT NULL);");
        }
       
        @Override
        public void onOpen(SQLiteDatabase db) 
        {
            super.onOpen(db);
            
            if (localStore == null)
                return;
            
            try 
            {
                // Failures are ignored; onOpen runs after onCreate, so the copied rows are already
                // in the new tables.
                localStore.delete();
            }
            catch (Exception e) 
            {
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
        {
            // All rows and the did_query_server flag are lost and the local store is not copied
            // again, so didQueryServer then returns false.
            dropTables(database);
            createTables(database);
        }

        private void dropTables(SQLiteDatabase database) 
        {
            database.execSQL("DROP TABLE IF EXISTS achievements;");
            database.execSQL("DROP TABLE IF EXISTS achievements_config;");
        }
    }
}
