package stubs.gameserver;

import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in game server's sign-in and game paths: devices are known by their uuid, each device
 * has one user, and the game comes from the data file.
 */
final class SessionRoutes {

	static void register(final GameServer server) {
		server.route("POST", "/service/devices", new GameServer.Route() {
			public GameServer.Reply handle(final Matcher path, final JSONObject body) throws JSONException {
				final JSONObject device = body.getJSONObject("device");
				for (final JSONObject known : server.devices.values()) {
					if (known.getString("uuid").equals(device.optString("uuid"))) {
						return new GameServer.Reply(200, new JSONObject().put("device", known));
					}
				}
				final String id = server.newId("device");
				device.put("id", id);
				server.devices.put(id, device);
				return new GameServer.Reply(201, new JSONObject().put("device", device));
			}
		});
		server.route("POST", "/service/session", new GameServer.Route() {
			public GameServer.Reply handle(final Matcher path, final JSONObject body) throws JSONException {
				final String deviceId = body.getJSONObject("user").optString("device_id");
				if (!server.devices.containsKey(deviceId)) {
					return GameServer.error(404, 0, "unknown device");
				}
				JSONObject user = server.users.get(deviceId);
				if (user == null) {
					final String id = server.newId("user");
					user = new JSONObject().put("id", id).put("login", "player " + id);
					server.users.put(deviceId, user);
				}
				return new GameServer.Reply(200, new JSONObject().put("user", user).put("balance", PaymentRoutes.balance(server, user)).put("terms_of_service",
						new JSONObject().put("version", server.termsVersion)));
			}
		});
		server.route("GET", "/service/games/([^/]+)", new GameServer.Route() {
			public GameServer.Reply handle(final Matcher path, final JSONObject body) throws JSONException {
				final JSONObject game = server.find("games", path.group(1));
				if (game == null) {
					return GameServer.error(404, 0, "no such game");
				}
				final JSONObject copy = new JSONObject(game.toString());
				copy.remove("secret");
				return new GameServer.Reply(200, new JSONObject().put("game", copy));
			}
		});
	}
}
