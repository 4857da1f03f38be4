/*
 * Immutable result of a server call: the parsed body, the status code and an optional error code,
 * with typed views of the body.
 */
package com.scoreloop.client.android.core.server;

import org.json.JSONArray;
import org.json.JSONObject;

public class Response {
    private final Object    body;
    private final Integer   errorCode;
    private final boolean   jsonArray;
    private final int       statusCode;

    public Response(Object body, int statusCode, Integer errorCode) {
        super();
        this.body = body;
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        // This is computed once, and a null body or any non-array body counts as not an array.
        this.jsonArray = body instanceof JSONArray;
    }

    public final Object getBody() {
        return this.body;
    }

    public final Integer getErrorCode() {
        return this.errorCode;
    }

    public final boolean isJsonArray() {
        return this.jsonArray;
    }

    /**
     * This casts without checking, so a JSONObject body makes it throw ClassCastException; call
     * isJsonArray first.
     */
    public final JSONArray getJsonArray() {
        return (JSONArray) this.body;
    }

    public final JSONObject getJsonObject() {
        return (JSONObject) this.body;
    }

    public final int getStatusCode() {
        return this.statusCode;
    }
}
