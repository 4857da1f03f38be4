/*
 * Keeps the terms-of-service record in shared preferences through PreferencesStore. It supplies
 * the preferences file name and key, and a pending record as the default. Each save first stamps
 * the current date on the record.
 */
package com.scoreloop.client.android.core.model;

import android.content.Context;

import com.scoreloop.client.android.core.util.JSONSerializable;
import com.scoreloop.client.android.core.util.PreferencesStore;

import java.util.Date;

public class StandardTermsOfServiceStore extends PreferencesStore implements TermsOfServiceStore {
	public StandardTermsOfServiceStore(final Context context) {
		super(context);
	}

	@Override
	protected final String getPreferencesName() {
		return "com.scoreloop.terms_and_conditions";
	}

	@Override
	protected final String getKey() {
		return "version";
	}

	@Override
	public final void save(final TermsOfService termsOfService) {
		// The date is set on the caller's object before the superclass writes it, so the stored
		// record and the caller's instance both carry the save time.
		termsOfService.setDate(new Date());
		super.save(termsOfService);
	}

	@Override
	protected final JSONSerializable createDefault() {
		// When nothing has been stored yet, the terms count as pending.
		return new TermsOfService(TermsOfService.Status.PENDING);
	}
}
