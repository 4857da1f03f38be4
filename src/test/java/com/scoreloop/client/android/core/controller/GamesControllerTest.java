/*
 * Tests the games controller's range loads: featured, new, buddies, a given user's games and
 * popular. Each is checked by the game names returned and by the body of the last request recorded
 * for that path. Device-platform filtering is on by default: it adds a playable_by_device
 * condition and hides a game meant for another platform. The second test covers paging by a range
 * length of 1: next and previous ranges, the offsets sent, and IllegalStateException when no range
 * is there.
 */
package com.scoreloop.client.android.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.scoreloop.client.android.core.ServerTestCase;
import com.scoreloop.client.android.core.model.Game;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class GamesControllerTest extends ServerTestCase {

	@Test
	public void listsGamesOfEachKind() throws Exception {
		final Session session = startClient().getSession();
		final GamesController controller = new GamesController(this);
		controller.loadRangeForFeatured();
		awaitAnswer();
		// Sky Golf is featured too, but not for this device's platform
		assertEquals(Arrays.asList("Stand-in Racer"), names(controller));
		// The featured entry is the very object held as the session's game, not an equal copy.
		assertSame(session.getGame(), controller.getGames().get(0));
		final JSONObject searchList = lastBody("/service/games").getJSONObject("search_list");
		assertEquals("#featured_games", searchList.getString("id"));
		// The featured search carries one condition: playable by this session's device id.
		assertEquals("{\"field\":\"playable_by_device\",\"operator\":\"exact\",\"value\":\"" + session.getDevice().getIdentifier() + "\"}",
				searchList.getJSONObject("definition").getJSONArray("conditions").getJSONObject(0).toString());

		controller.loadRangeForNew();
		awaitAnswer();
		assertEquals(Arrays.asList("Stand-in Racer", "Towers"), names(controller));

		controller.loadRangeForBuddies();
		awaitAnswer();
		assertEquals(Arrays.asList("Towers"), names(controller));
		assertEquals("#buddy_games", lastBody("/service/users/" + session.getUser().getIdentifier() + "/games").getJSONObject("search_list").getString("id"));
		controller.loadRangeForUser(session.getUser());
		awaitAnswer();
		// The signed-in user's own games list is empty here.
		assertEquals(Arrays.asList(), names(controller));

		// With platform filtering off, the request has no search_list, and the game for another
		// platform is listed too.
		controller.setLoadsDevicesPlatformOnly(false);
		controller.loadRangeForUser(new User("user-ann"));
		awaitAnswer();
		assertEquals(Arrays.asList("Towers", "Sky Golf"), names(controller));
		assertFalse(lastBody("/service/users/user-ann/games").has("search_list"));
	}

	@Test
	public void pagesForwardAndBack() throws Exception {
		startClient();
		final GamesController controller = new GamesController(this);
		controller.setRangeLength(1);
		controller.loadRangeForPopular();
		awaitAnswer();
		assertEquals(Arrays.asList("Stand-in Racer"), names(controller));
		// A range length of 1 goes out as per_page 2; hasNextRange is true right after.
		assertEquals(2, lastBody("/service/games").getInt("per_page"));
		assertTrue(controller.hasNextRange());
		assertFalse(controller.hasPreviousRange());
		// At offset 0 there is no previous range, so the call throws at once.
		expectNoRange(() -> controller.loadPreviousRange());

		controller.loadNextRange();
		awaitAnswer();
		// Two next loads move from offset 0 to 2, the third and last game, after which there is no
		// next range.
		controller.loadNextRange();
		awaitAnswer();
		assertEquals(Arrays.asList("Word Hunt"), names(controller));
		assertEquals(2, lastBody("/service/games").getInt("offset"));
		assertFalse(controller.hasNextRange());
		expectNoRange(() -> controller.loadNextRange());

		// Going back from offset 2 with range 1 requests offset 1.
		controller.loadPreviousRange();
		awaitAnswer();
		assertEquals(Arrays.asList("Towers"), names(controller));
		assertEquals(1, lastBody("/service/games").getInt("offset"));
		assertTrue(controller.hasNextRange());
		assertTrue(controller.hasPreviousRange());
	}

	private JSONObject lastBody(final String path) throws Exception {
		final List<JSONObject> messages = server.receivedFor(path);
		return messages.get(messages.size() - 1).getJSONObject("body");
	}

	private static List<String> names(final GamesController controller) {
		final List<String> names = new ArrayList<String>();
		for (final Game game : controller.getGames()) {
			names.add(game.getName());
		}
		return names;
	}

	/**
	 * The load must throw IllegalStateException itself; returning normally fails the test.
	 */
	private static void expectNoRange(final Runnable load) {
		try {
			load.run();
			fail("loaded a range that is not there");
		} catch (final IllegalStateException e) {
			// expected
		}
	}
}
