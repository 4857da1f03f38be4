/*
 * Tests the game items controller and the single item controller. Item lists are checked under
 * both tag modes, and the coin pack list is checked too. A single item is loaded, then its
 * download URL, then its ownership is submitted. Each step asserts on what the controller returns
 * and on the bodies the server recorded for the items path. lastSearchList pulls search_list from
 * the newest items request. condition turns its first filter condition into JSON text, which the
 * test compares as a string.
 */
package com.scoreloop.client.android.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.scoreloop.client.android.core.ServerTestCase;
import com.scoreloop.client.android.core.model.GameItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class GameItemsControllerTest extends ServerTestCase {

	/**
	 * Items path under the game id configured in the test assets; ownership and single-item paths
	 * extend it.
	 */
	private static final String	ITEMS	= "/service/games/3f6b2a10-8c4d-4e7a-9b21-5d0c7e9a4f18/items";

	@Test
	public void listsItemsAndCoinPacksByTags() throws Exception {
		startClient();
		final GameItemsController controller = new GameItemsController(this);
		controller.loadGameItems();
		awaitAnswer();
		assertEquals(Arrays.asList("Sword", "Shield", "Bow"), names(controller));
		final GameItem sword = controller.getGameItems().get(0);
		assertEquals(Arrays.asList("weapon", "metal"), sword.getTags());
		// BigDecimal equality counts scale, so the amount must come back as exactly "1.99", not
		// "1.990".
		assertEquals(new BigDecimal("1.99"), sword.getLowestPrices().get(0).getAmountInUnits());
		// The third listed item has no price.
		assertTrue(controller.getGameItems().get(2).isFree());

		controller.setTags(Arrays.asList("weapon", "metal"));
		controller.loadGameItems();
		awaitAnswer();
		assertEquals(Arrays.asList("Sword"), names(controller));
		// The default tags mode sends operator exact with both tags, and only the item tagged
		// exactly weapon and metal comes back.
		assertEquals("{\"field\":\"tags\",\"operator\":\"exact\",\"value\":[\"weapon\",\"metal\"]}", condition());

		controller.setTagsMode(GameItemsController.TagsMode.REQUIRES_ONE_OR_MORE_TAGS);
		controller.loadGameItems();
		awaitAnswer();
		assertEquals(Arrays.asList("Sword", "Shield", "Bow"), names(controller));
		// With REQUIRES_ONE_OR_MORE_TAGS the same tags go out as equals_any, and all three items
		// match.
		assertEquals("{\"field\":\"tags\",\"operator\":\"equals_any\",\"value\":[\"weapon\",\"metal\"]}", condition());

		controller.setTags(Collections.<String> emptyList());
		controller.loadCoinPacks();
		awaitAnswer();
		assertEquals(Arrays.asList("Bag of coins"), names(controller));
		assertTrue(controller.getGameItems().get(0).isCoinPack());
		// The coin pack's value is 10 units, compared at scale 0.
		assertEquals(new BigDecimal("10"), controller.getGameItems().get(0).getCoinPackValue().getAmountInUnits());
		final JSONObject searchList = lastSearchList();
		assertEquals("#coin_packs_list", searchList.getString("id"));
		assertEquals("1.0", searchList.getString("game_version"));
		// With no tags set, the coin pack search sends no definition at all.
		assertFalse(searchList.has("definition"));
	}

	@Test
	public void loadsAnItemItsDownloadUrlAndSubmitsItsOwnership() throws Exception {
		startClient();
		final GameItemController controller = new GameItemController(this);
		controller.setGameItem(new GameItem("item-sword"));
		controller.loadGameItem();
		awaitAnswer();
		final GameItem item = controller.getGameItem();
		assertEquals("Sword", item.getName());
		assertFalse(item.isPurchased());

		controller.loadGameItemDownloadUrl();
		awaitAnswer();
		assertEquals("http://127.0.0.1/items/sword.zip", item.getDownloadUrl());

		controller.submitOwnership();
		awaitAnswer();
		// Submitting ownership marks the item as purchased and gives it a purchase date.
		assertTrue(item.isPurchased());
		assertNotNull(item.getPurchaseDate());
		assertEquals(1, server.receivedFor(ITEMS + "/item-sword/ownerships").size());
		// The ownerships path got one request, and the item's own path got two in this test.
		assertEquals(2, server.receivedFor(ITEMS + "/item-sword").size());
	}

	private JSONObject lastSearchList() throws Exception {
		final List<JSONObject> messages = server.receivedFor(ITEMS);
		// The body of the most recent request the server recorded for the items path.
		return messages.get(messages.size() - 1).getJSONObject("body").getJSONObject("search_list");
	}

	private String condition() throws Exception {
		return lastSearchList().getJSONObject("definition").getJSONArray("conditions").getJSONObject(0).toString();
	}

	private static List<String> names(final GameItemsController controller) {
		final List<String> names = new ArrayList<String>();
		for (final GameItem item : controller.getGameItems()) {
			names.add(item.getName());
		}
		return names;
	}
}
