package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.PublishedFor__1_1_0;
import com.scoreloop.client.android.core.model.Achievement;
import com.scoreloop.client.android.core.model.Game;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;
import com.scoreloop.client.android.core.server.Request;
import com.scoreloop.client.android.core.server.RequestCompletionCallback;
import com.scoreloop.client.android.core.server.RequestMethod;
import com.scoreloop.client.android.core.server.Response;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller used to submit achievements.
 * <p>
 * This class can be used to submit an achievement for a user linked to the current device. In order to submit an achievement you have to set
 * the achievement object first and call {@link #submitAchievement()} afterwards.
 * <p>
 * @see Achievement
 */

public class AchievementController extends RequestController {

	private Achievement achievement = null;
	
	/**
	 * Constructs an achievement controller with a default session.
	 * <p>
	 * @param observer
	 *            object receiving callbacks when the request succeeded or failed, must not be null
	 */
	@PublishedFor__1_1_0
	public AchievementController(RequestControllerObserver observer) {
		this(null, observer);
	}

	/**
	 * Constructs an achievement controller with a specific session.
	 * <p>
	 * @param session
	 *            session chosen for this controller
	 * @param observer
	 *            object receiving callbacks when the request succeeded or failed, must not be null
	 */
	@PublishedFor__1_1_0
	public AchievementController(Session session, RequestControllerObserver observer) {
		super(session, observer);
	}

	/**
	 * Gets the achievement object.
	 * <p>
	 * @return achievement object, can be null
	 */
	@PublishedFor__1_1_0
	public Achievement getAchievement() {
		return this.achievement;
	}

	@Override
	final boolean handleResponse(Request request, Response response) throws Exception {

		final int code = response.getStatusCode();

		// Both 200 and 201 count as success for this POST; any other status raises an exception,
		// which the base class reports as a failure.
		if (code != HttpStatus.SC_OK && code != HttpStatus.SC_CREATED) {
			throw new Exception("invalid status code" + code);
		}

		// The server wraps the achievement in an object keyed by Achievement.type, matching the
		// request body.
		final JSONObject jsonObject = response.getJsonObject().getJSONObject(Achievement.type);

		// The parsed achievement is built against the same award list as the local one, so merge
		// can match the award.
		final Achievement receivedAchievement = new Achievement(this.achievement.getAward().getCatalog(), jsonObject);

		// The server data is merged into the caller's object rather than replacing it, so
		// references held by the caller see the result.
		this.achievement.merge(receivedAchievement, true);

		return true;
	}

	/**
	 * Sets the achievement object. The achievement should have an award and an user bound to it as well. The date property of the achievement can
	 * be set as well.
	 * <p>
	 * The achievement data will be set after a successful submit.
	 * <p>
	 * @throws IllegalArgumentException if the achievement is null
	 * <p>
	 * @param achievement
	 *            object for the submit, must not be null
	 */
	@PublishedFor__1_1_0
	public void setAchievement(Achievement achievement) {
		if (achievement == null) {
			throw new IllegalArgumentException("achievement must not be null");
		}

		this.achievement = achievement;
	}

	/**
	 * Submits the achievement object. This will be asynchronously submitted to the server.
	 * <p>
	 * @throws IllegalStateException
	 *             if the achievement object has not been set before
	 */
	@PublishedFor__1_1_0
	public void submitAchievement() {
		if (this.achievement == null) {
			throw new IllegalStateException("you have to set an achievement first");
		}

		// The user and game are captured now, but the user identifier is copied into the
		// achievement only when the body is built.
		final SubmitAchievementRequest request = new SubmitAchievementRequest(getRequestCompletionCallback(), getUser(), getGame(), this.achievement);
		prepareRequest();
		sendRequest(request);
	}

	static final class SubmitAchievementRequest extends Request {

		private final Achievement achievement;
		private final Game game;
		private final User user;

		public SubmitAchievementRequest(RequestCompletionCallback callback, User user, Game game, Achievement achievement) {
			super(callback);
			this.user = user;
			this.game = game;
			this.achievement = achievement;
		}

		@Override
		public final JSONObject getBody() {
			final JSONObject body = new JSONObject();
			try {
				// This mutates the shared achievement object, stamping it with this controller's
				// user before serializing.
				this.achievement.setUserIdentifier(this.user.getIdentifier());

				body.put(Achievement.type, this.achievement.toJson(false));
			} catch (final JSONException e) {
				// JSON errors here are unchecked because getBody cannot throw checked exceptions.
				throw new IllegalStateException("Invalid achievement data", e);
			}
			return body;
		}

		@Override
		public final String getPath() {
			return String.format("/service/games/%s/achievements", this.game.getIdentifier());
		}

		@Override
		public final RequestMethod getMethod() {
			return RequestMethod.POST;
		}
	}
}
