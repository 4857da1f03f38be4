/*
 * Base class for one-shot HTTP authentication calls. A subclass builds an HttpUriRequest and
 * passes it to execute, then gets the outcome through onResponse or onError. The
 * AuthRequestDelegate given at construction is kept for subclasses to report to.
 */
package com.scoreloop.client.android.core.spi;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class AuthRequest {
	private AuthRequestDelegate	delegate;

	protected AuthRequest(AuthRequestDelegate delegate) {
		this.delegate = delegate;
	}

	protected AuthRequestDelegate getDelegate() {
		return delegate;
	}

	/**
	 * Runs the request synchronously on the calling thread, with a new client for each call.
	 * onError is reached only when execute itself throws, so its response argument is always null.
	 */
	protected void execute(final HttpUriRequest request) {
		HttpResponse response = null;
		
		try {
            response = new DefaultHttpClient().execute(request);
            onResponse(response);
            
        } catch (ClientProtocolException cpe) {
            onError(response, cpe);
            
        } catch (IOException ioe) {
            onError(response, ioe);
        }
	}
	
	protected abstract void onResponse(final HttpResponse response);
	protected abstract void onError(final HttpResponse response, final Throwable throwable);
}
