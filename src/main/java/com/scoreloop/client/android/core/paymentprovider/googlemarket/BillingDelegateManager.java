/*
 * Routes billing callbacks to listeners held in one static stack that is shared by every caller.
 * Each notify method wraps one Delegate method in a DelegateCallback and passes it to dispatch.
 * Dispatch offers it to the delegates from newest to oldest until one returns true, so a delegate
 * returning false lets older ones see the event too. Listeners join and leave through addDelegate
 * and removeDelegate, and an event raised while the stack is empty reaches no one.
 */
package com.scoreloop.client.android.core.paymentprovider.googlemarket;

import android.app.PendingIntent;
import android.content.Intent;

import java.util.Stack;

public class BillingDelegateManager {

	/**
	 * The top of the stack is the most recently added delegate. A delegate added twice appears
	 * twice.
	 */
	private static Stack<Delegate> delegates = new Stack<Delegate>();

	/**
	 * Returns true when the delegate has consumed the event, which ends dispatch.
	 */
	interface DelegateCallback {
		public boolean invoke(Delegate delegate);
	}

	public interface Delegate {
		public boolean onBillingSupported(boolean supported);

		public boolean onPurchaseIntent(PendingIntent pendingIntent, Intent fillInIntent);

		public boolean onPurchaseStateChanged(BillingOrder order, String signedData, String signature);

		public boolean onRequestCompleted(String developerPayload, Consts.ResponseCode resultCode);
	}

	public static void addDelegate(Delegate delegate) {
		delegates.push(delegate);
	}

	// Walks the delegates from the most recently added one; stops at the first that handles the callback.
	private static void dispatch(DelegateCallback callback) {
		// Because the loop pre-decrements, three delegates give indexes 2, 1 and 0, and an empty
		// stack skips the loop.
		int index = delegates.size();
		new StringBuilder().append("invoking ").append(index).append(" delegates!");
		while (--index >= 0) {
			final Delegate delegate = delegates.get(index);
			new StringBuilder().append("=> ").append(delegate.getClass().getName());
			if (callback.invoke(delegate)) {
				return;
			}
		}
	}

	/**
	 * Each notify method captures its arguments as final locals so the anonymous callback can
	 * forward them to the delegate.
	 */
	public static void notifyBillingSupported(final boolean supported) {
		dispatch(new DelegateCallback() {
			@Override
			public final boolean invoke(Delegate delegate) {
				return delegate.onBillingSupported(supported);
			};
		});
	}

	public static void notifyPendingIntent(final PendingIntent pendingIntent, final Intent fillInIntent) {
		dispatch(new DelegateCallback() {
			@Override
			public final boolean invoke(Delegate delegate) {
				return delegate.onPurchaseIntent(pendingIntent, fillInIntent);
			};
		});
	}

	public static void notifyPurchaseStateChanged(final BillingOrder order, final String signedData, final String signature) {
		dispatch(new DelegateCallback() {
			@Override
			public final boolean invoke(Delegate delegate) {
				return delegate.onPurchaseStateChanged(order, signedData, signature);
			};
		});
	}

	public static void notifyRequestCompleted(final String developerPayload, final Consts.ResponseCode resultCode) {
		dispatch(new DelegateCallback() {
			@Override
			public final boolean invoke(Delegate delegate) {
				return delegate.onRequestCompleted(developerPayload, resultCode);
			};
		});
	}

	/**
	 * Removes only the first (oldest) matching entry, and does nothing if the delegate is absent.
	 */
	public static void removeDelegate(Delegate delegate) {
		delegates.remove(delegate);
	}
}
