package com.scoreloop.client.android.core.paymentprovider.googlemarket;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of the market's in-app billing service: one call that takes a request
 * bundle and gives the response bundle.
 */
public interface IMarketBillingService extends IInterface {

	/**
	 * Written first in every call. It must match the interface name the market's service expects.
	 */
	static final String	DESCRIPTOR	= "com.android.vending.billing.IMarketBillingService";

	/**
	 * The only method, so it goes out as FIRST_CALL_TRANSACTION.
	 */
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	/** The service's side: a binder that is the interface in its own process. */
	public static abstract class Stub extends Binder implements IMarketBillingService {

		public Stub() {
			// Makes queryLocalInterface return this object within its own process.
			attachInterface(this, DESCRIPTOR);
		}

		/** The interface of a bound service's binder: itself in this process, else a proxy that calls it. */
		public static IMarketBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			// A local implementation is called directly. Any other binder is wrapped in a Proxy.
			if (local instanceof IMarketBillingService) {
				return (IMarketBillingService) local;
			}
			return new Proxy(binder);
		}

		public IBinder asBinder() {
			return this;
		}
	}

	/** Calls the service in the market's process through its binder. */
	static final class Proxy implements IMarketBillingService {
		private final IBinder	remote;

		Proxy(IBinder remote) {
			this.remote = remote;
		}

		public IBinder asBinder() {
			return remote;
		}

		public Bundle sendBillingRequest(Bundle request) throws RemoteException {
			final Parcel data = Parcel.obtain();
			final Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken(DESCRIPTOR);
				// The 1 marks a non-null bundle. The order of token, marker and bundle must match
				// what the service reads.
				data.writeInt(1);
				request.writeToParcel(data, 0);
				// Flags of 0 make the call wait for the reply.
				remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
				// Rethrows here any exception the service wrote into the reply.
				reply.readException();
				// In the reply, a flag of 0 means the service returned no bundle.
				return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
			} finally {
				// Both parcels are recycled even when the call throws.
				reply.recycle();
				data.recycle();
			}
		}
	}
}
