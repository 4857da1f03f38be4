/*
 * Checks that starting a client reads the game's identity, modes, levels and components from the
 * test context's properties and makes its session the current one until destroy clears it. It also
 * checks that startup refuses three bad setups, each with an IllegalStateException carrying an
 * exact message.
 */
package com.scoreloop.client.android.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.scoreloop.client.android.core.ServerTestCase;
import com.scoreloop.client.android.core.controller.NullTermsOfServiceManager;

import org.junit.Test;

public class ClientTest extends ServerTestCase {

	@Test
	public void startsFromTheGamesProperties() {
		final Client client = startClient();
		final Session session = client.getSession();
		assertSame(session, Session.getCurrentSession());
		assertEquals("3f6b2a10-8c4d-4e7a-9b21-5d0c7e9a4f18", session.getGame().getIdentifier());
		assertEquals("t3stS3cret", session.getGame().getSecret());
		assertEquals("1.0", session.getGame().getVersion());
		// Modes form a range starting at 0 with three entries, so the valid modes are 0, 1 and 2.
		assertEquals(0, client.getGameModes().getLocation());
		assertEquals(3, client.getGameModes().getLength());
		assertEquals(1, client.getGameLevels().getLength());
		assertTrue(client.getInfoString().contains(Client.getSDKVersion()));
		assertTrue(client.getSupportedPaymentProviderKinds().isEmpty());
		assertTrue(session.getComponent(1) instanceof NullTermsOfServiceManager);
		assertSame(context(), session.getContext());

		client.destroy();
		assertNull(Session.getCurrentSession());
	}

	@Test
	public void startRejectsWhatConfigureRejects() throws Exception {
		// A secret passed in while the properties also hold game.secret is refused.
		expectRejected(() -> new Client(context(), "another secret", this), "remove game.secret from the scoreloop.properties file!");
		expectRejected(() -> Client.init(new ContextWrapper(context()) {
			@Override
			public android.content.Context getApplicationContext() {
				// Returning the wrapper itself keeps any request for the application context on
				// this wrapper, whose assets are null, so game.id cannot be found.
				return this;
			}

			@Override
			public AssetManager getAssets() {
				return null;
			}
		}, "secret", this), "property game.id must not be null");
		final android.content.Context equalModes = variant("equal-modes");
		expectRejected(() -> Client.init(equalModes, "t3stS3cret", this), "game.mode.min must be less than game.mode.max");
	}

	/**
	 * Only an IllegalStateException with exactly the given message passes. A start that returns
	 * normally fails the test, and any other exception propagates.
	 */
	private static void expectRejected(final Runnable start, final String message) {
		try {
			start.run();
			fail("started: " + message);
		} catch (final IllegalStateException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
