package com.scoreloop.client.android.core.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user of the game server. Besides its identifier it holds the credentials of the social
 * networks it was connected to on this device, keyed by the social provider's identifier; toJSON
 * writes them under "social_providers", so sending the user's JSON to the server submits them.
 */
public class User extends BaseEntity {

	public static final String				ENTITY_NAME				= "user";

	/**
	 * One entry per provider identifier. Connecting the same provider again overwrites its entry.
	 */
	private final Map<String, JSONObject>	socialProviderCredentials	= new HashMap<String, JSONObject>();

	public User(final String identifier) {
		// The identifier may be null, as it is for the session's user before sign-in.
		super(identifier);
	}

	public final String getType() {
		return ENTITY_NAME;
	}

	/**
	 * Replaces earlier credentials of the same provider.
	 */
	final void setSocialProviderCredentials(final String providerIdentifier, final JSONObject credentials) {
		// Package-private, so only classes of this package, such as SocialProvider, can set
		// credentials.
		this.socialProviderCredentials.put(providerIdentifier, credentials);
	}

	/**
	 * Example: {"id": "u1", "social_providers": {"com.twitter.v1": {"token": "…", "token_secret":
	 * "…", "screen_name": "…"}}}. "social_providers" is left out when no credentials are held.
	 */
	@Override
	public final JSONObject toJSON() throws JSONException {
		final JSONObject json = super.toJSON();
		// When no credentials are held, the key is left out rather than sent as an empty object.
		if (!this.socialProviderCredentials.isEmpty()) {
			final JSONObject providers = new JSONObject();
			for (final Map.Entry<String, JSONObject> entry : this.socialProviderCredentials.entrySet()) {
				providers.put(entry.getKey(), entry.getValue());
			}
			json.put("social_providers", providers);
		}
		return json;
	}
}
