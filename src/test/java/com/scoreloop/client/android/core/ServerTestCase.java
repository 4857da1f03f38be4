package com.scoreloop.client.android.core;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.os.Looper;

import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.model.Client;
import com.scoreloop.client.android.core.model.ClientObserver;
import com.scoreloop.client.android.core.model.PaymentProvider;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.gameserver.GameServer;

/**
 * Runs each test against a fresh stand-in game server; the observer records what the library
 * tells it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase implements RequestControllerObserver, ClientObserver {

	protected GameServer	server;
	protected Exception		failure;
	protected int			responses;
	protected Boolean		termsAnswer;
	/**
	 * Tests set this to false to make the client skip asking for the terms of service.
	 */
	protected boolean		askForTerms	= true;

	@Before
	public void startServer() throws Exception {
		// Each test gets a new server, so receivedFor starts empty.
		server = GameServer.start("src/test/assets/scoreloop.properties");
		// the payment kinds a client turned on stay registered for the whole run
		PaymentProvider.registrationContinuation = null;
		// registeredKinds is private and static, so it is cleared by reflection. Without this,
		// kinds from an earlier test would count toward startPayments' wait.
		final Field kinds = PaymentProvider.class.getDeclaredField("registeredKinds");
		kinds.setAccessible(true);
		((Set<?>) kinds.get(null)).clear();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** A context whose assets are those of src/test/variants/NAME. */
	protected static Context variant(final String name) throws Exception {
		final AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath("target/variants/" + name + ".ap_")).build();
		return new ContextWrapper(context()) {
			@Override
			public Context getApplicationContext() {
				// The wrapper returns itself, so code that asks for the application context still
				// sees the variant's assets.
				return this;
			}

			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
	}

	/** Starts the client from the test assets (src/test/assets/scoreloop.properties). */
	protected Client startClient() {
		return new Client(context(), null, null, this);
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	protected static void waitFor(final BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// idle() runs only work that is due now. Delayed work needs advanceUntil.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// A timeout fails the test here instead of returning quietly.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Waits for the next answer to a request; throws the failure when there is one. */
	protected void awaitAnswer() throws Exception {
		final int before = responses;
		// An earlier failure is cleared so it cannot end this wait. Only a response counted after
		// `before` ends it.
		failure = null;
		waitFor(() -> responses > before || failure != null);
		if (failure != null) {
			throw failure;
		}
	}

	public void requestControllerDidFail(final RequestController controller, final Exception exception) {
		failure = exception;
	}

	public void requestControllerDidReceiveResponse(final RequestController controller) {
		responses++;
	}

	public void clientDidAskUserForTermsOfService(final Client client, final Boolean accepted) {
		termsAnswer = accepted;
	}

	public boolean clientShouldAskUserForTermsOfService(final Client client) {
		return askForTerms;
	}
}
