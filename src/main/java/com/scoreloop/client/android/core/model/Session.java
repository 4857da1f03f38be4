package com.scoreloop.client.android.core.model;

import android.content.Context;

import com.scoreloop.client.android.core.PublishedFor__1_0_0;
import com.scoreloop.client.android.core.server.Server;
import com.scoreloop.client.android.core.util.Destroyable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The state a client shares with its controllers: the game, the device and its signed-in user,
 * the server, the terms of service and the components registered under a number (1: the terms of
 * service manager; attribute 2: the pending payment processor).
 */
public class Session {

	/**
	 * One session for the whole process. It stays null until setCurrentSession is called.
	 */
	private static Session	currentSession;

	@PublishedFor__1_0_0
	public static Session getCurrentSession() {
		return currentSession;
	}

	public static void setCurrentSession(final Session session) {
		currentSession = session;
	}

	private final Map<Integer, Object>	attributes					= new HashMap<Integer, Object>();
	private boolean						authenticated;
	/**
	 * The tasks run on pooled threads. shutdown interrupts them.
	 */
	private final ExecutorService		backgroundExecutor			= Executors.newCachedThreadPool();
	private Money						balance;
	private final Map<Integer, Object>	components					= new HashMap<Integer, Object>();
	private Context						context;
	/**
	 * Stays PENDING until the server's answer at sign-in replaces it.
	 */
	private TermsOfService				currentTermsOfService		= new TermsOfService(TermsOfService.Status.PENDING);
	private final Device				device						= new Device();
	private final EntityFactory			entityFactory				= new SimpleEntityFactory();
	private Game						game;
	private boolean						mainThreadEnforced			= true;
	private int							maxLocalLeaderboardScores;
	private final SessionObserver		observer;
	private boolean						offlineScoreSupport;
	private final Server				server;
	private String						sxBbid;
	private TermsOfService				termsOfService				= new TermsOfService(TermsOfService.Status.PENDING);
	private boolean						termsOfServiceEnforced;
	/**
	 * The user has no identifier until the server gives one.
	 */
	private final User					user						= new User(null);

	public Session(final SessionObserver observer, final Server server) {
		this.observer = observer;
		this.server = server;
	}

	public final Object getAttribute(final int key) {
		return attributes.get(key);
	}

	public final void setAttribute(final int key, final Object value) {
		attributes.put(key, value);
	}

	public final Object getComponent(final int key) {
		return components.get(key);
	}

	public final void registerManager(final int key, final Object manager) {
		components.put(key, manager);
	}

	public final ExecutorService getBackgroundExecutor() {
		return backgroundExecutor;
	}

	/**
	 * The user's game-currency balance as the server reported it at sign-in; zero in the
	 * application's currency before that.
	 */
	public final Money getBalance() {
		// Builds a new zero Money on each call. Its currency is null when the game has no currency
		// of its own.
		return balance != null ? balance : new Money(Money.getApplicationCurrencyCode(), java.math.BigDecimal.ZERO);
	}

	public final void setBalance(final Money balance) {
		this.balance = balance;
	}

	@PublishedFor__1_0_0
	public final Context getContext() {
		return context;
	}

	/**
	 * Attaching a context starts the device, which reads its id and uuid from the device.
	 */
	public final void setContext(final Context context) {
		// The context must be stored before device.init runs, because the device reads its values
		// from it.
		this.context = context;
		device.init(context);
	}

	public final Context getPaymentContext() {
		return context;
	}

	/**
	 * The terms of service the server reported as current at sign-in.
	 */
	public final TermsOfService getCurrentTermsOfService() {
		return currentTermsOfService;
	}

	@PublishedFor__1_0_0
	public final Device getDevice() {
		return device;
	}

	public final EntityFactory getEntityFactory() {
		return entityFactory;
	}

	@PublishedFor__1_0_0
	public final Game getGame() {
		return game;
	}

	public final void setGame(final Game game) {
		this.game = game;
	}

	public final Server getServer() {
		return server;
	}

	@PublishedFor__1_0_0
	public final User getUser() {
		return user;
	}

	/**
	 * The terms of service as this device's user has answered them.
	 */
	public final TermsOfService getUsersTermsOfService() {
		return termsOfService;
	}

	public final void setTermsOfService(final TermsOfService termsOfService) {
		this.termsOfService = termsOfService;
	}

	/**
	 * Tells the observer that the user was asked for the terms of service, with the answer.
	 */
	public final void setTermsOfServiceAccepted(final Boolean accepted) {
		// With no observer, the answer goes nowhere.
		if (observer != null) {
			observer.onSessionChanged(this, accepted);
		}
	}

	public final boolean isAuthenticated() {
		return authenticated;
	}

	public final void setAuthenticated(final boolean authenticated) {
		this.authenticated = authenticated;
	}

	public final boolean isMainThreadCheckEnabled() {
		return mainThreadEnforced;
	}

	public final void setMainThreadEnforced(final boolean enforced) {
		mainThreadEnforced = enforced;
	}

	public final boolean isTermsOfServiceDialogAllowed() {
		// Without an observer, the dialog is always allowed.
		return observer == null || observer.isSessionValid(this);
	}

	public final boolean isTermsOfServiceEnforced() {
		return termsOfServiceEnforced;
	}

	public final void setTermsOfServiceEnforced(final boolean enforced) {
		termsOfServiceEnforced = enforced;
	}

	/**
	 * Reports the same flag as isTermsOfServiceEnforced.
	 */
	public final boolean requiresTermsOfService() {
		return termsOfServiceEnforced;
	}

	public final void setMaxLocalLeaderboardScores(final int maxScores) {
		maxLocalLeaderboardScores = maxScores;
	}

	public final void setOfflineScoreSupport(final boolean support) {
		offlineScoreSupport = support;
	}

	public final void setSxBbid(final String sxBbid) {
		this.sxBbid = sxBbid;
	}

	/**
	 * Destroys what the session holds that can be destroyed, and stops its threads.
	 */
	public final void shutdown() {
		// Each attribute is destroyed before the map is cleared. Clearing first would lose the
		// references that still need destroying.
		for (final Object object : attributes.values()) {
			if (object instanceof Destroyable) {
				((Destroyable) object).destroy();
			}
		}
		attributes.clear();
		components.clear();
		// shutdownNow interrupts running tasks and drops queued ones. The server is stopped after
		// this, on its own executor.
		backgroundExecutor.shutdownNow();
		server.shutdown();
	}
}
