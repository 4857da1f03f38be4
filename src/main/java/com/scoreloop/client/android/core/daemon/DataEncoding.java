package com.scoreloop.client.android.core.daemon;

/**
 * Data segment encoding in the request or response message.
 */
/* package */enum DataEncoding {
	/**
	 * Plain string data segment.
	 */
	STRING,

	/**
	 * JSON data segment.
	 */
	JSON,
}
