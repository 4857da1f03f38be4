package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__3_0_0;
import com.scoreloop.client.android.core.util.JSONUtils;
import com.scoreloop.client.android.core.util.SetterIntent;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payment for one game item. Most fields are filled from server JSON, and only three of them are
 * sent back by toJSON.
 */
public class Payment extends BaseEntity {

	public static interface Credential {
		public void apply(JSONObject data) throws JSONException;
	}

	public static enum State {
		BOOKED("booked"), CANCELED("canceled"), CREATED("created"), FAILED("failed"), PENDING("pending"), REFUNDED("refunded");

		/**
		 * Matching ignores case, so "BOOKED" and "booked" both map to BOOKED. Any other string,
		 * including null, throws JSONException.
		 */
		public static State fromJSONString(String value) throws JSONException {
			for (State state : values()) {
				if (state.jsonValue != null && state.jsonValue.equalsIgnoreCase(value)) {
					return state;
				}
			}
			throw new JSONException("invalid state");
		}

		private final String	jsonValue;

		private State(String jsonValue) {
			this.jsonValue = jsonValue;
		}
	}

	public static String	kindName	= "payment";
	private Map<String, Object> attachedData;
	private Date			bookingDate;
	private String			gameItemIdentifier;
	private String			paymentMethodIdentifier;
	private String			priceCurrency;
	private State			state;
	private String			transactionKey;
	public Payment() {
		super();
	}

	Payment(String identifier) {
		super(identifier);
	}

	public final Map<String, Object> getAttachedData() {
		return this.attachedData;
	}

	/**
	 * Returns the date this payment was actually booked, respectively triggered.
	 * 
	 * @return The date when the payment was booked.
	 */
	@PublishedFor__3_0_0
	public Date getBookingDate() {
		return this.bookingDate;
	}

	public final String getType() {
		return kindName;
	}

	/**
	 * Returns the game item the payment was made for.
	 * 
	 * @return The identifier for the corresponding game item.
	 */
	@PublishedFor__3_0_0
	public String getGameItemIdentifier() {
		return this.gameItemIdentifier;
	}

	/**
	 * Returns the (real) currency of the price of this payment.
	 */
	@PublishedFor__3_0_0
	public String getPriceCurrency() {
		return this.priceCurrency;
	}

	/**
	 * Returns the state of the payment.
	 * 
	 * @return The state of the payment.
	 */
	@PublishedFor__3_0_0
	public State getState() {
		return this.state;
	}

	/**
	 * Returns the transaction key associated with this payment.
	 * 
	 * @return The transaction key of the payment.
	 */
	@PublishedFor__3_0_0
	public String getTransactionKey() {
		return this.transactionKey;
	}

	/**
	 * Determines whether the payment has been booked (state is <tt>State.BOOKED</tt>).
	 * 
	 * @see State
	 * @return <code>true</code>, if the payment has been booked, <code>false</code> otherwise.
	 */
	@PublishedFor__3_0_0
	public boolean isBooked() {
		// A payment whose state is still null counts as not booked.
		return getState() == State.BOOKED;
	}

	/**
	 * Only the item's identifier is kept, so an item without one is rejected.
	 */
	public final void setGameItem(Entity item) {
		if (item == null || item.getIdentifier() == null) {
			throw new IllegalArgumentException("invalid game item");
		}
		this.gameItemIdentifier = item.getIdentifier();
	}

	public final void setPaymentProvider(PaymentProvider provider) {
		if (provider == null || provider.getIdentifier() == null) {
			throw new IllegalArgumentException("invalid payment provider");
		}
		this.paymentMethodIdentifier = provider.getIdentifier();
	}

	/**
	 * Only the price's currency is stored here. The amount is not kept on the payment.
	 */
	public final void setPrice(Price price) {
		if (price == null) {
			throw new IllegalArgumentException("invalid price");
		}
		this.priceCurrency = price.getCurrency();
	}

	public final void setState(State state) {
		this.state = state;
	}

	@Override
	public final void fromJSON(JSONObject json) throws JSONException {
		// Each field below is assigned only when its has... check succeeds. Otherwise it keeps the
		// value it already had.
		super.fromJSON(json);
		final SetterIntent intent = new SetterIntent();
		if (intent.hasString(json, "method_id", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.paymentMethodIdentifier = (String) intent.getValue();
		}

		if (intent.hasString(json, "game_item_id", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) { 
			this.gameItemIdentifier = (String) intent.getValue();
		}
		if (intent.hasString(json, "price_currency", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.priceCurrency = (String) intent.getValue();
		}
		if (intent.hasString(json, "transaction_key", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.transactionKey = (String) intent.getValue();
		}
		if (intent.hasString(json, "state", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			// An unknown state string makes the whole fromJSON call throw, after the earlier
			// fields have already been assigned.
			this.state = Payment.State.fromJSONString((String) intent.getValue());
		}
		if (intent.hasDate(json, "updated_at", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			// The booking date is taken from the record's "updated_at" time.
			this.bookingDate = (Date) intent.getValue();
		}
		if (intent.hasJSONObject(json, "attached_data", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.attachedData = JSONUtils.toMap((JSONObject) intent.getValue());
		}
	}

	@Override
	public final JSONObject toJSON() throws JSONException {
		JSONObject json = super.toJSON();
		// Only method, game item and price currency are written. State, transaction key, booking
		// date and attached data are never sent back.
		json.put("method_id", this.paymentMethodIdentifier);
		json.put("game_item_id", this.gameItemIdentifier);
		json.put("price_currency", this.priceCurrency);
		return json;
	}

}
