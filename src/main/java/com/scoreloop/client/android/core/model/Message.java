/*
 * Builds an outgoing message as JSON from a required target, a set of receivers, optional text and
 * a type. Callers set the target, add receivers and then call toJSON, which throws
 * IllegalStateException if no target was set. Parsing JSON back is a no-op, so the class only
 * serialises.
 */
package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.util.JSONSerializable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message implements JSONSerializable {
	/**
	 * TARGET_INFERRED has no type string, so toJSON leaves out message_type for it, and it is the
	 * default type.
	 */
	public static enum Type {
		ABUSE_REPORT("abuse_report"), RECOMMENDATION("recommendation"), TARGET_INFERRED(null);
		
		private final String typeString;
		
		private Type(final String typeString) {
			this.typeString = typeString;
		}
		
		public final String getTypeString() {
			return typeString;
		}
	}
	
	private final List<MessageReceiver> receivers = new ArrayList<MessageReceiver>();
	private MessageTargetInterface target;
	private String text;
	private Type type = Type.TARGET_INFERRED;
	
	/**
	 * Duplicates are detected with MessageReceiver.equals, which compares only the receiver
	 * interface, so a second receiver with the same interface but other user ids is dropped.
	 */
	public final void addReceiver(final MessageReceiver receiver) {
		if (!receivers.contains(receiver)) {
			receivers.add(receiver);
		}
	}
	
	public final List<MessageReceiver> getReceivers() {
		return receivers;
	}
	
	private JSONArray receiversToJson() {
		final JSONArray jsonReceivers = new JSONArray();
		for (final MessageReceiver receiver : receivers) {
			try {
				jsonReceivers.put(receiver.toJSON());
			} catch (final JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return jsonReceivers;
	}
	
	public final MessageTargetInterface getTarget() {
		return target;
	}
	
	/**
	 * Holds only the target's id and target_type. A JSONException here is turned into an unchecked
	 * IllegalStateException.
	 */
	private JSONObject targetToJson() {
		if (target == null) {
			throw new IllegalStateException("target is missing");
		}
		final JSONObject targetJson = new JSONObject();
		try {
			targetJson.put("id", target.getIdentifier());
			targetJson.put("target_type", target.getTargetType());
		} catch (final JSONException e) {
			throw new IllegalStateException(e);
		}
		return targetJson;
	}
	
	public final String getText() {
		return text;
	}
	
	public final Type getType() {
		return type;
	}
	
	@Override
	public final void fromJSON(final JSONObject json) throws JSONException {
		// nothing is read back from JSON
	}
	
	public final void setTarget(final MessageTargetInterface target) {
		if (target == null) {
			throw new IllegalArgumentException();
		}
		this.target = target;
	}

	public final void setText(final String text) {
		this.text = text;
	}
	
	public final void setType(final Type type) {
		this.type = type;
	}
	
	@Override
	public final JSONObject toJSON() throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("target", targetToJson());
		json.put("receivers", receiversToJson());
		if (text != null) {
			json.put("text", text);
		}
		// A null type string, as for TARGET_INFERRED, means no message_type key is written.
		final String messageType = type.getTypeString();
		if (messageType != null) {
			json.put("message_type", messageType);
		}
		return json;
	}
}
