package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__1_0_0;
import com.scoreloop.client.android.core.util.SetterIntent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game as the server knows it. Modes and levels are ranges: min is the first value and max the
 * value just past the last one (the end of a {@link Range}), so min 0 and max 3 give the modes
 * 0, 1 and 2. In JSON the fields are "id", "name", "version", "min_mode", "max_mode", "min_level"
 * and "max_level"; the secret is never read from or written to JSON.
 */
public class Game extends BaseEntity {

	@PublishedFor__1_0_0
	public static final String	ENTITY_NAME	= "game";

	/**
	 * The key under which the server wraps a game object, in requests and in replies.
	 */
	public static final String	JSON_KEY	= "game";

	/**
	 * These are Integer so that null can mean not known; hasLevels and hasModes need both bounds.
	 */
	private Integer				maxLevel;
	private Integer				maxMode;
	private Integer				minLevel;
	private Integer				minMode;
	private String				name;
	private ScoreOrdering		scoreOrdering;
	/**
	 * Set only by the two-argument constructor and never taken from JSON.
	 */
	private String				secret;
	private String				version;

	public Game(final String identifier) {
		super(identifier);
	}

	public Game(final String identifier, final String secret) {
		super(identifier);
		this.secret = secret;
	}

	/**
	 * The identifier comes only from the JSON.
	 */
	public Game(final JSONObject json) throws JSONException {
		super();
		fromJSON(json);
	}

	/**
	 * Without levels the count is 1.
	 */
	public final int getLevelCount() {
		// Min 0 and max 3 give 3. If either bound is null the count is 1.
		return hasLevels() ? this.maxLevel.intValue() - this.minLevel.intValue() : 1;
	}

	/**
	 * Without levels the first level is 0.
	 */
	public final int getMinLevel() {
		return hasLevels() ? this.minLevel.intValue() : 0;
	}

	/**
	 * Without modes the first mode is 0.
	 */
	public final int getMinMode() {
		return hasModes() ? this.minMode.intValue() : 0;
	}

	/**
	 * Without modes the count is 1.
	 */
	public final int getModeCount() {
		// Min 1 and max 4 give 3 modes: 1, 2 and 3. If either bound is null the count is 1.
		return hasModes() ? this.maxMode.intValue() - this.minMode.intValue() : 1;
	}

	@PublishedFor__1_0_0
	public String getName() {
		return this.name;
	}

	public final String getSecret() {
		return this.secret;
	}

	public final String getType() {
		return ENTITY_NAME;
	}

	@PublishedFor__1_0_0
	public String getVersion() {
		return this.version;
	}

	/**
	 * A game has levels once both bounds are known.
	 */
	public final boolean hasLevels() {
		return this.minLevel != null && this.maxLevel != null;
	}

	private boolean hasModes() {
		return this.minMode != null && this.maxMode != null;
	}

	public final void setMaxLevel(final Integer maxLevel) {
		this.maxLevel = maxLevel;
	}

	public final void setMaxMode(final Integer maxMode) {
		this.maxMode = maxMode;
	}

	public final void setMinLevel(final Integer minLevel) {
		this.minLevel = minLevel;
	}

	public final void setMinMode(final Integer minMode) {
		this.minMode = minMode;
	}

	public final void setName(final String name) {
		this.name = name;
	}

	/**
	 * Kept only on the client; neither fromJSON nor toJSON touches it.
	 */
	public final void setScoreOrdering(final ScoreOrdering scoreOrdering) {
		this.scoreOrdering = scoreOrdering;
	}

	public final void setVersion(final String version) {
		this.version = version;
	}

	/**
	 * Fields absent or null in the input keep their current values, so a reply from the server
	 * leaves the secret and the score ordering set by the client in place.
	 */
	@Override
	public final void fromJSON(final JSONObject json) throws JSONException {
		super.fromJSON(json);
		final SetterIntent intent = new SetterIntent();
		if (intent.hasStringValue(json, "name", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.name = (String) intent.getLastValue();
		}
		if (intent.hasStringValue(json, "version", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.version = (String) intent.getLastValue();
		}
		if (intent.hasIntegerValue(json, "min_mode", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.minMode = (Integer) intent.getLastValue();
		}
		if (intent.hasIntegerValue(json, "max_mode", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.maxMode = (Integer) intent.getLastValue();
		}
		if (intent.hasIntegerValue(json, "min_level", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.minLevel = (Integer) intent.getLastValue();
		}
		if (intent.hasIntegerValue(json, "max_level", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.maxLevel = (Integer) intent.getLastValue();
		}
	}

	/**
	 * Null fields are left out.
	 */
	@Override
	public final JSONObject toJSON() throws JSONException {
		final JSONObject json = super.toJSON();
		// The secret and the score ordering are never written.
		json.put("name", this.name);
		json.put("version", this.version);
		json.put("min_mode", this.minMode);
		json.put("max_mode", this.maxMode);
		json.put("min_level", this.minLevel);
		json.put("max_level", this.maxLevel);
		return json;
	}
}
