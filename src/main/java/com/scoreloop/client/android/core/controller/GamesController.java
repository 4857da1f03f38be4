package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.PublishedFor__1_1_0;
import com.scoreloop.client.android.core.PublishedFor__2_0_0;
import com.scoreloop.client.android.core.model.Device;
import com.scoreloop.client.android.core.model.Game;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;
import com.scoreloop.client.android.core.server.Request;
import com.scoreloop.client.android.core.server.RequestCompletionCallback;
import com.scoreloop.client.android.core.server.RequestMethod;
import com.scoreloop.client.android.core.server.Response;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides a mechanism to retrieve a list of games. If a user is set,
 * only games this user has played are returned. Games can be fetched from the
 * server in several ways.
 */
public class GamesController extends RequestController {
    /**
     * Request for one range of games, optionally restricted to a search list and
     * to games playable by the given device.
     */
    final class GameListRequest extends Request {
        /**
         * Parameters of one page request; fixed at construction so the body and path are the same
         * on every retry.
         */
        private final Device device;
        private final int offset;
        private final int perPage;
        private final String listId;
        private final User user;

        public GameListRequest(final RequestCompletionCallback requestCompletionCallback, final User user,
                            final String listId, final Device device, final int offset, final int perPage) {
            super(requestCompletionCallback);
            this.offset = offset;
            this.perPage = perPage;
            this.user = user;
            this.listId = listId;
            this.device = device;
        }

        @Override
        public final String getPath() {
            // With a user the path is scoped to that user's games, so the list filter in the body
            // applies on top of it.
            if (user != null) {
                return String.format("/service/users/%s/games", user.getIdentifier());
            }
            return "/service/games";
        }

        @Override
        public final JSONObject getBody() {
            final JSONObject object = new JSONObject();
            try {
                object.put("offset", offset);
                object.put("per_page", perPage);
                // A device filter is only sent inside a search list; with no listId the device is
                // dropped and all platforms are returned.
                if (listId != null) {
                    final JSONObject searchListObj = new JSONObject();
                    searchListObj.put("id", listId);
                    if (device != null) {
                        // Add a search list backed definition
                        final SearchSpec spec = new SearchSpec();
                        spec.addCondition(new SearchCondition("playable_by_device", SearchOperator.EXACT, device.getIdentifier()));
                        searchListObj.put("definition", spec.toJSON());
                    }
                    object.put("search_list", searchListObj);
                }
            } catch (final JSONException e) {
                // The keys and values are fixed or plain, so a JSONException here is treated as a
                // programming error, not a request failure.
                throw new IllegalStateException(e);
            }
            return object;
        }

        @Override
        public final RequestMethod getMethod() {
            // Paging and list parameters travel in the JSON body even though the method is GET.
            return RequestMethod.GET;
        }
    }

    private final RangePager<Game> range;
    private boolean loadsDevicesPlatformOnly;
    private String listId;
    private User user;

    /**
     * Use {@link GamesController#loadRangeForUser(User)} to set user.
     */
    @PublishedFor__1_1_0
    public GamesController(final RequestControllerObserver observer) {
        this(null, observer);
    }

    @PublishedFor__1_1_0
    public GamesController(final Session session, final RequestControllerObserver observer) {
        super(session, observer);
        range = new RangePager<Game>();
        loadsDevicesPlatformOnly = true;
        listId = null;
        user = null;
    }

    /**
     * Returns a list of games currently fetched.
     *
     * @return a list of games currently fetched.
     */
    @PublishedFor__1_1_0
    public List<Game> getGames() {
        return range.getItems();
    }

    @PublishedFor__1_1_0
    public boolean getLoadsDevicesPlatformOnly() {
        return loadsDevicesPlatformOnly;
    }

    @PublishedFor__1_1_0
    public int getRangeLength() {
        return range.getRangeLength();
    }

    @PublishedFor__1_1_0
    public boolean hasNextRange() {
        return range.hasNextRange();
    }

    @PublishedFor__1_1_0
    public boolean hasPreviousRange() {
        return range.hasPreviousRange();
    }

    /**
     * The range records the requested offset before the request is built, so handleResponse stores
     * the items against this offset.
     */
    private void loadRangeAt(final int offset) {
        prepareRequest();

        range.setRequestedOffset(offset);

        // A null device means no playable_by_device condition, so games for every platform are
        // listed.
        final Device device = loadsDevicesPlatformOnly ? getSession().getDevice() : null;
        final GameListRequest request = new GameListRequest(getRequestCompletionCallback(), user, listId, device, offset, range.getRequestedLength());

        // The featured list times out after 60000 ms (one minute); all other lists after 600000 ms
        // (ten minutes).
        if ("#featured_games".equals(listId)) {
            request.setTimeout(60000L);
        } else {
            request.setTimeout(600000L);
        }

        sendRequest(request);
    }

    /**
     * Loads the next range of games to be fetched. This request is asynchronous and returns immediately.
     *
     * @throws IllegalStateException
     *             if {@link hasNextRange()} is false
     */
    @PublishedFor__1_1_0
    public void loadNextRange() {
        if (!hasNextRange()) {
            throw new IllegalStateException("There's no next range");
        }
        // Before any range has loaded there is no offset to step from, so paging starts at 0.
        if (range.hasLoadedRange()) {
            loadRangeAt(range.getNextOffset());
        } else {
            loadRangeAt(0);
        }
    }

    /**
     * Loads the previous range of games to be fetched. This request is asynchronous and returns immediately.
     *
     * @throws IllegalStateException
     *             if {@link hasPreviousRange()} is false
     */
    @PublishedFor__1_1_0
    public void loadPreviousRange() {
        if (!hasPreviousRange()) {
            throw new IllegalStateException("There's no previous range");
        }
        // Before any range has loaded there is no offset to step back from, so paging starts at 0.
        if (range.hasLoadedRange()) {
            loadRangeAt(range.getPreviousOffset());
        } else {
            loadRangeAt(0);
        }
    }

    /**
     * Loads the first range of games the logged in users buddies.
     * This request is asynchronous and returns immediately.
     */
    @PublishedFor__1_1_0
    public void loadRangeForBuddies() {
        loadRangeFor("#buddy_games", getUser());
    }

    /**
     * Loads the first chunk of games currently featured.
     *
     * This request is asynchronous and returns immediately.
     */
    @PublishedFor__1_1_0
    public void loadRangeForFeatured() {
        loadRangeFor("#featured_games", null);
    }

    /**
     * Loads the first chunk of games currently most popular.
     *
     * This request is asynchronous and returns immediately.
     */
    @PublishedFor__1_1_0
    public void loadRangeForPopular() {
        loadRangeFor("#popular_games", null);
    }

    /**
     * Loads the first chunk of games which were most recently released.
     *
     * This request is asynchronous and returns immediately.
     */
    @PublishedFor__1_1_0
    public void loadRangeForNew() {
        loadRangeFor("#new_games", null);
    }

    private void loadRangeFor(final String listId, final User user) {
        // The list ids are compared by reference. The callers pass string literals, and identical
        // literals are the same instance, so repeating the same list keeps the paging state.
        if (this.listId != listId) {
            // reset clears both user and listId, so switching lists never keeps a user left from
            // another list.
            this.reset();

            this.listId = listId;
            this.user = user;
        }

        loadRangeAt(0);
    }

    /**
     * Loads the first chunk of games the given user has played.
     *
     * This request is asynchronous and returns immediately.
     */
    @PublishedFor__1_1_0
    public void loadRangeForUser(final User user) {
        if (user == null) {
            throw new IllegalArgumentException("user must not be null");
        }

        // A list left from an earlier load is dropped, so the request asks for the user's own games.
        if (!user.equals(this.user) || listId != null) {
            this.reset();

            this.user = user;
        }

        loadRangeAt(0);
    }

    /**
     * Loads the first range of games.
     *
     * This request is asynchronous and returns immediately.
     */
    @PublishedFor__2_0_0
    public void loadFirstRange() {
        loadRangeAt(0);
    }

    @Override
    final boolean handleResponse(final Request request, final Response response) throws Exception {
        // A non-200 status or a body without a JSON array fails the whole request, and the stored
        // items are left untouched.
        if ((response.getStatusCode() != HttpStatus.SC_OK) || (response.getJsonArray() == null)) {
            throw new Exception("Request failed");
        }

        final List<Game> games = new ArrayList<Game>();
        final JSONArray jsonArray = response.getJsonArray();
        final int count = jsonArray.length();
        final Game sessionGame = getSession().getGame();

        for (int i = 0; i < count; ++i) {
            // Each array element wraps the game under Game.JSON_KEY; an element without it throws
            // and fails the request.
            final JSONObject jsonObject = jsonArray.getJSONObject(i).getJSONObject(Game.JSON_KEY);
            final Game game = new Game(jsonObject);
            // Callers holding the session game see it updated, and it appears in the list as that
            // same instance.
            if (sessionGame != null && sessionGame.equals(game)) {
                // Reuse the session's game instance, refreshed with the received data
                sessionGame.fromJSON(jsonObject);
                games.add(sessionGame);
            } else {
                games.add(game);
            }
        }

        // Replaces the page; items are not appended to the previous range.
        range.setItems(games);
        return true;
    }

    /**
     * Drops the list filter, the user and all paged items, so the next load starts fresh at offset
     * 0.
     */
    private void reset() {
        user = null;
        listId = null;

        range.clear();
    }

    /**
     * Sets the option to load games which can be played with the devices platform only.
     *
     * Defaults to true.
     */
    @PublishedFor__1_1_0
    public void setLoadsDevicesPlatformOnly(final boolean loadsDevicesPlatformOnly) {
        this.loadsDevicesPlatformOnly = loadsDevicesPlatformOnly;
    }

    /**
     * Sets the number of games to load per request.
     */
    @PublishedFor__1_1_0
    public void setRangeLength(final int length) {
        // Applies from the next request; games already loaded are not refetched.
        range.setRangeLength(length);
    }
}
