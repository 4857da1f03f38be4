/*
 * Fetches a list of game items for the session's game, either the coin pack list or the general
 * item list. The list can be filtered by tags and game version, and priced in a currency. The
 * controller holds these settings in fields. Each load call copies them into a
 * GameItemsListRequest, which turns them into a nested search_list JSON body. handleResponse()
 * parses the reply's items array into new GameItem objects. It then replaces the held list, which
 * starts empty and is never null.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.PublishedFor__3_0_0;
import com.scoreloop.client.android.core.model.Device;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameItemsController extends RequestController {

    /**
     * Holds a snapshot of every filter value taken when the load call ran, so changing the
     * controller's settings afterwards does not change a request already built.
     */
    static final class GameItemsListRequest extends Request {

        private final User     user;
        private final Device   device;
        private final List<String> tags;
        private final SearchOperator searchOperator;
        private final String gameVersion;
        private final String listId;
        private final String currency;

        public GameItemsListRequest(RequestCompletionCallback callback, Device device, Game game, User user, List<String> tags, SearchOperator searchOperator,
                String gameVersion, String listId, String currency) {
            super(callback);
            setMethod(RequestMethod.GET);
            // Both lists share this path; they differ only in the search list id placed in the
            // body.
            setPath(String.format("/service/games/%s/items", game.getIdentifier()));
            setTimeout(600000L);
            this.user = user;
            this.tags = tags;
            this.searchOperator = searchOperator;
            this.gameVersion = gameVersion;
            this.listId = listId;
            this.device = device;
            this.currency = currency;
        }

        @Override
        public final JSONObject getBody() {
            final JSONObject jsonObject = new JSONObject();

            try {

                // A null user just omits user_id, but a user without an identifier throws; the
                // catch below rewraps that as "Invalid game-item data".
                if (user != null) {
                    final String identifier = user.getIdentifier();
                    if (identifier == null) {
                        throw new IllegalStateException("user without an identifier?");
                    }
                    jsonObject.put("user_id", identifier);
                }

                final JSONObject searchListObject = new JSONObject();
                // The list id selects which server-side list is searched, and the other search
                // keys sit beside it inside the same search_list object.
                searchListObject.put("id", listId);

                // A tag condition is added only for a non-empty list; with no tags the list is
                // requested without a definition, whatever the tags mode.
                if (tags.size() != 0) {
                    final SearchSpec searchSpec = new SearchSpec();
                    searchSpec.addCondition(new SearchCondition("tags", searchOperator, tags));
                    searchListObject.put("definition", searchSpec.toJSON());
                }

                if (gameVersion != null) {
                    searchListObject.put("game_version", gameVersion);
                }

                jsonObject.put("search_list", searchListObject);

                // As in the detail request, a null currency means the key is left out, and the
                // payment kinds are sent only when at least one is registered.
                jsonObject.put("currency", currency);
                jsonObject.put("device_id", device.getIdentifier());
                final Set<String> registeredKinds = PaymentProvider.getRegisteredKinds();
                if (registeredKinds != null && registeredKinds.size() > 0) {
                    jsonObject.put("supported_payment_method_kinds", JSONUtils.toJson(registeredKinds));
                }
            } catch (Exception e) {
                throw new IllegalStateException("Invalid game-item data", e);
            }
            return jsonObject;
        }
    }

    /**
     * Maps the public choice onto the search operator used in the tag condition: all tags maps to
     * EXACT and one-or-more maps to EQUALS_ANY.
     */
    public static enum TagsMode {

        @PublishedFor__3_0_0 REQUIRES_ALL_TAGS(SearchOperator.EXACT), @PublishedFor__3_0_0 REQUIRES_ONE_OR_MORE_TAGS(SearchOperator.EQUALS_ANY);

        SearchOperator searchOperator;

        TagsMode(SearchOperator searchOperator) {
            this.searchOperator = searchOperator;
        }
    }

    // =========================================================================
    // FIELDS
    // =========================================================================
    
    private List<GameItem> gameItems = Collections.emptyList();
    /**
     * When null, each load call falls back to the session game's version at the moment of the
     * call.
     */
    private String         gameVersion;
    private List<String>   tags     = Collections.emptyList();
    /**
     * The mode matters only when tags is non-empty.
     */
    private TagsMode       tagsMode = TagsMode.REQUIRES_ALL_TAGS;
    private String         currency;




    // =========================================================================
    // INITIALIZERS
    // =========================================================================

    @PublishedFor__3_0_0
    public GameItemsController(RequestControllerObserver requestControllerObserver) {
        this(null, requestControllerObserver);
    }

    @PublishedFor__3_0_0
    public GameItemsController(Session session, RequestControllerObserver requestControllerObserver) {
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
    public List<GameItem> getGameItems() {
        return gameItems;
    }

    @PublishedFor__3_0_0
    public String getGameVersion() {
        return gameVersion;
    }

    @PublishedFor__3_0_0
    public List<String> getTags() {
        return tags;
    }

    @PublishedFor__3_0_0
    public TagsMode getTagsMode() {
        return tagsMode;
    }

    @PublishedFor__3_0_0
    public void loadCoinPacks() {
        prepareRequest();
        // This list id is "#coin_packs_list"; everything else matches loadGameItems(), including
        // the version fallback read from the session game rather than from getGame().
        sendRequest(new GameItemsListRequest(getRequestCompletionCallback(), getSession().getDevice(), getGame(), getUser(), getTags(), tagsMode.searchOperator, gameVersion == null ? getSession().getGame()
                .getVersion() : gameVersion, "#coin_packs_list", currency));
    }

    @PublishedFor__3_0_0
    public void loadGameItems() {
        prepareRequest();
        // Identical to loadCoinPacks() except for the list id "#game_items_list"; both write their
        // result into the same gameItems field.
        sendRequest(new GameItemsListRequest(getRequestCompletionCallback(), getSession().getDevice(), getGame(), getUser(), getTags(), tagsMode.searchOperator, gameVersion == null ? getSession().getGame()
                .getVersion() : gameVersion, "#game_items_list", currency));
    }

    @Override
    final boolean handleResponse(Request request, Response response) throws Exception {
        // Only 200 counts as success here, and the parsed JSON object is used, not the raw body.
        if (response.getStatusCode() != HttpStatus.SC_OK || response.getJsonObject() == null) {
            throw new Exception("Request failed");
        }
        final List<GameItem> newItems = new ArrayList<GameItem>();
        final JSONArray itemsArray = response.getJsonObject().getJSONArray("items");
        final int count = itemsArray.length();
        for (int i = 0; i < count; i++) {
            // Each array element wraps its item under GameItem.ENTITY_NAME, so a reply whose items
            // array has 3 such wrappers yields 3 new GameItem objects for i = 0, 1 and 2.
            final GameItem item = new GameItem(itemsArray.getJSONObject(i).getJSONObject(GameItem.ENTITY_NAME));
            newItems.add(item);
        }
        // The field is swapped only after every element has parsed; if any element fails, the
        // exception leaves the previous list in place.
        gameItems = Collections.unmodifiableList(newItems);
        return true;
    }

    @PublishedFor__3_0_0
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Specifies a particular game version from which to retrieve the items list.
     * <p>
     * Defaults to null, in which case the version of the session game is used.
     * </p>
     * 
     * @param version the version to use when getting the game items list.
     */
    @PublishedFor__3_0_0
    public void setGameVersion(String version) {
        // Null restores the default of using the session game's version on the next load.
        this.gameVersion = version;
    }

    /**
     * Specifies which tags to use when getting the game items list.
     * <p>
     * Defaults to an empty list.
     * </p>
     * 
     * @param tags the list of tag to use when getting the game items list.
     */
    @PublishedFor__3_0_0
    public void setTags(List<String> tags) {
        if (tags == null) {
            throw new IllegalArgumentException("tags list must not be null");
        }
        // The wrapper is a read-only view, not a copy, so later changes to the caller's list still
        // show through in the next request.
        this.tags = Collections.unmodifiableList(tags);
    }

    /**
     * Specify whether all tags should be required (logical AND) or only one or more (logical OR) when getting the game items list.
     * <p>
     * This method has no effect unless setTags() has been called with a non-empty tags list.
     * </p>
     * <p>
     * Possible values are:<br>
     * {@link TagsMode#REQUIRES_ALL_TAGS},<br>
     * {@link TagsMode#REQUIRES_ONE_OR_MORE_TAGS}.<br>
     * Defaults to {@link TagsMode#REQUIRES_ALL_TAGS}.
     * </p>
     * 
     * @param mode the tags mode to use when getting the game items list.
     * @see #setTags(List)
     */
    @PublishedFor__3_0_0
    public void setTagsMode(TagsMode mode) {
        // The mode is read only when a load call builds its request, so setting it afterwards has
        // no effect on a request already sent.
        this.tagsMode = mode;
    }
}
