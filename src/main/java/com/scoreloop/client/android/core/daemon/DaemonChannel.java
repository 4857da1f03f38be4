package com.scoreloop.client.android.core.daemon;

import com.scoreloop.client.android.core.daemon.pps.PPSChangeType;
import com.scoreloop.client.android.core.daemon.pps.PPSMessage;
import com.scoreloop.client.android.core.daemon.pps.PPSObject;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Channel for sending request through and getting responses from Scoreloop daemon.
 * 
 * Scoreloop daemon provides a channel through which requests can be sent and response received.
 * <code>DaemonChannel</code> implements communication over this channel. In order to send a
 * request, it uses <code>requestWith...()</code> methods.
 */
/* package */final class DaemonChannel {
	private PPSObject	channel;

	private long		nextId;

	/**
	 * Creates a new instance.
	 * 
	 * @throws SxException
	 */
	DaemonChannel() throws SxException {
		try {
			this.channel = new PPSObject("/pps/services/scoreloop/control?wait");
			this.nextId = 1;
		}
		catch (FileNotFoundException e) {
			throw new SxException("Channel /pps/services/scoreloop/control?wait not found",
					SxException.Code.CHANNEL_NOT_FOUND);
		}
	}

	/**
	 * Sends a request and returns a response.
	 * 
	 * @param command
	 *            name of the command
	 * @param data
	 *            request data
	 * @return response from daemon
	 */
	public final DaemonMessage requestWithData(String command, String data) throws SxException {
		long id = allocateId();
		return exchange(new DaemonMessage(id, command, null, data));
	}

	/**
	 * Sends a request and returns a response.
	 * 
	 * @param command
	 *            name of the command
	 * @param json
	 *            request data
	 * @return response from daemon
	 */
	public final DaemonMessage requestWithJson(String command, JSONObject json) throws SxException {
		long id = allocateId();
		return exchange(new DaemonMessage(id, command, null, json));
	}

	private DaemonMessage exchange(DaemonMessage request) throws SxException {
		PPSMessage result;
		DaemonMessage response;
		try {
			this.channel.write(request.toPps());
			result = this.channel.read();
			response = DaemonMessage.parse(result);
		}
		catch (IOException e) {
			throw new SxException(e, SxException.Code.CHANNEL_IO_ERROR);
		}

		if (request.getId() != response.getId()) {
			throw new SxException("Messages don't match", SxException.Code.INVALID_MESSAGE);
		}
		if (result.getChangeType() != PPSChangeType.NONE) {
			String message = "Unexpected change notification: " + result.getChangeType(); 
			throw new SxException(message, SxException.Code.INVALID_MESSAGE);
		}

		return response;
	}

	/**
	 * Closes the channel.
	 */
	final void close() throws IOException {
		this.channel.close();
	}

	private long allocateId() {
		return this.nextId++;
	}
}
