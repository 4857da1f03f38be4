package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__2_4_0;
import com.scoreloop.client.android.core.PublishedFor__3_0_0;

/**
 * {@link com.scoreloop.client.android.core.model.Continuation} allows dealing with asynchronous callbacks in a "non-blocking" way.
 */
@PublishedFor__2_4_0
public interface Continuation<T> {

	/**
	 * A Continuation block.
	 * 
	 * @param value
	 *            The value of a request.
	 * @param error
	 *            An exception thrown during a request.
	 */
	@PublishedFor__3_0_0
	void withValue(T value, Exception error);

}
