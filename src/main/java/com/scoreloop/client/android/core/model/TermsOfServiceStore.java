/*
 * Store contract for terms-of-service records, adding an explicit save.
 */
package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.util.Store;

public interface TermsOfServiceStore extends Store<TermsOfService> {
	public void save(final TermsOfService termsOfService);
}
