/*
 * Checks sign-in and game loading on the client's first request. A new client registers its device
 * once and sends that device id in the session request. A restart reuses the device id kept on the
 * device and registers nothing new. Loading the game fills the session's game. A wrong secret
 * fails with status 403 before any game request is sent.
 */
package com.scoreloop.client.android.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.scoreloop.client.android.core.ServerTestCase;
import com.scoreloop.client.android.core.model.Client;
import com.scoreloop.client.android.core.model.DeviceIdStore;
import com.scoreloop.client.android.core.model.Session;

import org.junit.Test;

public class GameControllerTest extends ServerTestCase {

	@Test
	public void firstRequestSignsTheDeviceIn() throws Exception {
		final Session session = startClient().getSession();
		assertFalse(session.isAuthenticated());
		new GameController(this).loadGame();
		awaitAnswer();

		assertTrue(session.isAuthenticated());
		final String deviceId = session.getDevice().getIdentifier();
		assertNotNull(session.getUser().getIdentifier());
		// Exactly one device registration for the first sign-in.
		assertEquals(1, server.receivedFor("/service/devices").size());
		// The session request names the device just registered.
		assertEquals(deviceId, server.receivedFor("/service/session").get(0).getJSONObject("body").getJSONObject("user").getString("device_id"));
		assertEquals(Integer.valueOf(1), session.getCurrentTermsOfService().getVersion());

		// a restart signs in with the device id kept on the device
		waitFor(() -> deviceId.equals(new DeviceIdStore(context()).getDeviceId()));
		// Only started after the id is in the store; the wait above covers the store being written
		// after the answer arrives.
		final Session restarted = startClient().getSession();
		new GameController(this).loadGame();
		awaitAnswer();
		assertEquals(deviceId, restarted.getDevice().getIdentifier());
		assertEquals(session.getUser().getIdentifier(), restarted.getUser().getIdentifier());
		// Still one registration: the restarted client signed in with the stored id and did not
		// register again.
		assertEquals(1, server.receivedFor("/service/devices").size());
	}

	@Test
	public void loadGameFillsTheSessionsGame() throws Exception {
		final Session session = startClient().getSession();
		new GameController(this).loadGame();
		awaitAnswer();
		assertEquals("Stand-in Racer", session.getGame().getName());
		assertEquals("t3stS3cret", session.getGame().getSecret());
	}

	@Test
	public void signInFailureReachesTheObserver() throws Exception {
		// Built with an explicit game id and a secret the server rejects.
		final Session session = new Client(context(), "3f6b2a10-8c4d-4e7a-9b21-5d0c7e9a4f18", "wrong secret", this).getSession();
		final GameController controller = new GameController(this);
		controller.loadGame();
		try {
			awaitAnswer();
			fail("signed in with a wrong secret");
		} catch (final RequestControllerException e) {
			// The status code comes from the server's refusal of the sign-in.
			assertEquals(403, e.getStatusCode());
		}
		assertFalse(session.isAuthenticated());
		// No game request reaches the server once sign-in has failed.
		assertTrue(server.receivedFor("/service/games/3f6b2a10-8c4d-4e7a-9b21-5d0c7e9a4f18").isEmpty());
	}
}
