/*
 * Holds a device uuid with the source it came from and when it was created, and converts to and
 * from JSON with the fields uuid, date (epoch millis) and an optional source name.
 */
package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.util.JSONSerializable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUuid implements JSONSerializable {
	
	public static enum Source {
		IMEI, ANDROID_ID, GENERATED;

	};

	protected String uuid;
	/**
	 * Defaults to construction time; fromJSON replaces it.
	 */
	private Date created = new Date();
	private Source source;

	public DeviceUuid(String uuid, Source source) {
		this.uuid = uuid;
		this.source = source;
	}

	public final JSONObject toJSON() throws JSONException {
		final JSONObject obj = new JSONObject();
		obj.put("uuid", this.uuid);
		obj.put("date", this.created.getTime());
		if (source != null) {
			obj.put("source", source.name());
		}
		return obj;
	}

	/**
	 * uuid and date are required, so getString and getLong throw when they are missing; a missing
	 * or unknown source leaves the current value.
	 */
	public final void fromJSON(JSONObject jsonObject) throws JSONException {
		uuid = jsonObject.getString("uuid");
		created = new Date(jsonObject.getLong("date"));
		try {
			source = Source.valueOf(jsonObject.getString("source"));
		} catch (Exception e) {
			// fail silently
		}
	}

}
