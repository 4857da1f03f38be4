/*
 * Sends a byte or UTF-8 text body as an HTTP POST to the URI fixed at construction and gives back
 * the whole reply body. sendRequest encodes the text, and sendBytes fills in the post's URI,
 * Content-Type and entity before executing it.
 */
package com.scoreloop.client.android.core.server;

import android.content.Context;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts one message to the game server's URI and returns the reply; a reply whose HTTP status is
 * not 200 is an IOException.
 */
class ServerRequest {

	private final URI	uri;

	ServerRequest(final Context context, final URI uri) {
		this.uri = uri;
	}

	/**
	 * Subclasses may override this to send another type; sendBytes puts it in the Content-Type
	 * header of every post.
	 */
	protected String contentType() {
		return "application/json";
	}

	String sendRequest(final HttpPost httpPost, final String message) throws IOException, ClientProtocolException {
		return new String(sendBytes(httpPost, message.getBytes("UTF8")), "UTF8");
	}

	byte[] sendBytes(final HttpPost httpPost, final byte[] message) throws IOException, ClientProtocolException {
		httpPost.setURI(uri);
		httpPost.setHeader("Content-Type", contentType());
		httpPost.setEntity(new ByteArrayEntity(message));
		// A new DefaultHttpClient is made for each call, so no connection or cookie state carries
		// over between requests.
		final HttpResponse response = new DefaultHttpClient().execute(httpPost);
		// The body is read before the status check, so the entity is consumed whether or not the
		// status is 200.
		final byte[] body = EntityUtils.toByteArray(response.getEntity());
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new IOException("HTTP status " + response.getStatusLine().getStatusCode());
		}
		return body;
	}
}
