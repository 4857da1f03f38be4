/*
 * Stand-in for an error type of the Facebook Android SDK (com.facebook.android): the error its
 * sign-in dialog reports through Facebook.DialogListener.onError.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long	serialVersionUID	= 1L;
}
