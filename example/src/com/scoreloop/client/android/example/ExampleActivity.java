/*
 * Starts the client when the activity is created, prints the SDK version and the session's game,
 * then asks a GameController to load the game. No result comes back from that call. The outcome
 * arrives later through the two RequestController callbacks, which print either the signed-in
 * user, the device and the game details, or the failure, and then set done.
 */
package com.scoreloop.client.android.example;

import android.app.Activity;
import android.os.Bundle;

import com.scoreloop.client.android.core.controller.GameController;
import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.model.Client;
import com.scoreloop.client.android.core.model.ClientObserver;
import com.scoreloop.client.android.core.model.Game;
import com.scoreloop.client.android.core.model.Session;

/**
 * An activity as a game writes it: it starts the client, loads its game from the server and
 * prints what came back.
 */
public class ExampleActivity extends Activity implements ClientObserver, RequestControllerObserver {

	/**
	 * Set by either request callback once loading has finished or failed, so a driver polling it
	 * can stop.
	 */
	boolean	done;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passes this activity both as the context and as the client observer that gets the
		// terms-of-service calls below.
		Client.init(this, "t3stS3cret", this);
		System.out.println("client started: " + Client.getSDKVersion() + " " + Session.getCurrentSession().getGame());
		new GameController(this).loadGame();
	}

	public void requestControllerDidReceiveResponse(final RequestController controller) {
		// The cast holds because the only request this activity starts is the GameController one
		// in onCreate.
		final Game game = ((GameController) controller).getGame();
		// A request is sent only after the session has signed in, so the user and device
		// identifiers are set by the time this runs.
		System.out.println("signed in as " + controller.getUser().getIdentifier() + " on device " + controller.getSession().getDevice().getIdentifier());
		System.out.println("game loaded: " + game.getName() + ", version " + game.getVersion() + ", " + game.getModeCount() + " modes");
		done = true;
	}

	public void requestControllerDidFail(final RequestController controller, final Exception exception) {
		// Adds the cause only when there is one, such as the exception wrapped by a network
		// failure.
		System.out.println("request failed: " + exception + (exception.getCause() != null ? ": " + exception.getCause() : ""));
		done = true;
	}

	public boolean clientShouldAskUserForTermsOfService(final Client client) {
		return true;
	}

	public void clientDidAskUserForTermsOfService(final Client client, final Boolean accepted) {
		System.out.println("terms of service answered: " + accepted);
	}
}
