/*
 * Stand-in for an error type of the Facebook Android SDK (com.facebook.android): the error
 * Facebook reports through Facebook.DialogListener.onFacebookError.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long	serialVersionUID	= 1L;
}
