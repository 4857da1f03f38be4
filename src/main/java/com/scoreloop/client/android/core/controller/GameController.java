/*
 * Fetches one game's data from the server and merges it into a Game object that the controller
 * keeps. getGame() decides which game is used: the one passed to setGame(), or else the session's
 * game, which it picks up and caches on first use. loadGame() builds a GetGameRequest for that
 * game and hands it to the inherited send machinery. When the reply arrives, handleResponse()
 * writes the returned JSON into the same Game object in place.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.PublishedFor__2_1_0;
import com.scoreloop.client.android.core.model.Entity;
import com.scoreloop.client.android.core.model.Game;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.server.Request;
import com.scoreloop.client.android.core.server.RequestCompletionCallback;
import com.scoreloop.client.android.core.server.RequestMethod;
import com.scoreloop.client.android.core.server.Response;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * Game controller class.
 * <p>
 * Use this class to fetch game data from the server.
 * </p>
 */
public class GameController extends RequestController {

    // =========================================================================
    // INNER CLASSES
    // =========================================================================

    /**
     * {@link Request} subclass for game get.
     */
    final class GetGameRequest extends Request {

        /**
         * The entity whose identifier forms the request path; it is fixed at construction, so
         * later setGame() calls do not affect a request that was already built.
         */
        private final Entity entity;

        public GetGameRequest(RequestCompletionCallback callback, Entity entity) {
            super(callback);
            this.entity = entity;
        }

        @Override
        public final String getPath() {
            // The path is built from the identifier alone, so a game with identifier "abc" is
            // fetched from "/service/games/abc".
            return String.format("/service/games/%s", entity.getIdentifier());
        }

        @Override
        public final JSONObject getBody() {
            // A GET carries no parameters here, so the body is an empty JSON object rather than
            // null.
            return new JSONObject();
        }

        @Override
        public final RequestMethod getMethod() {
            return RequestMethod.GET;
        }
    }

    // =========================================================================
    // FIELDS
    // =========================================================================

    private Game game = null;

    // =========================================================================
    // INITIALIZERS
    // =========================================================================

    @PublishedFor__2_1_0
    public GameController(Session session, RequestControllerObserver requestControllerObserver) {
        super(session, requestControllerObserver);
    }

    @PublishedFor__2_1_0
    public GameController(RequestControllerObserver requestControllerObserver) {
        this(null, requestControllerObserver);
    }

    // =========================================================================
    // METHODS
    // =========================================================================

    @Override
    @PublishedFor__2_1_0
    public Game getGame() {
        // Lazy fallback: only when no game has been set does it read the session's game, then
        // caches it in the field so later calls and responses use that same object.
        if (game == null) {
            game = getSession().getGame();
            // Reached when neither setGame() nor the session supplied a game; loadGame() and
            // handleResponse() both call getGame(), so both fail here in that case.
            if (game == null) throw new IllegalStateException("no session game available");
        }
        return game;
    }

    /**
     * Triggers fetching of the game data from the server.
     * <p>
     * The request is built for the game currently held by this controller.
     * </p>
     * 
     * @see #setGame(Entity)
     * @see RequestControllerObserver
     */
    @PublishedFor__2_1_0
    public void loadGame() {
        prepareRequest();
        // Targets whatever setGame() last stored, else the session game.
        final Request gameLoadRequest = new GetGameRequest(getRequestCompletionCallback(), getGame());
        // This request gets an explicit timeout of 600000, the same value the item detail and item
        // list requests use.
        gameLoadRequest.setTimeout(600000L);
        sendRequest(gameLoadRequest);
    }

    /**
     * Always returns true.
     */
    @Override
    final boolean handleResponse(Request request, Response response) throws Exception {
        // Anything other than 200, or a 200 without a body, is turned into an exception instead of
        // a result.
        if (response.getStatusCode() != HttpStatus.SC_OK || response.getBody() == null) {
            throw new Exception("Request failed");
        }
        final JSONObject body = (JSONObject) response.getBody();
        // The reply's nested game object is merged into the existing Game by fromJSON, so any code
        // holding that same reference, including the session when its game was used, sees the new
        // data.
        getGame().fromJSON(body.getJSONObject(Game.ENTITY_NAME));
        return true;
    }

    @PublishedFor__2_1_0
    public void setGame(Entity entity) {
        // Clearing with null does not throw; the next getGame() falls back to the session game
        // again.
        if (entity == null) {
            game = null;
            return;
        }
        // The type string is checked before the Java class, so an entity whose type is not Game's
        // and one that is not a Game instance fail with different messages.
        if (!Game.ENTITY_NAME.equals(entity.getType()))
            throw new IllegalArgumentException("entity must be of type Game");
        if (!(entity instanceof Game))
            throw new IllegalArgumentException("In this release Entity must be a Game instance");
        game = (Game) entity;
    }
}
