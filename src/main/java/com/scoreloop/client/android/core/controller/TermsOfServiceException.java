/*
 * Error handed to waiting continuations when terms are rejected.
 */
package com.scoreloop.client.android.core.controller;

public class TermsOfServiceException extends Exception {

	private static final long serialVersionUID = 1L;

}
