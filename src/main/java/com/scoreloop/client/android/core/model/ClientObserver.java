/*
 * Callback interface through which Client relays a session's terms-of-service prompt and asks
 * whether to show it.
 */
package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__3_0_0;

public interface ClientObserver {

	@PublishedFor__3_0_0
	void clientDidAskUserForTermsOfService(Client client, Boolean gui);

	@PublishedFor__3_0_0
	boolean clientShouldAskUserForTermsOfService(Client client);

}
