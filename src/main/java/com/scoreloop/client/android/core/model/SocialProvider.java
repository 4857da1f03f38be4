package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.settings.CommonSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A social network a user can connect to. Subclasses name the network and the
 * SocialProviderController subclass that signs in with it.
 */
public abstract class SocialProvider {

	/**
	 * The bit of each provider in the "details" mask of the server's "social provider
	 * disconnected" error (see RequestControllerException.CODE_SOCIAL_PROVIDER_DISCONNECTED).
	 */
	private static final Map<String, Integer>	detailFlags	= new HashMap<String, Integer>();

	static {
		// Each flag is its own bit, so one mask can name several providers. For example, 0x3 means
		// Facebook and Twitter.
		detailFlags.put("com.facebook.v1", 0x1);
		detailFlags.put("com.twitter.v1", 0x2);
		detailFlags.put("com.myspace.v1", 0x4);
	}

	/**
	 * Null until the first call to getSupportedProviders. After that it is never rebuilt.
	 */
	private static List<SocialProvider>		supportedProviders;

	/**
	 * One instance of each class named in CommonSettings.Social.socialProviders, in that order,
	 * made once. Names whose class cannot be loaded or made are left out.
	 */
	public static synchronized List<SocialProvider> getSupportedProviders() {
		// The method is synchronized, so two first calls at the same time still build only one
		// list.
		if (supportedProviders == null) {
			final List<SocialProvider> providers = new ArrayList<SocialProvider>();
			for (final String className : CommonSettings.Social.socialProviders) {
				try {
					// Each class needs a public no-argument constructor and must be a
					// SocialProvider. A missing class throws a LinkageError, which is not an
					// Exception, hence the two catches.
					providers.add((SocialProvider) Class.forName(className).getConstructor().newInstance());
				} catch (final Exception e) {
					// not in this build
				} catch (final LinkageError e) {
					// not in this build
				}
			}
			// The list is unmodifiable because every caller shares it.
			supportedProviders = Collections.unmodifiableList(providers);
		}
		return supportedProviders;
	}

	public abstract Class<?> getControllerClass();

	/**
	 * 0 for a provider the server does not flag.
	 */
	public int getDetailFlag() {
		final Integer flag = detailFlags.get(getIdentifier());
		return flag != null ? flag.intValue() : 0;
	}

	public abstract String getIdentifier();

	/**
	 * Keeps the credentials on the user, under this provider's identifier, as {"token": …,
	 * "token_secret": …, "screen_name": …}; null values are left out (Facebook gives only a token).
	 */
	public void setCredentials(final User user, final String token, final String tokenSecret, final String screenName) {
		final JSONObject credentials = new JSONObject();
		try {
			// Putting null removes the key, so a missing token secret or screen name is simply
			// left out.
			credentials.put("token", token);
			credentials.put("token_secret", tokenSecret);
			credentials.put("screen_name", screenName);
		} catch (final JSONException e) {
			// The keys are constant and the values are strings, so put does not throw here. The
			// checked exception is wrapped only to satisfy the compiler.
			throw new IllegalStateException(e);
		}
		user.setSocialProviderCredentials(getIdentifier(), credentials);
	}
}
