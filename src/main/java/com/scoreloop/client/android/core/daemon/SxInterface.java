package com.scoreloop.client.android.core.daemon;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Low-level interface to Scoreloop daemon. Provides methods for invoking commands exported by
 * Scoreloop daemon.
 */
public class SxInterface {

	private final DaemonChannel	channel;
	private boolean				handshakeDone;
	private final String		clientId;
	private String				bbid;

	/**
	 * Creates a new instance.
	 * 
	 * @param clientId
	 *            an application specific id
	 */
	public SxInterface(String clientId) throws SxException {
		this.clientId = clientId;
		this.channel = new DaemonChannel();
	}

	/**
	 * Performs handshake with the Scoreloop daemon and activates the client.
	 * 
	 * @return BlackBerry ID
	 */
	public final String getBbid() throws SxException {
		if (this.bbid == null && this.handshakeDone == false) {
			DaemonMessage result = this.channel.requestWithData("start_handshake", null);
			checkResponse(result, DataEncoding.STRING);
			String response = DaemonMessage.sign(result.getData());

			JSONObject arguments = new JSONObject();
			try {
				arguments.put("response", response);
				arguments.put("version", 1);
				arguments.put("domain", 0);
			}
			catch (JSONException e) {
				throw new RuntimeException(e);
			}

			result = this.channel.requestWithJson("finish_handshake", arguments);
			checkResponse(result, DataEncoding.JSON);

			result = this.channel.requestWithData("activate", this.clientId);
			checkResponse(result, DataEncoding.JSON);

			JSONObject activation = result.getJson();
			this.bbid = getStringField(activation, "bbid");
			// the udid field must be present and a string, its value is not used
			getStringField(activation, "udid");

			this.handshakeDone = true;
		}

		return this.bbid;
	}

	/**
	 * Closes the channel to the daemon.
	 */
	public final void close() throws IOException {
		this.channel.close();
	}

	private static void checkResponse(DaemonMessage r, DataEncoding encoding) throws SxException {
		if (r.getError() != null) {
			if ("CL_MODE".equals(r.getError()) == true) {
				throw new SxException("Corporate liable mode", SxException.Code.CORPORATE_LIABLE_MODE);
			}
			else {
				throw new SxException("PPS error: " + r.getError(), SxException.Code.PPS_ERROR);
			}
		}
		if (r.getEncoding() != encoding) {
			throw new SxException("Unexpected encoding: " + r.getEncoding(), SxException.Code.INVALID_MESSAGE);
		}
		if (r.getData() == null) {
			throw new SxException("Data not present", SxException.Code.INVALID_MESSAGE);
		}
	}

	private static String getStringField(JSONObject object, String name) throws SxException {
		Object value;
		try {
			value = object.get(name);
		}
		catch (JSONException e) {
			throw new SxException("Field " + name + " not found", SxException.Code.INVALID_MESSAGE);
		}
		if ((value instanceof String) == false) {
			throw new SxException("Field " + name + " is not string", SxException.Code.INVALID_MESSAGE);
		}
		return (String) value;
	}
}
