/*
 * Loads the details of a single game item, asks the server for its download URL, and records
 * ownership of it for the current user. The caller first chooses the item with setGameItem(), and
 * may also set a currency. Each public action checks that an item is set, then sends one of three
 * Request subclasses. The item, game and user are captured when the request is built. Each request
 * class tags itself with its own class as user data, which is how handleResponse() tells replies
 * apart. An ownership reply triggers a fresh detail load, and any other reply is merged into the
 * stored item.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.PublishedFor__3_0_0;
import com.scoreloop.client.android.core.model.Device;
import com.scoreloop.client.android.core.model.Entity;
import com.scoreloop.client.android.core.model.Game;
import com.scoreloop.client.android.core.model.GameItem;
import com.scoreloop.client.android.core.model.PaymentProvider;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;
import com.scoreloop.client.android.core.server.Request;
import com.scoreloop.client.android.core.server.RequestCompletionCallback;
import com.scoreloop.client.android.core.server.RequestMethod;
import com.scoreloop.client.android.core.server.Response;
import com.scoreloop.client.android.core.util.JSONUtils;

import java.util.Set;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class GameItemController extends RequestController {
    /**
     * A GET for one item's details, priced in the given currency; the constructor sets method,
     * path, timeout and tag, so only the body is computed later.
     */
    static class GameItemDetailRequest extends Request {

        private final User   user;
        private final Device device;
        private final String currency;

        public GameItemDetailRequest(RequestCompletionCallback callback, Game game, User user, Device device, GameItem item, String currency) {
            super(callback);
            this.user = user;
            this.device = device;
            this.currency = currency;
            setMethod(RequestMethod.GET);
            // Identifiers are put straight into the path, so game "g1" and item "i7" give
            // "/service/games/g1/items/i7".
            setPath(String.format("/service/games/%s/items/%s", game.getIdentifier(), item.getIdentifier()));
            setTimeout(600000L);
            setUserData(GameItemDetailRequest.class);
        }

        @Override
        public final JSONObject getBody() {
            final JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("user_id", user.getIdentifier());
                // org.json drops the key when the value is null, so an unset currency leaves
                // "currency" out of the body.
                jsonObject.put("currency", currency);
                jsonObject.put("device_id", device.getIdentifier());
                // The payment method kinds are sent only when at least one is registered; a null
                // or empty set leaves the key out.
                final Set<String> registeredKinds = PaymentProvider.getRegisteredKinds();
                if (registeredKinds != null && registeredKinds.size() > 0) {
                    jsonObject.put("supported_payment_method_kinds", JSONUtils.toJson(registeredKinds));
                }
            } catch (Exception e) {
                // Because Exception is caught, a null user or device, or a JSON error, comes out
                // as an IllegalStateException thrown from getBody().
                throw new IllegalStateException("Invalid request data", e);
            }
            return jsonObject;
        }
    }

    /**
     * A POST asking for the item's download URL; it sets no timeout, unlike the detail request.
     */
    static class GameItemDownloadUrlRequest extends Request {

        private final User user;

        protected GameItemDownloadUrlRequest(RequestCompletionCallback callback, Game game, User user, GameItem item) {
            super(callback);
            this.user = user;
            setMethod(RequestMethod.POST);
            setPath(String.format("/service/games/%s/items/%s/download_url", game.getIdentifier(), item.getIdentifier()));
            setUserData(GameItemDownloadUrlRequest.class);
        }

        @Override
        public final JSONObject getBody() {
            final JSONObject jsonObject = new JSONObject();

            try {
                // Only JSONException is caught here, so any other failure while reading the user's
                // identifier propagates unchanged.
                jsonObject.put("user_id", user.getIdentifier());
            } catch (JSONException e) {
                throw new IllegalStateException("Invalid user-id", e);
            }
            return jsonObject;
        }
    }

    /**
     * A POST that records ownership of the item for the user; its reply is not parsed into the
     * item but leads to a detail reload.
     */
    static class GameItemOwnershipRequest extends Request {

        private final User user;

        protected GameItemOwnershipRequest(RequestCompletionCallback callback, Game game, User user, GameItem item) {
            super(callback);
            this.user = user;
            setMethod(RequestMethod.POST);
            setPath(String.format("/service/games/%s/items/%s/ownerships", game.getIdentifier(), item.getIdentifier()));
            // lets handleResponse tell this request apart from the others
            setUserData(GameItemOwnershipRequest.class);
        }

        @Override
        public final JSONObject getBody() {
            final JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("user_id", user.getIdentifier());
            } catch (Exception e) {
                throw new IllegalStateException("Invalid user-id", e);
            }
            return jsonObject;
        }
    }

    // =========================================================================
    // FIELDS
    // =========================================================================

    private GameItem gameItem;
    /**
     * Passed unchanged into detail requests only; the download URL and ownership requests do not
     * send it.
     */
    private String   currency;

    // =========================================================================
    // INITIALIZERS
    // =========================================================================

    @PublishedFor__3_0_0
    public GameItemController(RequestControllerObserver requestControllerObserver) {
        this(null, requestControllerObserver);
    }

    @PublishedFor__3_0_0
    public GameItemController(Session session, RequestControllerObserver requestControllerObserver) {
        super(session, requestControllerObserver);
    }

    // =========================================================================
    // METHODS
    // =========================================================================

    @PublishedFor__3_0_0
    public String getCurrency() {
        return currency;
    }

    @PublishedFor__3_0_0
    public GameItem getGameItem() {
        return gameItem;
    }

    @PublishedFor__3_0_0
    public void loadGameItem() {
        // Each of the three actions rejects an unset item before prepareRequest(), so nothing is
        // sent in that case.
        if (gameItem == null) {
            throw new IllegalStateException("gameItem is null. did you call setGameItem() ?");
        }
        prepareRequest();
        // The device comes from the session, while the game and user come from the inherited
        // getters.
        sendRequest(new GameItemDetailRequest(getRequestCompletionCallback(), getGame(), getUser(), getSession().getDevice(), gameItem, currency));
    }

    @PublishedFor__3_0_0
    public void loadGameItemDownloadUrl () {
        if (gameItem == null) {
            throw new IllegalStateException("gameItem is null. did you call setGameItem() ?");
        }
        prepareRequest();
        sendRequest(new GameItemDownloadUrlRequest(getRequestCompletionCallback(), getGame(), getUser(), gameItem));
    }

    @Override
    final boolean handleResponse(Request request, Response response) throws Exception {
        final int statusCode = response.getStatusCode();

        // Both 200 and 201 are accepted, since the POST requests may answer 201; a missing body
        // fails either way.
        if ((statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED) || response.getBody() == null) {
            throw new Exception("Request failed");
        }
        final JSONObject body = (JSONObject) response.getBody();
        if (request.getUserData() == GameItemOwnershipRequest.class) {
            // after an ownership submit the item details are reloaded
            loadGameItem();
            // This branch returns false instead of true, and the outcome is left to the detail
            // request that was just sent.
            return false;
        } else {
            // Both the detail reply and the download URL reply are read as a nested item object
            // and merged into the current gameItem in place.
            gameItem.fromJSON(body.getJSONObject(GameItem.ENTITY_NAME));
            return true;
        }
    }

    @PublishedFor__3_0_0
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @PublishedFor__3_0_0
    public void setGameItem(Entity entity) {
        // The conversion to a GameItem is delegated to GameItem.fromEntity; the result replaces
        // the item used by all later requests.
        gameItem = GameItem.fromEntity(entity);
    }

    @PublishedFor__3_0_0
    public void submitOwnership() {
        if (gameItem == null) {
            throw new IllegalStateException("gameItem is null. did you call setGameItem() ?");
        }
        prepareRequest();
        // After this request succeeds, handleResponse() immediately sends a detail request, so a
        // later callback carries the refreshed item.
        sendRequest(new GameItemOwnershipRequest(getRequestCompletionCallback(), getGame(), getUser(), gameItem));
    }
}
