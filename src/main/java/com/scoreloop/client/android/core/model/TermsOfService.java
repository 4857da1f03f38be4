/*
 * Holds the terms-of-service state: a status, an optional version and the date it was last saved.
 * The record round-trips through JSON. Status is stored as its integer code and the date as a
 * formatted string.
 */
package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__3_0_0;
import com.scoreloop.client.android.core.util.Formats;
import com.scoreloop.client.android.core.util.JSONSerializable;
import com.scoreloop.client.android.core.util.SetterIntent;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsOfService implements JSONSerializable {
	public static enum Status {
		ACCEPTED(1), OUTDATED(2), PENDING(0), REJECTED(3);

		/**
		 * Maps a stored integer code back to its constant; an unknown code gives null.
		 */
		static Status fromValue(final int value) {
			for (final Status status : values()) {
				if (status.value == value) {
					return status;
				}
			}
			return null;
		}

		/**
		 * Integer code written to JSON; e.g. ACCEPTED is stored as 1.
		 */
		int value;

		Status(final int value) {
			this.value = value;
		}
	}

	private Date date;
	private Status status;
	private Integer version;

	final Date getDate() {
		return date;
	}

	public TermsOfService(final Status status) {
		this.status = status;
	}

	@PublishedFor__3_0_0
	public Status getStatus() {
		return status;
	}

	public final Integer getVersion() {
		return version;
	}

	final void setDate(final Date date) {
		this.date = date;
	}

	public final void setStatus(final Status status) {
		this.status = status;
	}

	public final void setVersion(final Integer version) {
		this.version = version;
	}

	@Override
	public final JSONObject toJSON() throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("version", version);
		json.put("status", status.value);
		if (date != null) {
			// The date is written only when set, so records that were never saved have no "date"
			// key.
			json.put("date", Formats.DATE_FORMAT.format(date));
		}
		return json;
	}

	@Override
	public final void fromJSON(final JSONObject json) throws JSONException {
		// Each field is assigned only when its check passes; fields whose check fails keep their
		// current value.
		final SetterIntent intent = new SetterIntent();
		if (intent.hasIntegerValue(json, "version", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			version = (Integer) intent.getValue();
		}
		if (intent.hasIntegerValue(json, "status", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			// An unrecognized status code sets status to null.
			status = Status.fromValue((Integer) intent.getValue());
		}
		if (intent.hasDateValue(json, "date", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			date = (Date) intent.getValue();
		}
	}
}
