package com.scoreloop.client.android.core.server;

/**
 * The method a request asks the game server to apply to its path.
 */
public enum RequestMethod {
	/**
	 * The constant's name is sent as the message's "method" field, so renaming a constant changes
	 * what the server receives.
	 */
	GET, POST, PUT
}
