package stubs.gameserver;

import java.util.Iterator;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in game server's user path: an update keeps on the user what it is sent (its social
 * network credentials under "social_providers" among it).
 */
final class UserRoutes {

	static void register(final GameServer server) {
		server.route("PUT", "/service/users/([^/]+)", new GameServer.Route() {
			public GameServer.Reply handle(final Matcher path, final JSONObject body) throws JSONException {
				for (final JSONObject user : server.users.values()) {
					if (user.getString("id").equals(path.group(1))) {
						final JSONObject sent = body.getJSONObject("user");
						for (final Iterator<String> keys = sent.keys(); keys.hasNext();) {
							final String key = keys.next();
							user.put(key, sent.get(key));
						}
						return new GameServer.Reply(200, new JSONObject().put("user", user));
					}
				}
				return GameServer.error(404, 0, "no such user");
			}
		});
	}
}
