/*
 * Stand-in for an error type of the Facebook Android SDK (com.facebook.android): the error
 * Facebook reports through Facebook.DialogListener.a(c).
 */
package com.facebook.android;

public class c extends RuntimeException {

	private static final long	serialVersionUID	= 1L;
}
