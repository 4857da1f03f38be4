package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__1_0_0;
import com.scoreloop.client.android.core.PublishedFor__1_1_0;
import com.scoreloop.client.android.core.PublishedFor__2_1_0;
import com.scoreloop.client.android.core.util.JSONSerializable;
import com.scoreloop.client.android.core.util.SetterIntent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>A ranking entry. It consists of a rank integer, which might be null denoting a rank outside the range of valid ranks, the total number of ranked scores
 * and, if available, the ranked score.</p>
 */
public class Ranking implements JSONSerializable {
	private Integer	rank;
	private Score	score;
	private Integer	total;

	/**
	 * Return the rank. It may also be null denoting a rank outside the range of valid ranks.
	 */
	@PublishedFor__1_0_0
	public Integer getRank() {
		return this.rank;
	}

	/**
	 * Return the corresponding score of the ranked user.
	 * This value is null if no score was supplied.
	 */
	@PublishedFor__2_1_0
	public Score getScore() {
		return this.score;
	}

	/**
	 * Return the total number of ranked scores.
	 */
	@PublishedFor__1_1_0
	public Integer getTotal() {
		return this.total;
	}

	public final JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		// no rank goes out as 0, as fromJSON reads it
		json.put("rank", this.rank != null ? this.rank : 0);
		// The score is not written, so a round trip through JSON loses it.
		json.put("total", this.total);
		return json;
	}

	public final void fromJSON(JSONObject json) throws JSONException {
		SetterIntent intent = new SetterIntent();
		// Both "rank" and "total" are required. A missing key throws JSONException.
		this.rank = intent.getInteger(json, "rank", SetterIntent.KeyMode.THROWS_WHEN_NO_KEY, SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE);
		this.total = intent.getInteger(json, "total", SetterIntent.KeyMode.THROWS_WHEN_NO_KEY, SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE);

		// a rank of 0 stands for no rank
		if (this.rank.intValue() == 0) {
			this.rank = null;
		}
		if (intent.hasJSONObject(json, "score", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.score = new Score((JSONObject) intent.getValue());
			// The score receives the rank after 0 has been turned into null, so an unranked score
			// gets a null rank.
			this.score.setRank(this.rank);
		}
	}

}
