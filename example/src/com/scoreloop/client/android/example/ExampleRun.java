/*
 * Runs the example activity under Robolectric against a game server started from the example's
 * properties file. The finally block stops the server however the run ends.
 */
package com.scoreloop.client.android.example;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.gameserver.GameServer;

/**
 * Starts the example activity under Robolectric against the stand-in game server
 * (mvn -Pexample test).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		final GameServer server = GameServer.start("example/assets/scoreloop.properties");
		try {
			final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
			final long end = System.currentTimeMillis() + 20000;
			// Request replies are delivered on the main thread, so the loop keeps idling the main
			// looper until the activity sets done or 20 seconds have passed.
			while (!activity.done && System.currentTimeMillis() < end) {
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} finally {
			server.stop();
		}
	}
}
