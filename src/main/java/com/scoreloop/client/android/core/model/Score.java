package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__1_0_0;
import com.scoreloop.client.android.core.util.SetterIntent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A score of a user in a game mode and level. In JSON the fields are "id", "result",
 * "minor_result", "mode" and "level"; the local id, the user and the rank are set by whoever
 * loads the score (a local store or a ranking) and are not part of its JSON.
 */
public class Score extends BaseEntity {

	public static final String	ENTITY_NAME	= "score";

	private Integer	level;
	private String	localId;
	private Double	minorResult;
	private Integer	mode;
	private Integer	rank;
	private Double	result;
	private User	user;

	public Score(final JSONObject json) throws JSONException {
		// fromJSON is final, so no subclass override can run on a half-built object.
		super();
		fromJSON(json);
	}

	@PublishedFor__1_0_0
	public Integer getLevel() {
		return this.level;
	}

	/**
	 * The key of this score in a local store on the device.
	 */
	public final String getLocalId() {
		return this.localId;
	}

	@PublishedFor__1_0_0
	public Double getMinorResult() {
		return this.minorResult;
	}

	@PublishedFor__1_0_0
	public Integer getMode() {
		return this.mode;
	}

	/**
	 * Null when the score has no rank.
	 */
	@PublishedFor__1_0_0
	public Integer getRank() {
		return this.rank;
	}

	@PublishedFor__1_0_0
	public Double getResult() {
		return this.result;
	}

	public final String getType() {
		return ENTITY_NAME;
	}

	@PublishedFor__1_0_0
	public User getUser() {
		return this.user;
	}

	public final void setLocalId(final String localId) {
		this.localId = localId;
	}

	public final void setRank(final Integer rank) {
		this.rank = rank;
	}

	public final void setUser(final User user) {
		this.user = user;
	}

	/**
	 * Fields absent or null in the input keep their current values.
	 */
	@Override
	public final void fromJSON(final JSONObject json) throws JSONException {
		super.fromJSON(json);
		final SetterIntent intent = new SetterIntent();
		// isNull is true both for a missing key and for JSON null. Either way the current value is
		// kept.
		if (!json.isNull("result")) {
			this.result = json.getDouble("result");
		}
		if (!json.isNull("minor_result")) {
			this.minorResult = json.getDouble("minor_result");
		}
		// The one intent is reused for every field, so getLastValue must be read right after its
		// own hasIntegerValue check.
		if (intent.hasIntegerValue(json, "mode", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.mode = (Integer) intent.getLastValue();
		}
		if (intent.hasIntegerValue(json, "level", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.level = (Integer) intent.getLastValue();
		}
	}

	/**
	 * Null fields are left out.
	 */
	@Override
	public final JSONObject toJSON() throws JSONException {
		final JSONObject json = super.toJSON();
		// With org.json, putting a null value removes the key. This is how null fields are left
		// out.
		json.put("result", this.result);
		json.put("minor_result", this.minorResult);
		json.put("mode", this.mode);
		json.put("level", this.level);
		return json;
	}
}
