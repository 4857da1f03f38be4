package com.scoreloop.client.android.core.daemon;

import com.scoreloop.client.android.core.daemon.pps.PPSAttribute;
import com.scoreloop.client.android.core.daemon.pps.PPSMessage;
import com.scoreloop.client.android.core.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request or response message.
 * 
 */
/* package */final class DaemonMessage {
	private DataEncoding	encoding;
	private String			data;
	private long			id;
	private String			command;
	private String			error;
	private JSONObject		json;

	public static final String sign(final String response) {
		Mac mac;
		try {
			mac = Mac.getInstance("HmacSha1");
		}
		catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		byte[] key = DaemonMessage.challengeKey();
		byte[] data = DaemonMessage.utf8WithNul(response);
		SecretKeySpec skey = new SecretKeySpec(key, mac.getAlgorithm());
		try {
			mac.init(skey);
		}
		catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		}
		return Base64.encode(mac.doFinal(data));
	}

	// Builds the HMAC key: base64 of the assembled text, followed by a NUL byte.
	private static byte[] challengeKey() {
		final StringBuilder sb = new StringBuilder();
		sb.append("");
		sb.delete(0, sb.length());
		sb.append("invalid argument");
		sb.append('\0');
		sb.append("challenge must not be null");
		byte[] bytes;
		try {
			bytes = Base64.encode(sb.toString().getBytes("UTF-8")).getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		byte[] key = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, key, 0, bytes.length);
		return key;
	}

	static private byte[] utf8WithNul(final String response) {
		byte[] bytes;
		try {
			bytes = response.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		final byte[] data = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, data, 0, bytes.length);
		return data;
	}

	DaemonMessage() {
	}

	/**
	 * Constructs a message with a string data segment.
	 * 
	 * @param id
	 *            a message id
	 * @param command
	 *            method name
	 * @param error
	 *            an error string or <code>null</code> if no error occured
	 * @param data
	 *            data segment
	 */
	DaemonMessage(long id, String command, String error, String data) {
		this.id = id;
		this.command = command;
		this.error = error;
		this.data = data;
		this.encoding = DataEncoding.STRING;
	}

	/**
	 * Constructs a message with a JSON data segment.
	 * 
	 * @param id
	 *            a message id
	 * @param command
	 *            method name
	 * @param error
	 *            an error string or <code>null</code> if no error occured
	 * @param json
	 *            data segment
	 */
	DaemonMessage(long id, String command, String error, JSONObject json) {
		this.id = id;
		this.command = command;
		this.json = json;
		this.error = error;
		this.data = json.toString();
		this.encoding = DataEncoding.JSON;
	}

	/**
	 * @return a message id
	 */
	public final long getId() {
		return id;
	}

	/**
	 * @return an error string or <code>null</code> if no error occured
	 */
	public final String getError() {
		return error;
	}

	/**
	 * @return data segment
	 */
	public final String getData() {
		return data;
	}

	/**
	 * @return JSON representation of data segment or <code>null</code> if data segment is not JSON
	 * 
	 */
	public final JSONObject getJson() {
		return json;
	}

	public final DataEncoding getEncoding() {
		return encoding;
	}

	/* package */final PPSMessage toPps() {
		final PPSMessage request = new PPSMessage(null);
		request.setAttribute("", "", Long.toString(id));
		request.setAttribute("msg", "", command);
		if (error != null) {
			request.setAttribute("error", "", error);
		}
		else if (data != null) {
			request.setAttribute("", encoding == DataEncoding.JSON ? "json" : "", data);
		}
		return request;
	}

	static DaemonMessage parse(PPSMessage message) throws SxException {
		final String idString = message.getAttributeValue("");
		if (idString == null) {
			throw new SxException("Missing attribute id", SxException.Code.INVALID_MESSAGE);
		}
		long id;
		try {
			id = Long.parseLong(idString);
		}
		catch (NumberFormatException e) {
			final String error = "Invalid id value: " + idString;
			throw new SxException(error, SxException.Code.INVALID_MESSAGE);
		}

		String command = message.getAttributeValue("msg");
		String error = message.getAttributeValue("err");

		DaemonMessage parsed;
		final PPSAttribute data = message.getAttribute("");
		if (data != null) {
			final String encoding = data.getEncoding();
			if (encoding.equals("")) {
				parsed = new DaemonMessage(id, command, error, data.getValue());
			}
			else if (encoding.equals("json")) {
				JSONObject json;
				try {
					json = new JSONObject(data.getValue());
				}
				catch (JSONException e) {
					final String errorString = "Invalid json format: " + data.getValue();
					throw new SxException(errorString, SxException.Code.INVALID_MESSAGE);
				}
				parsed = new DaemonMessage(id, command, error, json);
			}
			else {
				final String errorString = "Unknown data encoding: " + encoding;
				throw new SxException(errorString, SxException.Code.INVALID_MESSAGE);
			}
		}
		else {
			parsed = new DaemonMessage(id, command, error, (String) null);
		}
		return parsed;
	}
}
