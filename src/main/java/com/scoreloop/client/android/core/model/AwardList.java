package com.scoreloop.client.android.core.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The awards of the game, read from the asset file "scoreloop.awards.json" that the game ships
 * beside scoreloop.properties:
 * 
 * <pre>
 * {
 *   "key": "com.example.game.awards",
 *   "awards": [
 *     { "identifier": "first_win",
 *       "initial_value": 0,
 *       "achieving_value": 10,
 *       "reward": { "currency": "XYZ", "amount": 500 },
 *       "title": "First win",
 *       "description": "Win ten matches",
 *       "achieved_image": "awards/first_win.png",
 *       "unachieved_image": "awards/first_win_locked.png" }
 *   ]
 * }
 * </pre>
 * 
 * "key" names the list on the server (achievements carry it as "achievable_list_id") and each
 * award needs an "identifier". The rest is optional: the counter runs from initial_value (default
 * 0) to achieving_value (default 1); the reward is Money JSON (default nothing, 0 in the game's
 * currency); title and description default to empty texts; the images are paths of assets.
 */
public final class AwardList implements Award.AwardCatalog {

	public static final String	ASSET_NAME	= "scoreloop.awards.json";

	/**
	 * Reads the game's award definitions.
	 * 
	 * @throws IllegalStateException
	 *             when the file or an image it names cannot be read, or the file is not of the
	 *             form above
	 */
	public static AwardList loadFromAssets(final Context context) {
		final AssetManager assets = context.getAssets();
		try {
			return new AwardList(new JSONObject(readAsset(assets, ASSET_NAME)), assets);
		} catch (final IOException e) {
			throw new IllegalStateException("cannot read the awards from " + ASSET_NAME, e);
		} catch (final JSONException e) {
			throw new IllegalStateException("invalid awards in " + ASSET_NAME, e);
		} catch (final IllegalArgumentException e) {
			// Argument errors raised while the list is built are reported like malformed JSON.
			throw new IllegalStateException("invalid awards in " + ASSET_NAME, e);
		}
	}

	private static Bitmap readImage(final AssetManager assets, final String path) throws IOException {
		final InputStream stream = assets.open(path);
		try {
			// Data that is not a decodable image gives a null bitmap rather than an exception.
			return BitmapFactory.decodeStream(stream);
		} finally {
			stream.close();
		}
	}

	private static String readAsset(final AssetManager assets, final String name) throws IOException {
		// Read as UTF-8 whatever the platform default is.
		final Reader reader = new InputStreamReader(assets.open(name), "UTF-8");
		try {
			final StringBuilder builder = new StringBuilder();
			final char[] buffer = new char[4096];
			int count;
			while ((count = reader.read(buffer)) != -1) {
				builder.append(buffer, 0, count);
			}
			return builder.toString();
		} finally {
			reader.close();
		}
	}

	private final List<Award>			awards			= new ArrayList<Award>();
	private final Map<String, Award>	awardsByIdentifier	= new HashMap<String, Award>();
	private final String				key;

	private AwardList(final JSONObject json, final AssetManager assets) throws JSONException, IOException {
		this.key = json.getString("key");
		final JSONArray definitions = json.getJSONArray("awards");
		// The rank is the award's position in the file, starting at 0.
		for (int rank = 0; rank < definitions.length(); rank++) {
			final JSONObject definition = definitions.getJSONObject(rank);
			final int initialValue = definition.optInt("initial_value", 0);
			final int achievingValue = definition.optInt("achieving_value", 1);
			// A reward that is missing or JSON null gives 0 in the application's currency.
			final Money reward = definition.isNull("reward") ? new Money(Money.getApplicationCurrencyCode(), BigDecimal.ZERO) : new Money(
					definition.getJSONObject("reward"));

			// The second Range argument is achieving minus initial: initial 2 and achieving 5 give
			// 2 and 3; the defaults give 0 and 1.
			final Award award = new Award(this, definition.getString("identifier"), new Range(initialValue, achievingValue - initialValue), rank,
					reward);
			if (!definition.isNull("title")) {
				award.setLocalizedTitle(definition.getString("title"));
			}
			if (!definition.isNull("description")) {
				award.setLocalizedDescription(definition.getString("description"));
			}
			if (!definition.isNull("achieved_image")) {
				award.setAchievedImage(readImage(assets, definition.getString("achieved_image")));
			}
			if (!definition.isNull("unachieved_image")) {
				award.setUnachievedImage(readImage(assets, definition.getString("unachieved_image")));
			}
			this.awards.add(award);
			// If an identifier appears twice, the list keeps both awards and the map keeps the
			// later one.
			this.awardsByIdentifier.put(award.getIdentifier(), award);
		}
	}

	/**
	 * Null when no award has this identifier.
	 */
	@Override
	public Award getAwardWithIdentifier(final String identifier) {
		return this.awardsByIdentifier.get(identifier);
	}

	/**
	 * In the order of the file.
	 */
	public List<Award> getAwards() {
		// A read-only view of the list, which does not change after construction.
		return Collections.unmodifiableList(this.awards);
	}

	@Override
	public String getKey() {
		return this.key;
	}
}
