/*
 * Base for authentication HTTP requests that run off the calling thread and report back through a
 * handler. sendRequest queues a task on the session's background executor. That task executes the
 * request with a new DefaultHttpClient and reads the body, then posts either onResponse or onError
 * through the handler created when sendRequest was called. Subclasses implement those two
 * callbacks and reach the delegate through getDelegate.
 */
package com.scoreloop.client.android.core.socialprovider;

import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.util.HTTPUtils;
import com.scoreloop.client.android.core.util.MainThreadHandler;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class AuthRequest {

    private final AuthRequestDelegate delegate;
    private final Session             session;

    protected AuthRequest(AuthRequestDelegate delegate, Session session) {
        this.delegate = delegate;
        this.session = session;
    }

    protected final AuthRequestDelegate getDelegate() {
        return delegate;
    }

    protected final void sendRequest(final HttpUriRequest request) {
        // The handler is created on the calling thread before the task is queued, so the callbacks
        // are posted through it instead of running on the executor thread.
        final MainThreadHandler handler = new MainThreadHandler();

        session.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DefaultHttpClient client = new DefaultHttpClient();
                    final HttpResponse response = client.execute(request);
                    final String body = HTTPUtils.readResponseBody(response);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response, body);
                        }
                    });

                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Invoked on the main thread when the request has completed.
     */
    protected abstract void onResponse(HttpResponse response, String body);

    /**
     * Invoked on error, like when network connection cannot be established.
     */
    protected abstract void onError(Throwable error);
}
