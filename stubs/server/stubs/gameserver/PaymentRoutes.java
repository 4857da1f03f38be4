package stubs.gameserver;

import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in game server's payment paths: an item's payment methods and prices come from the data
 * file ("payment_methods" by item id); payments and each user's game-currency balance (starting at
 * "start_balance") are kept in memory. Paying books a payment, taking a game-currency price from
 * the balance; refunding gives it back. A web payment is paid on its page, which is outside this
 * server: it stays created (unpaid) unless a test books it in GameServer.payments; so do PayPal and
 * Fortumo payments. A market payment is paid with the market's receipt, which must hold its order.
 */
final class PaymentRoutes {

	private static final String	PAYMENTS	= "/service/games/[^/]+/users/([^/]+)/payments";

	static void register(final GameServer server) {
		server.route("GET", "/service/games/[^/]+/items/([^/]+)/price_tier/payment_methods", new GameServer.Route() {
			public GameServer.Reply handle(final Matcher path, final JSONObject body) throws JSONException {
				final JSONArray methods = server.data.getJSONObject("payment_methods").optJSONArray(path.group(1));
				if (methods == null) {
					return GameServer.error(404, 0, "no such item");
				}
				final JSONArray result = new JSONArray();
				for (int i = 0; i < methods.length(); i++) {
					result.put(new JSONObject().put("payment_method", methods.getJSONObject(i)));
				}
				return new GameServer.Reply(200, result);
			}
		});
		server.route("POST", PAYMENTS, new GameServer.Route() {
			public GameServer.Reply handle(final Matcher path, final JSONObject body) throws JSONException {
				final JSONObject payment = body.getJSONObject("payment");
				final JSONObject method = method(server, payment);
				if (method == null || price(method, payment) == null) {
					return GameServer.error(422, 0, "no such payment method or price");
				}
				final String id = server.newId("payment");
				payment.put("id", id).put("state", "created").put("user_id", path.group(1));
				if (method.has("page")) {
					payment.put("attached_data", new JSONObject().put("mobile_payment_url", method.getString("page") + id));
				}
				server.payments.put(id, payment);
				return new GameServer.Reply(201, new JSONObject().put("payment", payment));
			}
		});
		server.route("GET", PAYMENTS + "/([^/]+)", new GameServer.Route() {
			public GameServer.Reply handle(final Matcher path, final JSONObject body) throws JSONException {
				final JSONObject payment = payment(server, path);
				return payment == null ? GameServer.error(404, 0, "no such payment") : new GameServer.Reply(200, new JSONObject().put("payment", payment));
			}
		});
		server.route("PUT", PAYMENTS + "/([^/]+)/pay", new GameServer.Route() {
			public GameServer.Reply handle(final Matcher path, final JSONObject body) throws JSONException {
				final JSONObject payment = payment(server, path);
				if (payment != null && "google_market".equals(method(server, payment).getString("kind")) && !purchased(body.getJSONObject("payment"), path.group(2))) {
					return GameServer.error(422, 0, "no purchase in the receipt");
				}
				return book(server, path, "created", "booked", -1);
			}
		});
		server.route("PUT", PAYMENTS + "/([^/]+)/refund", new GameServer.Route() {
			public GameServer.Reply handle(final Matcher path, final JSONObject body) throws JSONException {
				return book(server, path, "booked", "refunded", 1);
			}
		});
	}

	/** The user's game-currency balance, which starts at the data file's "start_balance". */
	static JSONObject balance(final GameServer server, final JSONObject user) throws JSONException {
		if (!user.has("balance")) {
			user.put("balance", new JSONObject(server.data.getJSONObject("start_balance").toString()));
		}
		return user.getJSONObject("balance");
	}

	/** Moves a payment from one state to the next; a game-currency price goes from (sign -1) or back to (1) the balance. */
	private static GameServer.Reply book(final GameServer server, final Matcher path, final String from, final String to, final int sign)
			throws JSONException {
		final JSONObject payment = payment(server, path);
		if (payment == null) {
			return GameServer.error(404, 0, "no such payment");
		}
		if (!from.equals(payment.getString("state"))) {
			return GameServer.error(422, 0, "payment is " + payment.getString("state"));
		}
		if ("game_currency".equals(method(server, payment).getString("kind"))) {
			JSONObject user = null;
			for (final JSONObject known : server.users.values()) {
				if (known.getString("id").equals(path.group(1))) {
					user = known;
				}
			}
			final JSONObject balance = balance(server, user);
			final long amount = balance.getLong("amount") + sign * price(method(server, payment), payment).getLong("amount");
			if (amount < 0) {
				return GameServer.error(422, 24, "insufficient balance");
			}
			balance.put("amount", amount);
		}
		payment.put("state", to);
		return new GameServer.Reply(200, new JSONObject().put("payment", payment));
	}

	/** Whether the market's receipt sent with a payment holds a purchased order (state 0) with the payment's id as developer payload. */
	private static boolean purchased(final JSONObject payment, final String id) throws JSONException {
		final JSONArray orders = new JSONObject(payment.optString("receipt_data", "{}")).optJSONArray("orders");
		for (int i = 0; orders != null && i < orders.length(); i++) {
			if (id.equals(orders.getJSONObject(i).optString("developerPayload")) && orders.getJSONObject(i).optInt("purchaseState", -1) == 0) {
				return true;
			}
		}
		return false;
	}

	/** The user's payment named by the path's second group, or null. */
	private static JSONObject payment(final GameServer server, final Matcher path) throws JSONException {
		final JSONObject payment = server.payments.get(path.group(2));
		return payment != null && payment.getString("user_id").equals(path.group(1)) ? payment : null;
	}

	/** The payment's method among its item's payment methods, or null. */
	private static JSONObject method(final GameServer server, final JSONObject payment) throws JSONException {
		final JSONArray methods = server.data.getJSONObject("payment_methods").optJSONArray(payment.optString("game_item_id"));
		for (int i = 0; methods != null && i < methods.length(); i++) {
			if (methods.getJSONObject(i).getString("id").equals(payment.optString("method_id"))) {
				return methods.getJSONObject(i);
			}
		}
		return null;
	}

	/** The method's price in the payment's currency, or null. */
	private static JSONObject price(final JSONObject method, final JSONObject payment) throws JSONException {
		final JSONArray prices = method.getJSONArray("prices");
		for (int i = 0; i < prices.length(); i++) {
			final JSONObject price = prices.getJSONObject(i).getJSONObject("price");
			if (price.getString("currency").equals(payment.optString("price_currency"))) {
				return price;
			}
		}
		return null;
	}
}
