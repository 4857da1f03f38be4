package com.scoreloop.client.android.core.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pages through a server list one range at a time. Each request asks for one item more than the
 * range length; that extra item only tells whether a next range exists and is not kept.
 */
class RangePager<T> {

    private static final int DEFAULT_RANGE_LENGTH = 25;

    private List<T> items = Collections.emptyList();
    private boolean hasLoadedRange;
    private boolean hasMoreItems;
    private int loadedOffset;
    private int rangeLength = DEFAULT_RANGE_LENGTH;
    private int requestedOffset;
    private int requestedRangeLength;

    /**
     * Drops the loaded items, so the pager is back in its state before the first load.
     */
    void clear() {
        items = Collections.emptyList();
        hasLoadedRange = false;
        hasMoreItems = false;
        loadedOffset = 0;
        // The range length is kept across a clear.
        requestedOffset = 0;
    }

    List<T> getItems() {
        return items;
    }

    /**
     * Stores the items received for the last requested offset, keeping at most the range length
     * the request was made with.
     */
    void setItems(final List<T> receivedItems) {
        // With range length 25 the request asks for 26. Receiving 26 items means there is more and
        // 25 are kept; receiving 20 means there is nothing more and all 20 are kept.
        hasMoreItems = receivedItems.size() > requestedRangeLength;
        if (hasMoreItems) {
            // The items are copied because subList is only a view of the received list.
            items = new ArrayList<T>(receivedItems.subList(0, requestedRangeLength));
        } else {
            items = receivedItems;
        }
        // The loaded offset moves only when items arrive, not when they are requested.
        loadedOffset = requestedOffset;
        hasLoadedRange = true;
    }

    int getRangeLength() {
        return rangeLength;
    }

    void setRangeLength(final int rangeLength) {
        this.rangeLength = rangeLength;
    }

    /**
     * The number of items to ask the server for: the range length plus one.
     */
    int getRequestedLength() {
        return rangeLength + 1;
    }

    /**
     * Records the offset of the range about to be requested; the range length is taken at this
     * point too, so a later setRangeLength applies from the next request.
     */
    void setRequestedOffset(final int offset) {
        requestedOffset = offset;
        // The length is taken here so that setItems trims with the same length the request used.
        requestedRangeLength = rangeLength;
    }

    boolean hasLoadedRange() {
        return hasLoadedRange;
    }

    /**
     * True before any range has loaded, afterwards true when the server had an item beyond the
     * loaded range.
     */
    boolean hasNextRange() {
        // This is true before the first load so that the first range can be asked for.
        return !hasLoadedRange || hasMoreItems;
    }

    boolean hasPreviousRange() {
        return hasLoadedRange && loadedOffset > 0;
    }

    int getNextOffset() {
        // For example, offset 25 with 25 loaded items gives 50.
        return loadedOffset + items.size();
    }

    int getPreviousOffset() {
        // This uses the current range length and is clamped at 0: offset 10 with length 25 gives
        // 0.
        return Math.max(0, loadedOffset - rangeLength);
    }
}
