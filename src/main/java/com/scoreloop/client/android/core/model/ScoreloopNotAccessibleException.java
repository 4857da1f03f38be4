/*
 * Unchecked exception that carries only a message, so callers need not declare or catch it.
 */
package com.scoreloop.client.android.core.model;

public class ScoreloopNotAccessibleException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ScoreloopNotAccessibleException(final String message)
    {
        super(message);
    }
}
