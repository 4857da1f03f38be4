/*
 * Unlike Twitter, which serves these endpoints over HTTPS and signs people in with their real
 * accounts, this stub answers over plain HTTP with the screen names and passwords of the data
 * file. It also checks neither oauth_timestamp nor oauth_nonce, both of which Twitter checks.
 */
package stubs.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * A plain stand-in for Twitter's OAuth 1.0a sign-in endpoints, for tests only: request token,
 * authorize page and access token under /oauth/, mounted on the stand-in game server's HttpServer
 * (the test properties point twitter.url there). Its consumer apps and accounts come from the
 * "twitter" entry of stubs/server/data.json; it checks each call's HMAC-SHA1 signature and keeps
 * its request tokens in memory.
 */
public final class TwitterServer implements HttpHandler {

	private static final class Token {
		String	secret;
		String	callback;
		String	verifier;
		String	screenName;
	}

	private final JSONObject			consumers;
	private final JSONObject			accounts;
	private final Map<String, Token>	requestTokens	= new HashMap<String, Token>();
	private int							nextId			= 1;

	public static void mount(final HttpServer server, final JSONObject data) {
		server.createContext("/oauth/", new TwitterServer(data.optJSONObject("twitter")));
	}

	private TwitterServer(final JSONObject twitter) {
		consumers = twitter.optJSONObject("consumers");
		accounts = twitter.optJSONObject("accounts");
	}

	public synchronized void handle(final HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		final String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + path;
		int status = 200;
		String reply;
		try {
			if (path.equals("/oauth/authorize") && exchange.getRequestMethod().equals("GET")) {
				reply = page(parse(exchange.getRequestURI().getRawQuery()).get("oauth_token"), "");
			} else if (path.equals("/oauth/authorize")) {
				final Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
				final String key = form.get("oauth_token");
				final Token token = requestTokens.get(key);
				final String password = accounts.optString(String.valueOf(form.get("screen_name")), null);
				if (token == null) {
					status = 404;
					reply = "no such request token";
				} else if (form.containsKey("deny")) {
					status = 302;
					reply = token.callback + "?denied=" + encode(key);
				} else if (password != null && password.equals(form.get("password"))) {
					token.verifier = "verifier-" + nextId++;
					token.screenName = form.get("screen_name");
					status = 302;
					reply = token.callback + "?oauth_token=" + encode(key) + "&oauth_verifier=" + encode(token.verifier);
				} else {
					reply = page(key, "Wrong name or password.");
				}
			} else {
				final Map<String, String> oauth = parseHeader(exchange.getRequestHeaders().getFirst("Authorization"));
				final String consumerSecret = consumers.optString(String.valueOf(oauth.get("oauth_consumer_key")), null);
				final Token token = requestTokens.get(oauth.get("oauth_token"));
				if (path.equals("/oauth/request_token") && consumerSecret != null && signed(url, oauth, consumerSecret, "")) {
					final Token created = new Token();
					created.secret = "secret-" + nextId++;
					created.callback = oauth.get("oauth_callback");
					final String key = "request-" + nextId++;
					requestTokens.put(key, created);
					reply = "oauth_token=" + key + "&oauth_token_secret=" + created.secret + "&oauth_callback_confirmed=true";
				} else if (path.equals("/oauth/access_token") && consumerSecret != null && token != null && token.verifier != null
						&& token.verifier.equals(oauth.get("oauth_verifier")) && signed(url, oauth, consumerSecret, token.secret)) {
					requestTokens.remove(oauth.get("oauth_token"));
					// The user_id comes from the shared counter, so one account gets a new id on
					// each sign-in, while Twitter always gives an account the same user_id.
					final int id = nextId++;
					reply = "oauth_token=" + id + "-access&oauth_token_secret=access-secret-" + id + "&user_id=" + id + "&screen_name=" + encode(token.screenName);
				} else {
					status = 401;
					reply = "Invalid or unsigned request";
				}
			}
		} catch (final Exception e) {
			status = 500;
			reply = String.valueOf(e);
		}
		final byte[] bytes = reply.getBytes("UTF-8");
		if (status == 302) {
			exchange.getResponseHeaders().set("Location", reply);
		}
		exchange.getResponseHeaders().set("Content-Type", reply.startsWith("<") ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		final OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The sign-in form a user fills in to let the app use the account. */
	private static String page(final String token, final String message) {
		return "<html><body><p>" + message + "</p><form method=\"post\" action=\"/oauth/authorize\">"
				+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
				+ "<input name=\"screen_name\"><input type=\"password\" name=\"password\">"
				+ "<input type=\"submit\" value=\"Allow\"><input type=\"submit\" name=\"deny\" value=\"Cancel\"></form></body></html>";
	}

	/** Whether oauth_signature is the HMAC-SHA1 of the request's base string. */
	private static boolean signed(final String url, final Map<String, String> oauth, final String consumerSecret, final String tokenSecret)
			throws Exception {
		final StringBuilder parameters = new StringBuilder();
		for (final Map.Entry<String, String> entry : new TreeMap<String, String>(oauth).entrySet()) {
			if (!entry.getKey().equals("oauth_signature")) {
				parameters.append(parameters.length() > 0 ? "&" : "").append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
			}
		}
		final Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
		// The base string always starts with POST and holds only the Authorization header's
		// parameters. OAuth 1.0a, which Twitter follows, uses the request's own method and also
		// signs the query and form parameters.
		final byte[] signature = mac.doFinal(("POST&" + encode(url) + "&" + encode(parameters.toString())).getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(signature).equals(oauth.get("oauth_signature"));
	}

	/** The parameters of an "OAuth k="v", …" Authorization header. */
	private static Map<String, String> parseHeader(final String header) throws IOException {
		final Map<String, String> result = new HashMap<String, String>();
		if (header != null && header.startsWith("OAuth ")) {
			for (final String pair : header.substring(6).split(",")) {
				final String[] parts = pair.trim().split("=", 2);
				result.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1].replace("\"", ""), "UTF-8"));
			}
		}
		return result;
	}

	private static Map<String, String> parse(final String text) throws IOException {
		final Map<String, String> result = new HashMap<String, String>();
		if (text != null) {
			for (final String pair : text.split("&")) {
				final String[] parts = pair.split("=", 2);
				result.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
			}
		}
		return result;
	}

	private static String encode(final String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
