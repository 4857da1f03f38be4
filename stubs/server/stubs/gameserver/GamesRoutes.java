package stubs.gameserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in game server's game lists, achievements and game items. A game is in the search lists
 * its "lists" name; a condition "playable_by_device" keeps the games whose "system" is the device's
 * system_name. The users of the data file are every signed-in user's buddies, and a user's games are
 * the "games" of that user. Items are in "#coin_packs_list" when they have a coin_pack_currency, else
 * in "#game_items_list"; a "tags" condition keeps the items with all ("exact") or any ("equals_any")
 * of the tags. Achievements and ownerships are kept in memory.
 */
final class GamesRoutes {

	static void register(final GameServer server) {
		final Map<String, JSONObject> ownerships = new HashMap<String, JSONObject>();
		server.route("GET", "/service/games", new GameServer.Route() {
			public GameServer.Reply handle(final Matcher path, final JSONObject body) throws JSONException {
				return gamesPage(server, server.data.getJSONArray("games"), body);
			}
		});
		server.route("GET", "/service/users/([^/]+)/games", new GameServer.Route() {
			public GameServer.Reply handle(final Matcher path, final JSONObject body) throws JSONException {
				final JSONArray games = new JSONArray();
				final JSONArray users = server.data.getJSONArray("users");
				for (int i = 0; i < users.length(); i++) {
					final JSONObject user = users.getJSONObject(i);
					final boolean buddy = !user.getString("id").equals(path.group(1));
					if (buddy == isList(body, "#buddy_games")) {
						final JSONArray ids = user.getJSONArray("games");
						for (int j = 0; j < ids.length(); j++) {
							games.put(server.find("games", ids.getString(j)));
						}
					}
				}
				return gamesPage(server, games, body);
			}
		});
		server.route("POST", "/service/games/([^/]+)/achievements", new GameServer.Route() {
			final List<JSONObject>	achievements	= new ArrayList<JSONObject>();

			public GameServer.Reply handle(final Matcher path, final JSONObject body) throws JSONException {
				final JSONObject sent = body.getJSONObject("achievement");
				for (final JSONObject known : achievements) {
					if (known.getString("user_id").equals(sent.getString("user_id"))
							&& known.getString("achievable_list_id").equals(sent.getString("achievable_list_id"))
							&& known.getString("achievable_identifier").equals(sent.getString("achievable_identifier"))) {
						known.put("achieved_count", Math.max(known.getInt("achieved_count"), sent.getInt("achieved_count")));
						return new GameServer.Reply(200, new JSONObject().put("achievement", known));
					}
				}
				sent.put("id", server.newId("achievement"));
				achievements.add(sent);
				return new GameServer.Reply(201, new JSONObject().put("achievement", sent));
			}
		});
		server.route("GET", "/service/games/([^/]+)/items", new GameServer.Route() {
			public GameServer.Reply handle(final Matcher path, final JSONObject body) throws JSONException {
				final JSONObject searchList = body.getJSONObject("search_list");
				final boolean coinPacks = "#coin_packs_list".equals(searchList.getString("id"));
				final JSONArray items = server.data.getJSONArray("items");
				final JSONArray result = new JSONArray();
				for (int i = 0; i < items.length(); i++) {
					final JSONObject item = items.getJSONObject(i);
					if (item.has("coin_pack_currency") == coinPacks && hasTags(item, searchList)) {
						result.put(new JSONObject().put("item", itemFor(item, ownerships.get(item.getString("id") + " " + body.optString("user_id")))));
					}
				}
				return new GameServer.Reply(200, new JSONObject().put("items", result));
			}
		});
		server.route("GET", "/service/games/([^/]+)/items/([^/]+)", new GameServer.Route() {
			public GameServer.Reply handle(final Matcher path, final JSONObject body) throws JSONException {
				final JSONObject item = server.find("items", path.group(2));
				if (item == null) {
					return GameServer.error(404, 0, "no such item");
				}
				return new GameServer.Reply(200, new JSONObject().put("item", itemFor(item, ownerships.get(item.getString("id") + " " + body.optString("user_id")))));
			}
		});
		server.route("POST", "/service/games/([^/]+)/items/([^/]+)/download_url", new GameServer.Route() {
			public GameServer.Reply handle(final Matcher path, final JSONObject body) throws JSONException {
				final JSONObject item = server.find("items", path.group(2));
				if (item == null) {
					return GameServer.error(404, 0, "no such item");
				}
				return new GameServer.Reply(200, new JSONObject().put("item",
						new JSONObject().put("id", item.getString("id")).put("download_url", item.getString("download_url"))));
			}
		});
		server.route("POST", "/service/games/([^/]+)/items/([^/]+)/ownerships", new GameServer.Route() {
			public GameServer.Reply handle(final Matcher path, final JSONObject body) throws JSONException {
				final JSONObject item = server.find("items", path.group(2));
				if (item == null) {
					return GameServer.error(404, 0, "no such item");
				}
				final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				final JSONObject ownership = new JSONObject().put("id", server.newId("ownership")).put("created_at", format.format(new Date()));
				ownerships.put(item.getString("id") + " " + body.getString("user_id"), ownership);
				return new GameServer.Reply(201, new JSONObject().put("ownership", ownership));
			}
		});
	}

	/** The item as a user sees it: with the user's ownership (or none), without its download URL. */
	private static JSONObject itemFor(final JSONObject item, final JSONObject ownership) throws JSONException {
		final JSONObject copy = new JSONObject(item.toString());
		copy.remove("download_url");
		return copy.putOpt("ownership", ownership);
	}

	private static boolean hasTags(final JSONObject item, final JSONObject searchList) throws JSONException {
		final JSONObject condition = condition(searchList, "tags");
		if (condition == null) {
			return true;
		}
		final List<String> tags = Arrays.asList(item.optString("tags").split(" "));
		final JSONArray wanted = condition.getJSONArray("value");
		int found = 0;
		for (int i = 0; i < wanted.length(); i++) {
			found += tags.contains(wanted.getString(i)) ? 1 : 0;
		}
		return "equals_any".equals(condition.getString("operator")) ? found > 0 : found == wanted.length();
	}

	/** The games of the requested search list and device, from offset, at most per_page, without secrets. */
	private static GameServer.Reply gamesPage(final GameServer server, final JSONArray games, final JSONObject body) throws JSONException {
		final JSONObject searchList = body.optJSONObject("search_list");
		final JSONObject device = condition(searchList, "playable_by_device");
		final String system = device == null ? null : server.devices.get(device.getString("value")).getString("system_name");
		final List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < games.length(); i++) {
			final JSONObject game = games.getJSONObject(i);
			final boolean listed = searchList == null || "#buddy_games".equals(searchList.getString("id"))
					|| contains(game.getJSONArray("lists"), searchList.getString("id"));
			if (listed && (system == null || system.equals(game.getString("system")))) {
				found.add(game);
			}
		}
		final JSONArray page = new JSONArray();
		final int offset = body.getInt("offset");
		for (int i = offset; i < found.size() && i < offset + body.getInt("per_page"); i++) {
			final JSONObject copy = new JSONObject(found.get(i).toString());
			copy.remove("secret");
			page.put(new JSONObject().put("game", copy));
		}
		return new GameServer.Reply(200, page);
	}

	private static boolean contains(final JSONArray array, final String value) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			if (value.equals(array.getString(i))) {
				return true;
			}
		}
		return false;
	}

	private static boolean isList(final JSONObject body, final String id) throws JSONException {
		final JSONObject searchList = body.optJSONObject("search_list");
		return searchList != null && id.equals(searchList.getString("id"));
	}

	/** The condition on the field in the search list's definition, or null. */
	private static JSONObject condition(final JSONObject searchList, final String field) throws JSONException {
		final JSONObject definition = searchList == null ? null : searchList.optJSONObject("definition");
		final JSONArray conditions = definition == null ? new JSONArray() : definition.getJSONArray("conditions");
		for (int i = 0; i < conditions.length(); i++) {
			if (field.equals(conditions.getJSONObject(i).getString("field"))) {
				return conditions.getJSONObject(i);
			}
		}
		return null;
	}
}
