/*
 * Models a purchasable game item as an entity whose state is filled from a JSON object by
 * fromJSON, either at construction or by later calls. fromJSON copies name, description, images,
 * tags, price tier, content details and coin pack data into fields, and the getters expose them.
 * Purchase and coin pack status are not stored as flags: isPurchased depends on the ownership date
 * and isCoinPack on coin pack data. The image map, tag list and price list are final and are
 * cleared and refilled in place when their JSON keys appear.
 */
package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__3_0_0;
import com.scoreloop.client.android.core.util.SetterIntent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameItem extends BaseEntity {
	@PublishedFor__3_0_0
    public static String ENTITY_NAME = "item";

    /**
     * Checks in order that the entity is non-null, reports the "item" type, and is an actual
     * GameItem instance, then returns that same object cast rather than a copy.
     */
    public static GameItem fromEntity( Entity gameItemEntity ) {

        if ( gameItemEntity == null ) {
            throw new IllegalArgumentException( "gameItemEntity must not be null" );
        }

        if ( !ENTITY_NAME.equals( gameItemEntity.getType() ) ) {
            throw new IllegalArgumentException( "entity must be of type GameItem" );
        }

        if ( !(gameItemEntity instanceof GameItem) ) {
            throw new IllegalArgumentException( "In this release Entity must be a GameItem instance" );
        }

        return (GameItem) gameItemEntity;
    }

    private Money coinPackValue;
    private Integer contentSize;

    private String contentType;

    private String description;
    private String downloadUrl;

    /* Fields present after applying JSON data structure */
    private final Map<String, String> imageUrlsByKey = new HashMap<String, String>();

    /**
     * Boxed so it stays null until a price tier with is_free has been parsed, which isFree then
     * returns as null.
     */
    private Boolean free;
    private final List<Money> lowestPrices = new ArrayList<Money>();
    private String metaData, name;
    private Date purchaseDate;
    private final List<String> tags = new ArrayList<String>();

    /**
     * Calls super() first so the base entity exists before fromJSON, which calls super.fromJSON,
     * fills both its fields and this class's.
     */
    public GameItem( JSONObject jsonData ) throws JSONException {
    	
        super();
        fromJSON( jsonData );
    }


    public GameItem( String identifier ) {

        super( identifier );
    }

    
    @PublishedFor__3_0_0
	public Money getCoinPackValue() {

        return coinPackValue;
    }
    
    @PublishedFor__3_0_0
    public Integer getContentSize() {

        return contentSize;
    }

    
    @PublishedFor__3_0_0
    public String getContentType() {

        return contentType;
    }

    
    /**
     * Prefers the key "default"; otherwise it returns the first key the HashMap yields, whose
     * order is unspecified. Returns null when no images were parsed.
     */
    @PublishedFor__3_0_0
    public String getDefaultImageKey() {

        final Set<String> imageKeys = getImageKeys();

        if ( imageKeys.contains( "default" ) ) {
            return "default";
        }

        final Iterator<String> it = imageKeys.iterator();

        if ( it.hasNext() ) {
            return it.next();
        }

        return null;
    }

    
    /**
     * Returns an empty string rather than null when there is no usable default key, so callers get
     * a non-null value even with no images.
     */
    @PublishedFor__3_0_0
    public String getDefaultImageUrl() {

        final String defaultKey = getDefaultImageKey();

        if ( defaultKey != null && defaultKey.length() > 0 ) {
            return getImageUrlForKey( defaultKey );
        }

        return "";
    }

    
    @PublishedFor__3_0_0
    public String getDescription() {

        return description;
    }

    
    @PublishedFor__3_0_0
    public String getDownloadUrl() {

        return downloadUrl;
    }

    
    @Override
    public final String getType() {

        return ENTITY_NAME;
    }

    
    @PublishedFor__3_0_0
    public Set<String> getImageKeys() {

        return imageUrlsByKey.keySet();
    }

    
    @PublishedFor__3_0_0
    public String getImageUrlForKey( final String key ) {

        if ( key == null || key.length() == 0 ) {
            throw new IllegalArgumentException( "key must not be null or empty" );
        }

        return imageUrlsByKey.get( key );
    }

    
    @PublishedFor__3_0_0
    public List<Money> getLowestPrices() {

        return lowestPrices;
    }

    
    @PublishedFor__3_0_0
    public String getMetaData() {

        return metaData;
    }

    
    @PublishedFor__3_0_0
    public String getName() {

        return name;
    }

    
    @PublishedFor__3_0_0
    public Date getPurchaseDate() {

        return purchaseDate;
    }

    
    @PublishedFor__3_0_0
    public boolean isPurchased() {

        // not null, so user has purchased the item, otherwise it's null.
        return !(purchaseDate == null);
    }

    
    @PublishedFor__3_0_0
    public List<String> getTags() {

        return tags;
    }

    
    @PublishedFor__3_0_0
    public boolean isCoinPack() {

        // not null, so the item is a coin pack
    	return !(coinPackValue == null);
    }

    
    /**
     * Mirrors isCoinPack but returns a boxed Boolean.
     */
    @PublishedFor__3_0_0
    public Boolean isCollectable() {

        return isCoinPack();
    }

    
    @PublishedFor__3_0_0
    public Boolean isFree() {

        return free;
    }

    
    /**
     * Each field is assigned only when its has...Value check succeeds, so keys missing from a
     * later, partial JSON object leave the earlier values in place.
     */
    @Override
    public final void fromJSON( JSONObject jsonObject ) throws JSONException {

        super.fromJSON( jsonObject );

        final SetterIntent intent = new SetterIntent();

        if ( intent.hasStringValue( jsonObject, "name", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE ) ) {
            name = (String) intent.getLastValue();
        }

        if ( intent.hasStringValue( jsonObject, "description", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE ) ) {
            description = (String) intent.getLastValue();
        }

        // The purchase date comes only from ownership.created_at; without it isPurchased stays
        // false.
        if ( intent.hasJSONObjectValue( jsonObject, "ownership", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE ) ) {

            final JSONObject ownershipNode = (JSONObject) intent.getLastValue();

            if ( intent.hasDateValue( ownershipNode, "created_at", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE ) ) {
                purchaseDate = (Date) intent.getLastValue();
            }
        }

        if ( intent.hasStringValue( jsonObject, "meta_data", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE ) ) {
            metaData = (String) intent.getLastValue();
        }

        // The map is cleared only when an images array is present. Entries lacking identifier or
        // url are skipped, and a repeated identifier keeps the last url, since put replaces it.
        if ( intent.hasJSONArrayValue( jsonObject, "images", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE ) ) {

            final JSONArray imageArray = (JSONArray) intent.getLastValue();
            final int len = imageArray.length();

            imageUrlsByKey.clear();

            for ( int index = 0; index < len; ++index ) {

                final JSONObject imageObject = imageArray.getJSONObject( index );
                String imageKey = null;
                String imageUrl = null;

                if ( intent.hasStringValue( imageObject, "identifier",
                        SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE ) ) {
                    imageKey = (String) intent.getLastValue();
                }

                if ( intent.hasStringValue( imageObject, "url", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE ) ) {
                    imageUrl = (String) intent.getLastValue();
                }

                if ( imageKey != null && imageUrl != null ) {
                    imageUrlsByKey.put( imageKey, imageUrl );
                }
            }
        }

        // Splitting on single whitespace characters keeps empty tokens between adjacent spaces:
        // "rpg  sword" gives ["rpg", "", "sword"]. A leading space gives a leading empty tag,
        // while trailing empty tokens are dropped by split.
        if ( intent.hasStringValue( jsonObject, "tags", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE ) ) {

            final String tagsValue = (String) intent.getLastValue();
            tags.clear();
            Collections.addAll( tags, tagsValue.split( "\\s" ) );
        }

        if ( intent.hasJSONObjectValue( jsonObject, "price_tier", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE ) ) {

            final JSONObject priceTierNode = (JSONObject) intent.getLastValue();

            if ( intent.hasBooleanValue( priceTierNode, "is_free", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE ) ) {
                free = (Boolean) intent.getLastValue();
            }

            // getJSONObject throws JSONException if an entry is not an object, which aborts the
            // rest of the parse. Entries without a price object are skipped, so the list can be
            // shorter than the array.
            if ( intent.hasJSONArrayValue( priceTierNode, "minimum_prices", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE ) ) {

                final JSONArray pricesArray = (JSONArray) intent.getLastValue();
                final int len = pricesArray.length();

                lowestPrices.clear();

                for ( int index = 0; index < len; ++index ) {

                    final JSONObject minimumPriceContainerNode = pricesArray.getJSONObject( index );
                    final JSONObject moneyNode = minimumPriceContainerNode.optJSONObject( "price" );

                    if ( moneyNode == null ) {
                        continue;
                    }

                    final Money money = new Money( moneyNode );
                    lowestPrices.add( money );
                }
            }
        }

        if ( intent.hasStringValue( jsonObject, "content_type", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE ) ) {
            contentType = (String) intent.getLastValue();
        }

        if ( intent.hasIntegerValue( jsonObject, "size", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE ) ) {
            contentSize = (Integer) intent.getLastValue();
        }

        if ( intent.hasStringValue( jsonObject, "download_url", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE ) ) {

            downloadUrl = (String) intent.getLastValue();
        }
        
        // A coin pack needs both keys: once coin_pack_currency is present, coin_pack_amount is
        // read with the THROWS_WHEN_NO_KEY mode, and the pair becomes coinPackValue, which makes
        // isCoinPack true.
        if ( intent.hasStringValue( jsonObject, "coin_pack_currency", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE ) ) {

            final String currency = (String) intent.getLastValue();
            final BigDecimal amount;
			// A NumberFormatException from building the BigDecimal, for example from "12,50", is
			// rethrown as JSONException so callers handle one failure type.
			try {
				amount = new BigDecimal(
						intent.getValue(jsonObject, "coin_pack_amount", SetterIntent.KeyMode.THROWS_WHEN_NO_KEY,
								SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE));
			} catch (NumberFormatException e) {
				throw new JSONException("Invalid format of money amount");
			}

            coinPackValue = new Money(currency, amount);
        }
    }
}
