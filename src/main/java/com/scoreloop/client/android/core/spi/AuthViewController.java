/*
 * Base class for authentication views. It holds the session and an Observer, which is told when
 * the user cancels, submits, enters invalid credentials or hits a failure.
 */
package com.scoreloop.client.android.core.spi;

import com.scoreloop.client.android.core.model.Session;

public abstract class AuthViewController {
	public interface Observer {
		void onCancel();
		void onFailure(final Throwable throwable);
		void onInvalidCredentials();
		void onSubmit();
	}

	private Observer	observer;
	private Session		session;

	public AuthViewController(final Session session, final Observer observer) {
		this.session = session;
		this.observer = observer;
	}

	public Observer getObserver() {
		return observer;
	}
}
