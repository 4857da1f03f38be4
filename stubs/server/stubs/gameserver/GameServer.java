package stubs.gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.twitter.TwitterServer;

/**
 * A plain stand-in for the game server, for tests and the example only: it listens on 127.0.0.1,
 * takes the library's messages (<code>{"id", "method", "path", "body", "game"}</code> posted to any
 * path), keeps in memory what it is sent, and answers <code>{"id", "status", "body"}</code> for the
 * paths the controllers use. Its games and items come from stubs/server/data.json.
 */
public final class GameServer {

	/** Answers one path; the matcher holds the path's groups. */
	public interface Route {
		Reply handle(Matcher path, JSONObject body) throws JSONException;
	}

	public static final class Reply {
		final int		status;
		final Object	body;

		public Reply(final int status, final Object body) {
			this.status = status;
			this.body = body;
		}
	}

	private static final class Entry {
		final String	method;
		final Pattern	pattern;
		final Route		route;

		Entry(final String method, final Pattern pattern, final Route route) {
			this.method = method;
			this.pattern = pattern;
			this.route = route;
		}
	}

	/** Every message received, in order. */
	public final List<JSONObject>				received	= Collections.synchronizedList(new ArrayList<JSONObject>());
	public final Map<String, JSONObject>		devices		= new LinkedHashMap<String, JSONObject>();
	public final Map<String, JSONObject>		users		= new LinkedHashMap<String, JSONObject>();
	/** The payments by id; a test books a web payment here (its page is outside this server). */
	public final Map<String, JSONObject>		payments	= new LinkedHashMap<String, JSONObject>();
	public final JSONObject						data;
	public int									termsVersion	= 1;

	private final List<Entry>					routes		= new ArrayList<Entry>();
	private final HttpServer					httpServer;
	private int									nextId		= 1;

	/** Starts on the port of the server.url in the given scoreloop.properties. */
	public static GameServer start(final String propertiesFile) throws IOException, JSONException {
		final Properties properties = new Properties();
		final InputStream in = new FileInputStream(propertiesFile);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return new GameServer(new URL(properties.getProperty("server.url")).getPort());
	}

	private GameServer(final int port) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), "UTF-8"));
		SessionRoutes.register(this);
		UserRoutes.register(this);
		GamesRoutes.register(this);
		PaymentRoutes.register(this);
		httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		httpServer.createContext("/", new HttpHandler() {
			public void handle(final HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		TwitterServer.mount(httpServer, data);
		httpServer.start();
	}

	public void stop() {
		httpServer.stop(0);
	}

	public void route(final String method, final String pathPattern, final Route route) {
		routes.add(new Entry(method, Pattern.compile(pathPattern), route));
	}

	public synchronized String newId(final String prefix) {
		return prefix + "-" + nextId++;
	}

	/** The messages received for a path, in order. */
	public List<JSONObject> receivedFor(final String path) {
		final List<JSONObject> result = new ArrayList<JSONObject>();
		synchronized (received) {
			for (final JSONObject message : received) {
				if (path.equals(message.optString("path"))) {
					result.add(message);
				}
			}
		}
		return result;
	}

	/** The entry of a data list (games, items, ...) with the given id, or null. */
	public JSONObject find(final String list, final String id) throws JSONException {
		final JSONArray array = data.getJSONArray(list);
		for (int i = 0; i < array.length(); i++) {
			if (id.equals(array.getJSONObject(i).optString("id"))) {
				return array.getJSONObject(i);
			}
		}
		return null;
	}

	public static Reply error(final int status, final int code, final String message) throws JSONException {
		return new Reply(status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
	}

	private synchronized Reply dispatch(final JSONObject message) throws JSONException {
		final JSONObject credentials = message.optJSONObject("game");
		final JSONObject game = credentials == null ? null : credentials.optJSONObject("game");
		final JSONObject known = game == null ? null : find("games", game.optString("id"));
		if (known == null || !known.optString("secret").equals(game.optString("secret"))) {
			return error(403, 0, "unknown game or wrong secret");
		}
		final String path = message.getString("path");
		for (final Entry entry : routes) {
			final Matcher matcher = entry.pattern.matcher(path);
			if (entry.method.equals(message.getString("method")) && matcher.matches()) {
				final JSONObject body = message.optJSONObject("body");
				return entry.route.handle(matcher, body == null ? new JSONObject() : body);
			}
		}
		return error(404, 0, "no such path");
	}

	private void answer(final HttpExchange exchange) throws IOException {
		byte[] bytes;
		try {
			final JSONObject message = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			received.add(message);
			final Reply reply = dispatch(message);
			bytes = new JSONObject().put("id", message.opt("id")).put("status", reply.status).put("body", reply.body == null ? JSONObject.NULL : reply.body)
					.toString().getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
		} catch (final Exception e) {
			bytes = String.valueOf(e).getBytes("UTF-8");
			exchange.sendResponseHeaders(500, bytes.length);
		}
		final OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
