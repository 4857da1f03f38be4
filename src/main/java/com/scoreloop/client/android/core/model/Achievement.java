package com.scoreloop.client.android.core.model;

import android.graphics.Bitmap;

import com.scoreloop.client.android.core.PublishedFor__1_1_0;
import com.scoreloop.client.android.core.PublishedFor__3_0_0;
import com.scoreloop.client.android.core.util.DiskAsyncTask;
import com.scoreloop.client.android.core.util.Formats;
import com.scoreloop.client.android.core.util.SetterIntent;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Achievement of a {@link Award}. <br/>
 * Any Achievement has a value and a date. The date is set
 * when the achieved state of the achievement changes.
 */
public final class Achievement extends BaseEntity implements
		MessageTargetInterface {

	// PRIVATE DATA MEMBERS

	public static String type = "achievement";

	private final Award award;

	private String userIdentifier;

	private Date date;

	private int value;

	private AchievementsStore store;

	private boolean needsSubmit;

	private String localId;

	// CONSTRUCTORS

	public Achievement(Award award) {
		// This constructor leaves the store null, so setValue on such an instance always throws
		// IllegalStateException.
		this.award = award;
		this.value = award.getInitialValue();
	}

	public Achievement(Award award, JSONObject json, AchievementsStore store)
			throws JSONException {
		this.store = store;
		this.award = award;

		if (json != null) {
			fromJSON(json);
		} else {
			this.value = award.getInitialValue();
		}

		// A local id is made only for an achievement with no server identifier, so it stays
		// trackable before its first submit.
		if (this.identifier == null && this.localId == null) {
			this.localId = UUID.randomUUID().toString();
		}
	}

	public Achievement(Award.AwardCatalog catalog, JSONObject json) throws JSONException {
		// If the catalog lookup returns null, fromJSON throws a NullPointerException when it
		// compares award identifiers.
		this.award = catalog.getAwardWithIdentifier(json
				.getString("achievable_identifier"));
		fromJSON(json);
	}

	// GENERATES AN IDENTIFIER OF THE ENTITY, AS USED FOR EQUALS AND HASHCODE

	@Override
	protected final void addIdentifierTo(Object identifier) {
		addEntry(identifier, "award", getAward());
		addEntry(identifier, "value", getValue());
		addEntry(identifier, "isAchieved", isAchieved());
	}

	// PUBLIC API

	@PublishedFor__1_1_0
	public final Award getAward() {
		return this.award;
	}

	@PublishedFor__1_1_0
	public final Date getDate() {
		return this.date;
	}

	public final String getType() {
		return Achievement.type;
	}

	public final String getTargetType() {
		return "Achievement";
	}

	/**
	 * A message can only point at an achievement the server knows, that is one with an identifier.
	 */
	public final boolean isValid() {
		return getIdentifier() != null;
	}

	/**
	 * Returns whether the current value reaches the achieving value of the award.
	 * 
	 * @return Returns true if the user has achieved this award.
	 */
	@PublishedFor__1_1_0
	public final boolean isAchieved() {
		return getAward().isAchievedByValue(getValue());
	}

	/**
	 * Returns the local identifier of this achievement. It is generated
	 * automatically when the achievement has neither an identifier nor a
	 * local identifier.
	 * 
	 * @return The local identifier. May return null.
	 */
	public final String getLocalId() {
		return this.localId;
	}

	/**
	 * Returns the current value of this achievement.
	 * 
	 * @return The current value of this achievement.
	 */
	@PublishedFor__1_1_0
	public final int getValue() {
		return this.value;
	}

	/**
	 * Returns the image for this achievement. The returned value depends on
	 * whether the achievement is still locked or already unlocked.
	 * 
	 * @return The achievement image. May return null.
	 */
	@PublishedFor__1_1_0
	public final Bitmap getImage() {
		return isAchieved() ? getAward().getAchievedImage() : getAward()
				.getUnachievedImage();
	}

	/*
	 * Returns true in case the value should be set anew by the service. This
	 * method returns false if the achievement value has been pushed to the
	 * service (or if it has not been changed since its retrieval from the
	 * service).
	 * 
	 * @return Returns true if the value has changed and needs to be submitted
	 * to the service.
	 */
	@PublishedFor__1_1_0
	public final boolean needsSubmit() {
		return this.needsSubmit;
	}

	/**
	 * Sets the value of this achievement to the achieving value of its award.
	 * 
	 * @see #setValue(int)
	 */
	@PublishedFor__1_1_0
	public final void setAchieved() {
		setValue(award.getAchievingValue());
	}

	/**
	 * Sets the value for this achievement. A new value is only accepted, if
	 * the value is inside the value range AND if it is not lower than the
	 * previous value.
	 * 
	 * @param newValue
	 *            The new user's value for this achievement.
	 * @throws IllegalArgumentException
	 *             in case the supplied value is invalid or it is lower than
	 *             currently achieved value
	 * @throws IllegalStateException
	 *             in case the achievement has no store
	 */
	@PublishedFor__1_1_0
	public final void setValue(int newValue) {
		// The checks run before any state changes, so a rejected value leaves value, date and
		// needsSubmit untouched.
		if (!this.award.isValidCounterValue(newValue)) {
			throw new IllegalArgumentException("invalid value, should be in: "
					+ this.award.getCounterRange());
		}
		if (newValue < this.value) {
			throw new IllegalArgumentException(
					"the value to set must not be less than the old value: "
							+ this.value);
		}
		if (this.store == null) {
			throw new IllegalStateException(
					"setValue() on achievement only allowed for session user");
		}
		final boolean wasAchievedBeforeSet = isAchieved();
		// A changed value needs to be submitted; the date changes only when the value crosses the
		// achieving threshold.
		if (newValue != this.value) {
			this.needsSubmit = true;
		}
		this.value = newValue;

		if (isAchieved() != wasAchievedBeforeSet) {
			this.date = new Date();
		}

		// The save runs on a background task, and any failure is swallowed inside it.
		persist();
	}

	/**
	 * Increments the achievements value by one. This
	 * is equivalent to calling {@code achievement.setValue(achievement.getValue() + 1);}
	 * @throws IllegalArgumentException
	 * 				in case the supplied value after incrementing is invalid
	 * @see #setValue(int)
	 */
	@PublishedFor__3_0_0
	public final void incrementValue() {
		// Calling this at the top of the counter range throws, because value + 1 fails
		// isValidCounterValue.
		setValue(this.getValue() + 1);
	}

	// OVERRIDDEN METHODS

	@Override
	public final JSONObject toJSON() throws JSONException {
		return toJson(false);
	}

	// JSONOBJECT PROTOCOL

	public final JSONObject toJson(boolean includePrivate) throws JSONException {
		final JSONObject json = super.toJSON();
		json.put("achievable_list_id", this.getAward().getCatalog()
				.getKey());
		json.put("achievable_identifier", this.getAward()
				.getIdentifier());
		json.put("achievable_type", "Award");
		json.put("achieved_count", getValue());
		json.put("user_id", this.userIdentifier);

		if (getDate() != null) {
			json.put("achieved_at", Formats.DATE_FORMAT.format(getDate()));
		}

		// needs_submit and local_id are included only when includePrivate is set. The public
		// toJSON leaves both out.
		if (includePrivate) {
			if (this.needsSubmit) {
				json.put("needs_submit", true);
			}
			json.put("local_id", this.localId);

		}

		return json;
	}

	public final void setUserIdentifier(String identifier) {
		userIdentifier = identifier;
	}

	// PRIVATE METHODS

	private void persist() {
		new DiskAsyncTask() {
			private Void saveToStore() {
				try {
					store.saveAchievement(Achievement.this);
				} catch (Exception exception) {
					// storing failures are ignored
				}
				return null;
			}

			@Override
			protected final Object doInBackground(Object[] params) {
				return saveToStore();
			}
		}.execute(new Void[0]);
	}

	@Override
	public final void fromJSON(JSONObject json) throws JSONException {
		super.fromJSON(json);
		final SetterIntent intent = new SetterIntent();
		final String achievableIdentifier;

		achievableIdentifier = intent.getStringValue(json,
				"achievable_identifier",
				SetterIntent.KeyMode.THROWS_WHEN_NO_KEY,
				SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE);
		// This rejects JSON for a different award than the one this instance was built for.
		if (!achievableIdentifier.equals(this.award.getIdentifier())) {
			throw new JSONException("invalid achievable_identifier "
					+ achievableIdentifier);
		}

		final String achievableType = intent.getStringValue(json,
				"achievable_type", SetterIntent.KeyMode.THROWS_WHEN_NO_KEY,
				SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE);
		if (!achievableType.equals("Award")) {
			throw new JSONException("invalid achievable_type "
					+ achievableType);
		}

		// achieved_count is required and must lie within the award's counter range.
		this.value = intent.getIntValue(json, "achieved_count",
				SetterIntent.KeyMode.THROWS_WHEN_NO_KEY,
				SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE);
		if (!this.award.isValidCounterValue(this.value)) {
			throw new JSONException("invalid achieved_count " + this.value);
		}
		if (intent.hasStringValue(json, "user_id",
				SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.userIdentifier = (String) intent.getLastValue();
		}
		if (intent.hasDateValue(json, "achieved_at",
				SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.date = (Date) intent.getLastValue();
		}
		if (intent.hasBooleanValue(json, "needs_submit",
				SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.needsSubmit = (Boolean) intent.getLastValue();
		}
		if (intent.hasStringValue(json, "local_id",
				SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.localId = (String) intent.getLastValue();
		}
	}

	/*
	 * Updates the values represented in this achievement instance with the
	 * values from the proposed source achievement. Identifiers, achieved date,
	 * and value are merged, whereas the new achievement's value cannot
	 * decrement the existing value in case they are not equal. If the resetSubmitState flag
	 * is true the needsSubmit flag is cleared, unless the existing value is the higher one.
	 */
	public final void merge(Achievement achievement, boolean resetSubmitState) {
		boolean modified = false;

		// A value changed since the submit still needs to be submitted.
		if (resetSubmitState && achievement.getValue() >= this.value) {
			this.needsSubmit = false;
			modified = true;
		}

		final String newIdentifier = achievement.getIdentifier();
		// The identifier and date are compared by reference. An equal but distinct object still
		// counts as a change and triggers persist.
		if (newIdentifier != null && newIdentifier != this.getIdentifier()) {
			this.setIdentifier(newIdentifier);
			modified = true;
		}

		// if new value is greater than old, use it as preserving larger one in
		// case values
		// are not equal
		final int newValue = achievement.getValue();

		// A lower incoming value is ignored, so merge never decreases the value. A higher one
		// replaces it and clears needsSubmit.
		if (newValue > this.value) {
			this.value = newValue;
			this.needsSubmit = false; // reset flag since we merge with new
											// value
			modified = true;
		}

		final Date newDate = achievement.getDate();
		if (newDate != null && newDate != this.date) {
			this.date = newDate;
			modified = true;
		}

		// persist runs only when something changed, and resetSubmitState always counts as a
		// change.
		if (modified) {
			persist();
		}

	}
}
