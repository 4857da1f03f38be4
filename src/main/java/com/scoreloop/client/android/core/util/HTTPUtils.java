package com.scoreloop.client.android.core.util;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public final class HTTPUtils {

    private HTTPUtils() {
    }

    /**
     * Reads the whole body of a response as text, in the charset the response names or UTF-8;
     * null when the response has no body.
     */
    public static String readResponseBody(final HttpResponse response) throws IOException {
        final HttpEntity entity = response.getEntity();
        // A response without a body, such as a 204, has no entity.
        if (entity == null) {
            return null;
        }
        return EntityUtils.toString(entity, "UTF-8");
    }
}
