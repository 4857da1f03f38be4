/*
 * Abstract base for checkout controllers of individual payment providers, each created by
 * reflection from the class name its PaymentProvider reports. The factory falls back to the
 * current session and looks up a public constructor taking a Session, an observer and a provider.
 * It returns null if that lookup or the construction fails. checkout then checks and stores the
 * activity, game item and price before handing off to the subclass's startCheckout. Subclasses
 * read that state through the protected getters and report outcomes to the observer.
 */
package com.scoreloop.client.android.core.controller;

import android.app.Activity;

import com.scoreloop.client.android.core.PublishedFor__3_0_0;
import com.scoreloop.client.android.core.model.GameItem;
import com.scoreloop.client.android.core.model.Payment;
import com.scoreloop.client.android.core.model.PaymentProvider;
import com.scoreloop.client.android.core.model.Price;
import com.scoreloop.client.android.core.model.Session;

import java.lang.reflect.Constructor;

public abstract class PaymentProviderController {

	@PublishedFor__3_0_0
	public static PaymentProviderController getPaymentProviderController(PaymentProviderControllerObserver observer, PaymentProvider provider) {
		return getPaymentProviderController(observer, provider, null);
	}

	@PublishedFor__3_0_0
	public static PaymentProviderController getPaymentProviderController(PaymentProviderControllerObserver observer, PaymentProvider provider,
			Session session) {
		if (observer == null || provider == null) {
			throw new IllegalArgumentException("observer and provider argumetns must not be null");
		}

		// Get the default session in case we don't have one set.
		if (session == null) {
			session = Session.getCurrentSession();
		}
		try {
			// The named class must be loadable and expose exactly this public three-argument
			// constructor. If it doesn't, or the cast fails, the catch below returns null instead
			// of throwing, so callers must check for null.
			final Class<?> cls = Class.forName(provider.getControllerClassName());
			final Constructor<?> constructor = cls
					.getConstructor(Session.class, PaymentProviderControllerObserver.class, PaymentProvider.class);
			return (PaymentProviderController) constructor.newInstance(session, observer, provider);
		}
		catch (final Exception e) {
			return null;
		}
	}

	private Activity						activity;
	private GameItem						gameItem;
	private final PaymentProviderControllerObserver	observer;
	private Price							price;
	private final PaymentProvider					provider;
	private final Session					session;

	protected PaymentProviderController(Session session, PaymentProviderControllerObserver observer, PaymentProvider provider) {
		this.session = session;
		this.observer = observer;
		this.provider = provider;
	}

	@PublishedFor__3_0_0
	public void checkout(Activity activity, GameItem gameItem, Price gameItemPrice) {
		// All three arguments are required. They are stored before startCheckout so the subclass
		// can read them through getActivity, getGameItem and getPrice.
		if (activity == null || gameItem == null || gameItemPrice == null) {
			throw new IllegalArgumentException("invalid arguments");
		}
		this.activity = activity;
		this.gameItem = gameItem;
		this.price = gameItemPrice;
		startCheckout();
	}

	/**
	 * Does nothing here; subclasses may override it, and nothing in this class calls it.
	 */
	@PublishedFor__3_0_0
	public void prepare() {
	}

	protected abstract void startCheckout();

	protected final Activity getActivity() {
		return activity;
	}

	@PublishedFor__3_0_0
	public GameItem getGameItem() {
		return gameItem;
	}

	protected final PaymentProviderControllerObserver getObserver() {
		return observer;
	}

	@PublishedFor__3_0_0
	public abstract Payment getPayment();

	@PublishedFor__3_0_0
	public PaymentProvider getPaymentProvider() {
		return provider;
	}

	@PublishedFor__3_0_0
	public Price getPrice() {
		return price;
	}

	protected final Session getSession() {
		return session;
	}
}
