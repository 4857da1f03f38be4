/*
 * Keeps the list of payments still pending for a session, persists it through a PreferencesStore,
 * and hands each payment to the Module matching its provider. start loads one Module per distinct
 * provider key by reflection and merges the list stored in the last run, skipping duplicate
 * identifiers. It then saves the list and dispatches. A continuation set on PaymentProvider loads
 * modules for providers registered later. processPayment removes a finished entry, saves the list
 * and notifies observers, loading the payment from the server first when it is unknown and lacks a
 * game item.
 */
package com.scoreloop.client.android.core.controller;

import android.content.Context;

import com.scoreloop.client.android.core.PublishedFor__3_0_0;
import com.scoreloop.client.android.core.model.Continuation;
import com.scoreloop.client.android.core.model.Payment;
import com.scoreloop.client.android.core.model.PaymentProvider;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.util.Destroyable;
import com.scoreloop.client.android.core.util.JSONListAdapter;
import com.scoreloop.client.android.core.util.JSONSerializable;
import com.scoreloop.client.android.core.util.PreferencesStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingPaymentProcessor implements Destroyable {
	/**
	 * A handler for one provider, found by matching its runtime class name against a provider key.
	 * To be loaded it needs a public no-argument constructor.
	 */
	public interface Module {
		void handlePayment(Payment payment);

		void start(Session session);

		void stop();
	}

	/** A listener for {@link PendingPaymentProcessor} events */
	public interface Observer {
		@PublishedFor__3_0_0
		void pendingPaymentProcessorDidProcessPayment(PendingPaymentProcessor paymentProcessor, Payment payment);
	}
	
	/**
	 * Fixes the preferences name, the key and the empty default list used to persist the pending
	 * payments.
	 */
	static final class PaymentStore extends PreferencesStore {
		protected PaymentStore(Context context) {
			super(context);
		}

		@Override
		protected final String getPreferencesName() {
			return "com.scoreloop.payments.store";
		}

		@Override
		protected final String getKey() {
			return "entries";
		}

		@Override
		protected final JSONSerializable createDefault() {
			return new PendingPaymentList();
		}
	}

	/**
	 * started marks that a module has already been handed this payment. toJSON does not write it,
	 * so restored entries start as false and are dispatched again.
	 */
	static final class PendingPayment implements JSONSerializable {
		Payment					payment;
		PaymentProvider			provider;
		boolean					started;

		PendingPayment() {
		}

		PendingPayment(Payment payment, PaymentProvider provider) {
			this.payment = payment;
			this.provider = provider;
		}

		public final JSONObject toJSON() throws JSONException {
			final JSONObject json = new JSONObject();

			if (payment != null) {
				json.put("payment", payment.toJSON());
			}
			json.put("provider", provider.getKind());
			return json;
		}

		public final void fromJSON(JSONObject json) throws JSONException {
			// getJSONObject throws JSONException when the payment key is absent.
			payment = new Payment();
			payment.fromJSON(json.getJSONObject("payment"));
			provider = PaymentProvider.createProvider(json.getString("provider"));
		}
	}

	static final class PendingPaymentList extends JSONListAdapter<PendingPayment> {

		public PendingPaymentList() {
		}

		public PendingPaymentList(List<PendingPayment> pendingPayments) {
			setItems(pendingPayments);
		}

		@Override
		protected final JSONSerializable createItem() {
			return new PendingPayment();
		}
	}

	@PublishedFor__3_0_0
	public static PendingPaymentProcessor getInstance(Session session) {
		// One processor per session, cached in session attribute slot 2 and created on first
		// request.
		PendingPaymentProcessor processor = (PendingPaymentProcessor) session.getAttribute(2);
		if (processor == null) {
			processor = new PendingPaymentProcessor();
			session.setAttribute(2, processor);
		}
		return processor;
	}

	final List<Module>				modules				= new ArrayList<Module>();
	private final List<Observer>	observers			= new ArrayList<Observer>();
	private final List<PendingPayment>	pendingPayments		= new ArrayList<PendingPayment>();
	/**
	 * Gates saving and dispatching: before start, no store exists, so added payments stay in
	 * memory only.
	 */
	private boolean					started;
	private PaymentStore			store;

	private PendingPaymentProcessor() {
	}
	
	@PublishedFor__3_0_0
	public void addObserver(Observer observer) {
		if (observer == null) {
			throw new IllegalArgumentException("observer must not be null");
		}
		observers.add(observer);
	}

	/**
	 * The new entry is appended even if its identifier is already listed, and it is saved only
	 * while started.
	 */
	public final void addPendingPayment(Payment payment, PaymentProvider provider) {
		final PendingPayment pendingPayment = new PendingPayment(payment, provider);

		pendingPayments.add(pendingPayment);
		if (started) {
			store.save(new PendingPaymentList(pendingPayments));
		}
		// dispatches only newly added payments, if any
		dispatchPendingPayments();
	}

	private void loadModule(String moduleName, Session session) {
		try {
			final Class<?> cls = Class.forName(moduleName);
			// The module is listed before start(session) runs, so if its start throws, the error
			// is swallowed and the module stays in the list.
			final Module module = (Module) cls.newInstance();

			modules.add(module);
			module.start(session);
		}
		catch (final Exception e) {
			// modules that can't be instantiated are skipped
		}
	}

	public void destroy() {
		stop();
	}

	/**
	 * Matches by identifier against the pending list. The first match is removed, the list saved
	 * and observers told, and the method returns at once, so iteration never continues over the
	 * changed list. With no match, a payment lacking a game item is first loaded through a
	 * PaymentController. If that load fails, observers are not notified.
	 */
	public final void processPayment(Payment payment) {
		final String paymentId = payment.getIdentifier();

		for (PendingPayment pendingPayment : pendingPayments) {
			if (pendingPayment.payment.getIdentifier().equals(paymentId)) {
				pendingPayments.remove(pendingPayment);
				if (started) {
					store.save(new PendingPaymentList(pendingPayments));
				}
				notifyObservers(payment);
				return;
			}
		}

		// load the payment first if its game item is not known
		if (payment.getGameItemIdentifier() == null) {
			final PaymentController paymentController = new PaymentController(new RequestControllerObserver() {
				@Override
				public void requestControllerDidFail(RequestController aRequestController, Exception anException) {
				}

				@Override
				public void requestControllerDidReceiveResponse(RequestController aRequestController) {
					// This is the same Payment object passed to processPayment, updated in place
					// by the load response.
					final Payment payment = ((PaymentController) aRequestController).getPayment();
					notifyObservers(payment);
				}
			});

			paymentController.setPayment(payment);
			paymentController.loadPayment();
		}
		else {
			notifyObservers(payment);
		}
	}

	/**
	 * Does nothing before start. An entry not yet started whose provider has a loaded module is
	 * marked started before handlePayment. Repeated dispatches, after addPendingPayment or a late
	 * registration, therefore hand each entry over only once. Entries without a module wait for a
	 * later dispatch.
	 */
	final void dispatchPendingPayments() {
		if (!isStarted()) {
			return;
		}

		final List<PendingPayment> list = new ArrayList<PendingPayment>();

		for (PendingPayment pendingPayment : pendingPayments) {
			if (pendingPayment.started) {
				continue;
			}

			final Module module = findModule(pendingPayment.provider);

			if (module != null) {
				pendingPayment.started = true;
				module.handlePayment(pendingPayment.payment);
			}
		}

		for (PendingPayment pendingPayment : list) {
			pendingPayments.remove(pendingPayment);
		}
	}

	@Override
	protected final void finalize() throws Throwable {
		stop();
	}

	/**
	 * Linear search comparing each module's runtime class name to the provider key. The key
	 * therefore has to be a fully qualified class name to match, and null is returned when none is
	 * loaded.
	 */
	private Module findModule(PaymentProvider provider) {
		final String providerKey = provider.getProviderKey();
		for (Module module : modules) {
			if (module.getClass().getName().equals(providerKey)) {
				return module;
			}
		}
		return null;
	}

	/** Returns <b>true</b> if a pending payment with the given identifier is known. */
	@PublishedFor__3_0_0
	public boolean hasPendingPayment(String paymentIdentifier) {
		// Entries with a null payment are skipped, and the first matching identifier returns true.
		if (paymentIdentifier == null) {
			throw new IllegalArgumentException("paymentIdentifier must not be null");
		}
		for (PendingPayment pendingPayment : pendingPayments) {
			final Payment payment = pendingPayment.payment;
			if (payment != null && payment.getIdentifier().equals(paymentIdentifier)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns <b>true</b> if a pending payment for the given game item is known.
	 * <p>
	 * Note that there may be several pending payments for a game item.
	 */
	@PublishedFor__3_0_0
	public boolean hasPendingPaymentForGameItem(String gameItemIdentifier) {
		if (gameItemIdentifier == null) {
			throw new IllegalArgumentException("gameItemIdentifer must not be null");
		}
		for (PendingPayment pendingPayment : pendingPayments) {
			final Payment payment = pendingPayment.payment;
			final String paymentGameItemIdentifier;

			// Entries whose payment or game item identifier is null are ignored.
			if (payment != null && (paymentGameItemIdentifier = payment.getGameItemIdentifier()) != null
					&& paymentGameItemIdentifier.equals(gameItemIdentifier)) {
				return true;
			}
		}
		return false;
	}

	@PublishedFor__3_0_0
	public boolean isStarted() {
		return started;
	}

	/**
	 * Called by {@link #processPayment(Payment)}.
	 */
	private void notifyObservers(Payment payment) {
		// Observers are called synchronously, in the order they were added.
		for (Observer o : this.observers) {
			o.pendingPaymentProcessorDidProcessPayment(this, payment);
		}		
	}

	@PublishedFor__3_0_0
	public void removeObserver(Observer observer) {
		if (observer == null) {
			throw new IllegalArgumentException("observer must not be null");
		}
		observers.remove(observer);
	}

	@PublishedFor__3_0_0
	public void start(final Session session) {
		if (session == null) {
			throw new IllegalArgumentException("session argument must not be null");
		}
		// avoid double starts
		if (isStarted()) {
			return;
		}
		started = true;
		// A set, so that providers sharing one key load a single module.
		final Set<String> moduleNames = new HashSet<String>();

		for (String providerKind : PaymentProvider.getRegisteredKinds()) {
			final PaymentProvider provider = PaymentProvider.createProvider(providerKind);
			String providerKey = null;
			if (provider != null && (providerKey = provider.getProviderKey()) != null) {
				moduleNames.add(providerKey);
			}
		}

		for (String moduleName : moduleNames) {
			loadModule(moduleName, session);
		}

		// restore pending payment state from last run
		store = new PaymentStore(session.getContext());
		final PendingPaymentList pendingPaymentList = (PendingPaymentList) store.load();

		for (PendingPayment pendingPayment : pendingPaymentList.getItems()) {
			// Skips stored entries already in memory, such as one added through addPendingPayment
			// before start, so the merge adds no duplicates.
			if (hasPendingPayment(pendingPayment.payment.getIdentifier())) {
				continue;
			}
			pendingPayments.add(pendingPayment);
		}
		// Saves the merged list at once, so payments added before start are also persisted.
		store.save(new PendingPaymentList(pendingPayments));
		
		dispatchPendingPayments();

		// handle modules which register later at runtime for payments
		PaymentProvider.registrationContinuation = new Continuation() {
			@Override
			public void withValue(Object value, Exception exception) {
				// check if we have it already in the list of modules, then ignore
				boolean skip = false;
				final PaymentProvider paymentProvider = (PaymentProvider) value;
				String providerKey;

				// Providers with no key, or whose key already has a loaded module, are ignored.
				// Otherwise the module is loaded with the session captured at start, and dispatch
				// runs so waiting entries reach it.
				if ((providerKey = paymentProvider.getProviderKey()) != null) {
					for (Module module : modules) {
						if (module.getClass().getName().equals(providerKey)) {
							skip = true;
							break;
						}
					}
					if (!skip) {
						loadModule(providerKey, session);
						dispatchPendingPayments();
					}
				}
			}
		};
	}

	@PublishedFor__3_0_0
	public void stop() {
		if (!isStarted()) {
			return;
		}
		started = false;
		for (Module module : modules)  {
			module.stop();
		}
		modules.clear();
		// Clears the static hook so providers registered later no longer load modules here.
		PaymentProvider.registrationContinuation = null;
	}

}
