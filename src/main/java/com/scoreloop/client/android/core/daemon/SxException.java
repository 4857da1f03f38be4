/*
 * Checked exception that pairs a message or a wrapped cause with a Code naming the kind of
 * daemon-channel failure.
 */
package com.scoreloop.client.android.core.daemon;

public class SxException extends Exception {
	public static enum Code {
		CHANNEL_NOT_FOUND, CHANNEL_IO_ERROR, PPS_ERROR, INVALID_MESSAGE, CORPORATE_LIABLE_MODE,
	}

	private static final long	serialVersionUID	= 1L;

	/**
	 * Both constructors set this and nothing changes it afterwards.
	 */
	private Code				code;

	public SxException(String message, Code code) {
		super(message);
		this.code = code;
	}

	public SxException(Throwable throwable, Code code) {
		super(throwable);
		this.code = code;
	}

	public final Code getCode() {
		return this.code;
	}
}
