/*
 * Keeps a list of items and turns it into, or fills it from, a JSON object under the key "items".
 * fromJSON builds a whole new list, asking createItem for each element, and swaps it in only at
 * the end. A failure partway through the array therefore leaves the old items in place.
 */
package com.scoreloop.client.android.core.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of JSONSerializable items that is itself JSONSerializable, as {"items": [...]}. Subclasses
 * make the empty items that fromJSON fills.
 */
public abstract class JSONListAdapter<T extends JSONSerializable> implements JSONSerializable {

    /**
     * Starts empty. getItems gives this same list, not a copy, and setItems keeps the caller's
     * list as it is.
     */
    private List<T> items = new ArrayList<T>();

    protected abstract JSONSerializable createItem();

    public List<T> getItems() {
        return items;
    }

    public void setItems(final List<T> items) {
        this.items = items;
    }

    public JSONObject toJSON() throws JSONException {
        final JSONArray array = new JSONArray();
        for (T item : items) {
            array.put(item.toJSON());
        }
        return new JSONObject().put("items", array);
    }

    @SuppressWarnings("unchecked")
    public void fromJSON(final JSONObject json) throws JSONException {
        // Throws JSONException when "items" is missing or is not an array, e.g. for {}.
        final JSONArray array = json.getJSONArray("items");
        final List<T> list = new ArrayList<T>();
        for (int i = 0; i < array.length(); i++) {
            final JSONSerializable item = createItem();
            item.fromJSON(array.getJSONObject(i));
            // The cast is unchecked: if createItem returns something other than a T, the error
            // shows up only later, where an item is used as a T.
            list.add((T) item);
        }
        items = list;
    }
}
