package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__2_3_0;

/**
 * Exception for a failed score submit. The nested exception can be read with
 * {@link java.lang.Throwable#getCause()}.
 */
public class ScoreSubmitException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * 
     * @param description
     *            a description of the error
     * @param throwable
     *            the exception that caused the failed score submit.
     */
    @PublishedFor__2_3_0
    public ScoreSubmitException(final String description, final Throwable throwable) {
        // The throwable may be null, in which case getCause() returns null.
        super(description, throwable);
    }
}
