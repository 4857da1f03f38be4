/*
 * Models one server call and its lifecycle: a request starts IDLE, may be enqueued, then executes
 * and ends as COMPLETED, FAILED or CANCELLED, with assertions guarding each move. It carries the
 * path, method, body, user data and timeout used to issue the call. After it finishes it holds the
 * Response or the Exception for the callback to read. For GET requests getHashKey turns the path
 * and getBody() into a hex MD5 key.
 */
package com.scoreloop.client.android.core.server;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class Request {
    public static enum State {
        CANCELLED, COMPLETED, ENQUEUED, EXECUTING, FAILED, IDLE
    }

    private RequestCompletionCallback callback;
    private Exception                 exception;
    private JSONObject                jsonBody;
    private RequestMethod             method;
    private Object                    userData;
    private final int                 requestId;
    private Response                  response;
    private State                     state;
    private String                    path;

    private long timeout;


    /**
     * Shared by all instances; each constructor call takes the current value, so ids start at 0
     * and rise by one per request created in the process.
     */
    private static int instanceCounter = 0;

    public Request(RequestCompletionCallback callback) {
        this.callback = callback;
        this.state = State.IDLE;
        this.method = RequestMethod.GET;
        this.timeout = 0;
        this.requestId = instanceCounter++;
    }

    public final RequestCompletionCallback getCallback() {
        // This throws once clearCallback has run, so callers must read the callback before
        // clearing it.
        if (this.callback == null) {
            throw new IllegalStateException("callback missing");
        }
        return this.callback;
    }

    public final void clearCallback() {
        this.callback = null;
    }

    /**
     * @return request path
     */
    public String getPath() {
        return this.path;
    }

    /**
     * @return Body of the request; <code>null</code> by default.
     */
    public JSONObject getBody() {
        // Subclasses override this. The hash key reads it rather than the jsonBody field, so a
        // request built only with setJsonBody hashes its body as null.
        return null;
    }

    public final Exception getException() {
        return this.exception;
    }

    public final JSONObject getJsonBody() {
        return this.jsonBody;
    }

    public final int getRequestId() {
        return this.requestId;
    }

    public RequestMethod getMethod() {
        return this.method;
    }

    public final Response getResponse() {
        return this.response;
    }

    public synchronized final State getState() {
        return this.state;
    }

    public final Object getUserData() {
        return this.userData;
    }

    public final boolean isFinished() {
        final State state = getState();
        return (state == State.COMPLETED) || (state == State.CANCELLED) || (state == State.FAILED);
    }

    public final void cancel() {
        // These asserts only run when assertions are enabled; otherwise any state, even a finished
        // one, is overwritten.
        assert (this.state == State.EXECUTING) || (this.state == State.ENQUEUED);
        this.state = State.CANCELLED;
        this.response = null;
        this.exception = null;
    }

    public final void complete(Response response) {
        assert this.state == State.EXECUTING;
        this.state = State.COMPLETED;
        this.response = response;
        this.exception = null;
    }

    public final void fail(Exception exception) {
        assert this.state == State.EXECUTING;
        this.state = State.FAILED;
        this.response = null;
        this.exception = exception;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final void enqueue() {
        assert this.state == State.IDLE;
        this.state = State.ENQUEUED;
    }

    public final void start() {
        assert (this.state == State.IDLE) || (this.state == State.ENQUEUED);
        this.state = State.EXECUTING;
    }

    public final void setJsonBody(JSONObject jsonBody) {
        this.jsonBody = jsonBody;
    }

    public final void setMethod(RequestMethod method) {
        this.method = method;
    }

    public final void setUserData(Object userData) {
        this.userData = userData;
    }

    public final String getHashKey() {
        if (this.method != RequestMethod.GET)
            return null;
        String keySource;
        // String concatenation turns a null body into the text "null", so path "/x" with no body
        // gives the key source "/xnull".
        try {
            // key source is the path followed by the body
            keySource = getPath() + getBody();
        } catch (Exception e) {
            return null;
        }
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.reset();
            // update() feeds the bytes once and digest(byte[]) feeds them again, so the key is the
            // MD5 of the source text repeated twice; existing keys stay the same only if both
            // calls remain.
            m.update(keySource.getBytes());
            byte[] digest = m.digest(keySource.getBytes());
            // Signum 1 keeps the value positive, and toString(16) drops leading zeros, so a digest
            // whose first byte is 0x0a yields a key that starts with "a" and is shorter than 32
            // characters.
            BigInteger bigInt = new BigInteger(1,digest);
            return bigInt.toString(16);
        }
        catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /*
     * Request timeout
     */

    public final void setTimeout(final long timeout) {
        this.timeout = timeout;
    }

    public final long getTimeoutValue() {
        return this.timeout;
    }
}
