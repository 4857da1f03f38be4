package com.scoreloop.client.android.core.addon;

import android.content.Context;
import android.content.SharedPreferences;

import com.scoreloop.client.android.core.PublishedFor__2_0_0;
import com.scoreloop.client.android.core.PublishedFor__3_0_0;

import java.util.Date;
import java.util.List;

/**
 * RSS feed item, used as one element of an {@link RSSFeed}. Objects of this class contain detailed news data
 * belonging to a game.
 */
public class RSSItem {
	private final Context context;
	private String description;
	private String identifier;
	private String imageUrlString;
	private String linkUrlString;
	private Date pubDate;
	private String title;
	/**
	 * Cached read flag; null until first read from preferences or after a reset.
	 */
	private Boolean persistentReadFlag;
	private boolean sticky;
	
	private static final String MODULE_TAG = "com.scoreloop.feed";
	
	/**
	 * Resets all persistent read flags of the feed items in the provided list. This convenience method can be used to mark all RSSItem objects in an
	 * {@link RSSFeed} as unread in order to indicate to the user that there is new unread news.
	 * <p>
	 * @see Context
	 * <p>
	 * @param context
	 *            Android context object, needed to access shared preferences
	 * @param feedItems
	 *            list of {@link RSSItem} objects whose flag should be reset
	 */
	@PublishedFor__2_0_0
	public static void resetPersistentReadFlags(Context context, List<RSSItem> feedItems) {
		// Every read flag lives as one key in this shared-preferences file, so clearing the whole
		// file resets the flag of every item, including items not in feedItems.
		final SharedPreferences prefs = context.getSharedPreferences(MODULE_TAG, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		// commit() writes synchronously, so the preferences are empty before the cached flags
		// below are dropped.
		editor.clear();
		editor.commit();

		for (final RSSItem item : feedItems) {
			// Null means not yet loaded; the next hasPersistentReadFlag() reads the now-cleared
			// preferences and yields false.
			item.persistentReadFlag = null;
		}
	}

	RSSItem(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context must not be null");
		}

		this.context = context;
	}

	@Override
	public final boolean equals(Object thatObject) {
		if (this == thatObject) {
			return true;
		}
		if (thatObject == null) {
			return false;
		}

		// Exact class match rather than instanceof keeps equals symmetric; with hashCode both
		// depend only on the identifier, so both throw if it is unset.
		if (getClass() != thatObject.getClass()) {
			return false;
		}

		return getIdentifier().equals(((RSSItem) thatObject).getIdentifier());
	}

	/**
	 * Returns the description of the feed item. Can be null.
	 * <p>
	 * @return description or null
	 */
	@PublishedFor__2_0_0
	public String getDescription() {
		return this.description;
	}

	/**
	 * Returns the identifier of the feed item. Will never be null.
	 * <p>
	 * @throws IllegalStateException if identifier is null
	 * <p>
	 * @return identifier object, never null
	 */
	@PublishedFor__2_0_0
	public String getIdentifier() {
		// Items reach callers only after setIdentifier, which rejects null, so a null here means
		// the item was never fully built.
		if (this.identifier == null) {
			throw new IllegalStateException("identifier of RSSItem must not be null");
		}

		return this.identifier;
	}

	/**
	 * Returns the image belonging to the RSS feed item as URL string. Can be null.
	 * <p>
	 * @return the image belonging to the RSS feed item
	 */
	@PublishedFor__2_0_0
	public String getImageUrlString() {
		return this.imageUrlString;
	}

	/**
	 * Returns the URL as string of the feed item. Can be null.
	 * <p>
	 * @return URL as string or null
	 */
	@PublishedFor__2_0_0
	public String getLinkUrlString() {
		return this.linkUrlString;
	}

	/**
	 * Returns the publish date of the RSS feed item as {@link Date} object. Can be null.
	 * <p>
	 * @return publish date of the RSS feed item or null
	 */
	@PublishedFor__3_0_0
	public Date getPubDate() {
		return this.pubDate;
	}

	/**
	 * Returns the title of the feed item. Can be null.
	 * <p>
	 * @return title or null
	 */
	@PublishedFor__2_0_0
	public String getTitle() {
		return this.title;
	}

	@Override
	public final int hashCode() {
		return getIdentifier().hashCode();
	}
	

	/**
	 * Returns a persistent flag that describes whether this RSS item has been read by the user. Typically, you will present news in the user
	 * interface differently if they have not been read, for example, using a different font color.
	 * <p>
	 * This method internally uses shared preferences to access the data.
	 * <p>
	 * @return persistent read flag
	 */
	@PublishedFor__2_0_0
	public boolean hasPersistentReadFlag() {
		// The cached value avoids a preferences lookup on every call; it stays valid because every
		// write in this class also updates it.
		if (this.persistentReadFlag != null) {
			return this.persistentReadFlag.booleanValue();
		}
		final SharedPreferences prefs = this.context.getSharedPreferences(MODULE_TAG, Context.MODE_PRIVATE);
		// The identifier is the preference key; an item never marked read defaults to false.
		this.persistentReadFlag = prefs.getBoolean(getIdentifier(), false);
		return this.persistentReadFlag.booleanValue();
	}

	/**
	 * Returns <code>true</code> if this item is marked as sticky.
	 * <p>
	 * @return <code>true</code> if this item is sticky
	 */
	@PublishedFor__2_0_0
	public boolean isSticky() {
		return this.sticky;
	}

	/**
	 * Used to filter incomplete items; a missing identifier makes getIdentifier throw, which is
	 * caught and counted as invalid, so the identifier test itself never yields false.
	 */
	final boolean isValid() {
		try {
			return getTitle() != null && getIdentifier() != null;
		} catch (final Exception e) {
			return false;
		}
	}

	final void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Sets the persistent flag indicating whether this RSS item has been read by the user (<code>true</code>, default is <code>false</code>).
	 * Typically, you will present news in the user interface differently if they have not been read, for example, using a different font color.
	 * <p>
	 * This method internally uses shared preferences to store the data, so it may take a little time, depending on the responsiveness of the
	 * device's internal storage.
	 * <p>
	 * @param flag
	 *            value of persistent read flag
	 */
	@PublishedFor__2_0_0
	public void setHasPersistentReadFlag(boolean flag) {
		// Skips the disk write when nothing changes; this also loads the cache on first use.
		if (hasPersistentReadFlag() == flag) {
			return;
		}

		final SharedPreferences prefs = this.context.getSharedPreferences(MODULE_TAG, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getIdentifier(), flag);
		// Synchronous write, so the caller blocks on storage; the cache is updated only after the
		// commit.
		editor.commit();
		this.persistentReadFlag = flag;
	}

	final void setIdentifier(String identifier) {
		if (identifier == null) {
			throw new IllegalArgumentException("identifier must not be null");
		}

		this.identifier = identifier;
	}

	final void setImageUrlString(String imageUrlString) {
		this.imageUrlString = imageUrlString;
	}

	final void setLinkUrlString(String linkUrlString) {
		this.linkUrlString = linkUrlString;
	}

	final void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	final void setSticky(boolean sticky) {
		this.sticky = sticky;
	}

	final void setTitle(String title) {
		this.title = title;
	}
}
