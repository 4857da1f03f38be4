package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__1_0_0;
import com.scoreloop.client.android.core.PublishedFor__2_0_0;
import com.scoreloop.client.android.core.PublishedFor__2_1_0;
import com.scoreloop.client.android.core.PublishedFor__2_2_0;
import com.scoreloop.client.android.core.PublishedFor__3_0_0;
import com.scoreloop.client.android.core.util.Formats;
import com.scoreloop.client.android.core.util.SetterIntent;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds details about a recent activity received from the server.
 * 
 */

public class Activity extends BaseEntity {
	public static String type = "activity";
	private String userIdentifier;
	private String gameIdentifier;
	private Date date;
	private String message;
	private String timeAgo;
	private String targetType;

    /**
     * Represents size of a {@link ImageSize#SMALL small}, {@link ImageSize#MEDIUM medium} and {@link ImageSize#LARGE large}
     * image of a received activity
     */
    @PublishedFor__2_2_0
	public enum ImageSize {
        SMALL("small"),
        MEDIUM("medium"),
        LARGE("large");

        private final String value;

        private ImageSize(final String value) {
            this.value = value;
        }
    }
	/**
	 * Activities are built only from JSON. No setters are shown.
	 */
	public Activity(final JSONObject json) throws JSONException {
		fromJSON(json);

	}

	@Override
	protected final void addIdentifierTo(final Object identifier) {
		// Besides the base identifier, the date, message and target type take part in equality and
		// hashing.
		super.addIdentifierTo(identifier);
		addEntry(identifier, "date", getDate());
		addEntry(identifier, "message", getMessage());
		addEntry(identifier, "type", this.targetType);
	}

	/**
	 * Returns the date of the activity
	 * @return date
	 */
	@PublishedFor__1_0_0
	public Date getDate() {
		return this.date;
	}

	public final String getType() {
		return Activity.type;
	}

	/**
	 * Returns the message of the activity
	 * @return message of the activity
	 */
	@PublishedFor__1_0_0
	public String getMessage() {
		return this.message;
	}

	/**
	 * Returns unique user identifier of the activity
	 * @return user identifier
	 */
	@PublishedFor__3_0_0
	public String getUserIdentifier() {
		return this.userIdentifier;
	}

	/**
	 * Returns game identifier of an activity
	 * @return gameIdentifier
	 */
	@PublishedFor__3_0_0
	public String getGameIdentifier() {
		return this.gameIdentifier;
	}


	/**
	 *
	 * @return time ago
	 */
	@PublishedFor__2_1_0
	public String getTimeAgo() {
		return this.timeAgo;
	}

	/**
	 * Builds the URL of the activity image of the given size
	 * @param imageSize
	 * @return url of image of certain size
	 */
	@PublishedFor__2_2_0
 	public String getImageUrl(final ImageSize imageSize) {
	  	// The size goes into the query string as its lowercase value. A null imageSize throws a
	  	// NullPointerException.
	  	final String path = String.format("/activities/%s/image?size=%s", this.getIdentifier(),imageSize.value);
		return "http://p.cdn.example" + path;
	}

	@Override
	public final JSONObject toJSON() throws JSONException {
		final JSONObject json = super.toJSON();
		json.put("message", getMessage());
		// This throws when the date is null, which happens if the JSON had no updated_at.
		json.put("updated_at", Formats.DATE_FORMAT.format(getDate()));
		json.put("target_type", this.targetType);
		return json;
	}

	@Override
	public final void fromJSON(final JSONObject json) throws JSONException {
		super.fromJSON(json);
		final SetterIntent intent = new SetterIntent();

		if (intent.hasStringValue(json, "message",
				SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.message = (String) intent.getLastValue();
		}
		if (intent.hasStringValue(json, "time_ago",
				SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.timeAgo = (String) intent.getLastValue();
		}
		if (intent.hasDateValue(json, "updated_at",
				SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.date = (Date) intent.getLastValue();
		}
		// target_type is optional, and a missing or null value leaves the field null.
		this.targetType = intent.getStringValue(json,
				"target_type",
				SetterIntent.KeyMode.USE_NULL_WHEN_NO_KEY,
				SetterIntent.ValueMode.ALLOWS_NULL_VALUE);
		if (intent.hasStringValue(json, "user_id",
				SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.userIdentifier = (String) intent.getLastValue();
		}
		if (intent.hasStringValue(json, "game_id",
				SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.gameIdentifier = (String) intent.getLastValue();
		}
	}

	/**
	 * The user who posted the activity. 
	 * @return Always null.
	 */
	@PublishedFor__2_0_0
	public Entity getUser() {
		return null;
	}

    /** 
     * The game for which the activity occurred. 
     * @return Always null.
     */
    @PublishedFor__2_0_0
    public Entity getGame() {
        return null;
    }

}
