/*
 * Builds each OAuth call as a sorted parameter map that send completes with the consumer key,
 * nonce, timestamp and signature, then turns into the Authorization header. The form-encoded reply
 * is parsed in onResponse, and the token fields are set on the main thread right before the
 * delegate hears. The verifiers map links the two steps: TwitterAuthorizeRequest puts a request
 * token's verifier there before requestAccessToken takes it out.
 */
package com.scoreloop.client.android.core.spi.twitter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;

import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.settings.Settings;
import com.scoreloop.client.android.core.spi.AuthRequest;
import com.scoreloop.client.android.core.spi.AuthRequestDelegate;
import com.scoreloop.client.android.core.util.Base64;
import com.scoreloop.client.android.core.util.HTTPUtils;
import com.scoreloop.client.android.core.util.MainThreadHandler;

/**
 * One call to Twitter's OAuth 1.0a endpoints (Settings.Twitter.url): requestToken() gets a
 * request token, requestAccessToken(key, secret) trades an authorized request token for the
 * user's access token and screen name. Each call is signed with HMAC-SHA1 by the game's consumer
 * key and secret and runs on the session's background thread; the delegate hears on the main
 * thread.
 */
public class TwitterTokenRequest extends AuthRequest {

	/**
	 * The verifier the authorize page gave for each request token (see TwitterAuthorizeRequest).
	 */
	static final Map<String, String>	verifiers	= Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * One generator, shared by all instances, gives every request's nonce.
	 */
	private static final SecureRandom	random		= new SecureRandom();

	/**
	 * Results and failures are posted through this handler, so the token fields change and the
	 * delegate hears only on the main thread.
	 */
	private final MainThreadHandler		handler		= new MainThreadHandler();
	/**
	 * The three fields stay null until a reply succeeds; screenName is null also when the reply
	 * has no screen_name.
	 */
	private String						screenName;
	private String						tokenKey;
	private String						tokenSecret;

	public TwitterTokenRequest(final AuthRequestDelegate delegate) {
		super(delegate);
	}

	public String getScreenName() {
		return screenName;
	}

	public String getTokenKey() {
		return tokenKey;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public void requestToken() {
		final Map<String, String> oauth = new TreeMap<String, String>();
		// There is no token secret yet, so send gets null and the signing key becomes the encoded
		// consumer secret followed by "&".
		oauth.put("oauth_callback", TwitterAuthorizeRequest.CALLBACK_URL);
		send("/oauth/request_token", oauth, null);
	}

	public void requestAccessToken(final String key, final String secret) {
		final Map<String, String> oauth = new TreeMap<String, String>();
		oauth.put("oauth_token", key);
		// The verifier is removed so it is used once; without one the call goes out with no
		// oauth_verifier.
		final String verifier = verifiers.remove(key);
		if (verifier != null) {
			oauth.put("oauth_verifier", verifier);
		}
		send("/oauth/access_token", oauth, secret);
	}

	private void send(final String path, final Map<String, String> oauth, final String secret) {
		final String url = URI.create(Settings.Twitter.url).resolve(path).toString();
		oauth.put("oauth_consumer_key", Settings.Twitter.consumerKey);
		// toHexString reads the long as unsigned, so there is no minus sign: -1 gives
		// "ffffffffffffffff".
		oauth.put("oauth_nonce", Long.toHexString(random.nextLong()));
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		// The timestamp is whole seconds since the epoch.
		oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		oauth.put("oauth_version", "1.0");
		// The signature covers every parameter put so far; the map is a TreeMap, so join lists
		// them sorted by key. The joined string is encoded again in the base string
		// "POST&url&params", and the signature is put in last so the header carries it.
		oauth.put("oauth_signature", sign("POST&" + encode(url) + "&" + encode(join(oauth, "&", false)), Settings.Twitter.consumerSecret, secret));

		final HttpPost post = new HttpPost(url);
		// Same map, now with oauth_signature, as key="value" pairs separated by ", ".
		post.setHeader("Authorization", "OAuth " + join(oauth, ", ", true));
		Session.getCurrentSession().getBackgroundExecutor().execute(new Runnable() {
			public void run() {
				execute(post);
			}
		});
	}

	@Override
	protected void onResponse(final HttpResponse response) {
		final Map<String, String> values = new HashMap<String, String>();
		try {
			final String body = HTTPUtils.readResponseBody(response);
			// The status is checked after the body is read so that the error message carries
			// Twitter's reply text.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException(response.getStatusLine() + ": " + body);
			}
			// The reply looks like "oauth_token=a&oauth_token_secret=b&screen_name=c"; a pair with
			// no '=' or an empty key is skipped, and a repeated key keeps its last value.
			for (final String pair : body.split("&")) {
				final int equals = pair.indexOf('=');
				if (equals > 0) {
					values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
			// The token and its secret must both be present; screen_name is optional.
			if (values.get("oauth_token") == null || values.get("oauth_token_secret") == null) {
				throw new IOException("no token in the reply: " + body);
			}
		} catch (final IOException e) {
			// Decoding failures and non-200 replies both reach the delegate as onRequestFailed, on
			// the main thread.
			onError(response, e);
			return;
		}
		handler.post(new Runnable() {
			public void run() {
				tokenKey = values.get("oauth_token");
				tokenSecret = values.get("oauth_token_secret");
				screenName = values.get("screen_name");
				getDelegate().onRequestSucceeded(TwitterTokenRequest.this);
			}
		});
	}

	@Override
	protected void onError(final HttpResponse response, final Throwable throwable) {
		handler.post(new Runnable() {
			public void run() {
				getDelegate().onRequestFailed(TwitterTokenRequest.this, throwable);
			}
		});
	}

	/**
	 * The percent-encoding of OAuth (RFC 3986: only letters, digits and -._~ stay).
	 */
	static String encode(final String value) {
		try {
			// URLEncoder writes spaces as "+", keeps "*" and encodes "~"; the replaces give the
			// RFC 3986 form, e.g. "a b*~" becomes "a+b*%7E", then "a%20b%2A~". A literal "+" is
			// already "%2B", so it is untouched.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (final UnsupportedEncodingException e) {
			// The platform always supports UTF-8, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The sorted parameters as encoded key=value pairs, the values quoted for the header.
	 */
	private static String join(final Map<String, String> parameters, final String separator, final boolean quoted) {
		final StringBuilder builder = new StringBuilder();
		for (final Map.Entry<String, String> entry : parameters.entrySet()) {
			// The separator goes only between pairs, never before the first one.
			if (builder.length() > 0) {
				builder.append(separator);
			}
			final String value = encode(entry.getValue());
			builder.append(encode(entry.getKey())).append('=').append(quoted ? "\"" + value + "\"" : value);
		}
		return builder.toString();
	}

	private static String sign(final String baseString, final String consumerSecret, final String tokenSecret) {
		try {
			final Mac mac = Mac.getInstance("HmacSHA1");
			// The HMAC key is encodedConsumerSecret&encodedTokenSecret, with nothing after "&"
			// when no token secret is given.
			mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + (tokenSecret == null ? "" : encode(tokenSecret))).getBytes("UTF-8"), "HmacSHA1"));
			// The Base64 text has no line breaks; join percent-encodes it again for the header.
			return Base64.encode(mac.doFinal(baseString.getBytes("UTF-8")));
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (final UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
