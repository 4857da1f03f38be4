/*
 * Tests achievements kept in DbAchievementsStore: submitting through AchievementController and
 * merging the server's identifier, moving entries in from SharedPreferencesAchievementsStore,
 * reading values back in a new store, and the limits setValue and incrementValue enforce. Stores
 * save on a disk thread, so flushDisk runs before a new store reads the database, and each test
 * starts with the static database helper cleared.
 */
package com.scoreloop.client.android.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.scoreloop.client.android.core.ServerTestCase;
import com.scoreloop.client.android.core.controller.AchievementController;
import com.scoreloop.client.android.core.util.DiskAsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class AchievementTest extends ServerTestCase {

	private AwardList	awards;
	/**
	 * The ten_wins award, the one most steps here change; its top value is 10.
	 */
	private Award		tenWins;

	/** The store keeps one database helper for the process; each test here starts as a new process would. */
	@Before
	public void forgetTheDatabase() throws Exception {
		// Relies on a static field named instance; setting it to null makes the next store open
		// the database anew.
		final Field instance = DbAchievementsStore.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		awards = AwardList.loadFromAssets(context());
		tenWins = awards.getAwardWithIdentifier("ten_wins");
	}

	@Test
	public void submitAchievementMergesTheServersAnswer() throws Exception {
		final Session session = startClient().getSession();
		final Achievement achievement = new Achievement(tenWins, null, new DbAchievementsStore(context(), awards, "player", session.getUser()));
		// setAchieved raises the value to the award's top, 10, which is the achieved_count sent
		// below.
		achievement.setAchieved();
		assertTrue(achievement.needsSubmit());

		final AchievementController controller = new AchievementController(this);
		controller.setAchievement(achievement);
		controller.submitAchievement();
		awaitAnswer();
		// The server's answer gives the achievement an identifier and clears its need to submit.
		assertNotNull(achievement.getIdentifier());
		assertFalse(achievement.needsSubmit());
		final JSONObject sent = server.receivedFor("/service/games/3f6b2a10-8c4d-4e7a-9b21-5d0c7e9a4f18/achievements").get(0)
				.getJSONObject("body").getJSONObject("achievement");
		assertEquals("stand-in.racer.awards", sent.getString("achievable_list_id"));
		assertEquals("ten_wins", sent.getString("achievable_identifier"));
		assertEquals(10, sent.getInt("achieved_count"));
		assertEquals(session.getUser().getIdentifier(), sent.getString("user_id"));

		// Lets the save finish, so that a new store reads the identifier back from the database.
		flushDisk();
		assertEquals(achievement.getIdentifier(), new DbAchievementsStore(context(), awards, "player", session.getUser()).getAchievement(tenWins)
				.getIdentifier());
	}

	@Test
	public void progressIsKeptEncryptedAndOldPreferencesMoveIn() throws Exception {
		final User user = startClient().getSession().getUser();
		final Award firstRace = awards.getAwardWithIdentifier("first_race");
		final SharedPreferencesAchievementsStore old = new SharedPreferencesAchievementsStore(context(), "player");
		// first_race is written as achieved into the old preferences store, and the database store
		// moves it in below.
		new Achievement(firstRace, null, old).setAchieved();
		old.load();
		flushDisk();

		final Achievement achievement = new Achievement(tenWins, null, new DbAchievementsStore(context(), awards, "player", user));
		achievement.setValue(3);
		achievement.incrementValue();
		// the answer to a submit of 3 leaves 4 to be submitted
		achievement.merge(new Achievement(tenWins.getCatalog(), new JSONObject().put("achievable_identifier", "ten_wins").put("achievable_type", "Award")
				.put("achieved_count", 3)), true);
		flushDisk();

		final DbAchievementsStore store = new DbAchievementsStore(context(), awards, "player", user);
		assertEquals(4, store.getAchievement(tenWins).getValue());
		assertTrue(store.getAchievement(tenWins).needsSubmit());
		assertEquals(achievement.getLocalId(), store.getAchievement(tenWins).getLocalId());
		// first_race moved over still unsubmitted, and the old store no longer holds it.
		assertTrue(store.getAchievement(firstRace).isAchieved());
		assertTrue(store.getAchievement(firstRace).needsSubmit());
		assertTrue(store.isAvailable());
		assertNull(old.getAchievement(firstRace));
		final Cursor cursor = SQLiteDatabase.openDatabase(context().getDatabasePath("achievements.db").getPath(), null, 0).rawQuery(
				"SELECT data FROM achievements", null);
		while (cursor.moveToNext()) {
			// Read as ISO-8859-1, one char per byte, each stored blob must not contain the plain
			// key achieved_count.
			assertFalse(new String(cursor.getBlob(0), "ISO-8859-1").contains("achieved_count"));
		}
		cursor.close();

		expectRefused(() -> achievement.setValue(2)); // below the current value
		expectRefused(() -> achievement.setValue(11)); // outside the award's range
		achievement.setAchieved();
		expectRefused(() -> achievement.incrementValue());
		// The refused calls leave the value at 10, set by setAchieved.
		assertEquals(10, achievement.getValue());
		try {
			// Built from the award alone, the achievement has no store and must refuse the change
			// with IllegalStateException.
			new Achievement(tenWins).setValue(1);
			fail("set a value without a store");
		} catch (final IllegalStateException e) {
			// expected
		}
	}

	/** Waits until the saves already queued on the disk thread are done. */
	private static void flushDisk() throws Exception {
		new DiskAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				return null;
			}
		}.execute().get(TimeUnit.SECONDS);
	}

	/**
	 * Only IllegalArgumentException is expected; any other exception propagates and fails the
	 * test.
	 */
	private static void expectRefused(final Runnable change) {
		try {
			change.run();
			fail("value accepted");
		} catch (final IllegalArgumentException e) {
			// expected
		}
	}
}
