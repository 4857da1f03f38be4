/*
 * Sends each added request to the game server on one worker thread, in the order added, and turns
 * the server's JSON reply into a Response. addRequest marks the request enqueued and hands it to
 * the worker, which runs it unless it was cancelled, then posts its callback to the main looper.
 * cancelRequest only changes the request's state. execute completes or fails a request only while
 * it is still executing, so a request cancelled mid-flight is neither completed nor failed.
 */
package com.scoreloop.client.android.core.server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

/**
 * Carries requests to the game server one after the other on a background thread. Each request
 * travels as one JSON message posted to the server's URL:
 * <code>{"id", "method", "path", "body", "game"}</code>, and the reply is
 * <code>{"id", "status", "body", "error_code"}</code>. The request is completed or failed there,
 * and its callback runs on the main thread.
 */
public class Server {

	private final Handler			handler		= new Handler(Looper.getMainLooper());
	/**
	 * One thread, so requests run one at a time, each only after the earlier ones finish.
	 */
	private final ExecutorService	executor	= Executors.newSingleThreadExecutor();
	private final ServerRequest		serverRequest;
	private JSONObject				gameCredentials;

	public Server(final Context context, final URL url) {
		try {
			serverRequest = new ServerRequest(context, url.toURI());
		} catch (final URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public final void setGameCredentials(final JSONObject gameCredentials) {
		this.gameCredentials = gameCredentials;
	}

	public final void addRequest(final Request request) {
		request.enqueue();
		executor.execute(new Runnable() {
			public void run() {
				if (request.getState() != Request.State.CANCELLED) {
					execute(request);
				}
				// Posted whether the request ran or was cancelled, so every callback runs once.
				handler.post(new Runnable() {
					public void run() {
						request.getCallback().onRequestCompleted(request);
					}
				});
			}
		});
	}

	public final void cancelRequest(final Request request) {
		if (request.getState() == Request.State.ENQUEUED || request.getState() == Request.State.EXECUTING) {
			request.cancel();
		}
	}

	private void execute(final Request request) {
		request.start();
		try {
			final JSONObject message = new JSONObject();
			message.put("id", request.getRequestId());
			message.put("method", request.getMethod().name());
			message.put("path", request.getPath());
			message.putOpt("body", request.getBody());
			message.putOpt("game", gameCredentials);
			final HttpPost httpPost = new HttpPost();
			// Zero or less keeps the HTTP client's default; otherwise the same value bounds both
			// connecting and each read.
			if (request.getTimeoutValue() > 0) {
				HttpConnectionParams.setConnectionTimeout(httpPost.getParams(), (int) request.getTimeoutValue());
				HttpConnectionParams.setSoTimeout(httpPost.getParams(), (int) request.getTimeoutValue());
			}
			final JSONObject reply = new JSONObject(serverRequest.sendRequest(httpPost, message.toString()));
			final Object body = reply.opt("body");
			final Integer errorCode = reply.has("error_code") ? Integer.valueOf(reply.getInt("error_code")) : null;
			// A JSON null body becomes null; a missing "status" throws JSONException, which fails
			// the request as a RequestFailureException below.
			final Response response = new Response(body == JSONObject.NULL ? null : body, reply.getInt("status"), errorCode);
			if (request.getState() == Request.State.EXECUTING) {
				request.complete(response);
			}
		} catch (final IOException e) {
			if (request.getState() == Request.State.EXECUTING) {
				request.fail(new ConnectionException(e));
			}
		} catch (final Exception e) {
			if (request.getState() == Request.State.EXECUTING) {
				request.fail(new RequestFailureException(e));
			}
		}
	}

	public final void shutdown() {
		// Queued requests never run, so their callbacks are never posted.
		executor.shutdownNow();
	}
}
