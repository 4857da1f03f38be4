package com.scoreloop.client.android.core.paymentprovider.googlemarket;

/**
 * The names and codes of the market's in-app billing protocol (version 1): the bind action, the
 * keys of the request and response bundles, the broadcasts the market sends and their extras.
 */
public class Consts {

	/** The market's answer to a request. */
	public static enum ResponseCode {
		/**
		 * The order is the protocol: each ordinal is the market's number for that code. RESULT_OK
		 * is 0 and RESULT_ERROR is 6. Reordering these constants changes their meaning.
		 */
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/** The code the market sends as a number; an unknown number is RESULT_ERROR. */
		public static ResponseCode valueOf(int index) {
			final ResponseCode[] values = values();
			// Numbers out of range, such as -1 or 7, give RESULT_ERROR.
			return index >= 0 && index < values.length ? values[index] : RESULT_ERROR;
		}
	}

	/** The state of an order as the market reports it. */
	public static enum PurchaseState {
		/**
		 * As with ResponseCode, the ordinal is the market's number: PURCHASED 0, CANCELED 1,
		 * REFUNDED 2.
		 */
		PURCHASED, CANCELED, REFUNDED;

		/** The state the market sends as a number; an unknown number is CANCELED. */
		public static PurchaseState valueOf(int index) {
			final PurchaseState[] values = values();
			// An unknown state is never taken as a purchase.
			return index >= 0 && index < values.length ? values[index] : CANCELED;
		}
	}

	/**
	 * The bind intent is limited to this package, so only the market's service can answer it.
	 */
	static final String	MARKET_PACKAGE					= "com.android.vending";
	static final String	MARKET_BILLING_SERVICE_ACTION	= "com.android.vending.billing.MarketBillingService.BIND";

	// the request bundle
	static final String	BILLING_REQUEST					= "BILLING_REQUEST";
	static final String	API_VERSION						= "API_VERSION";
	static final String	PACKAGE_NAME					= "PACKAGE_NAME";
	static final String	ITEM_ID							= "ITEM_ID";
	static final String	DEVELOPER_PAYLOAD				= "DEVELOPER_PAYLOAD";
	static final String	NONCE							= "NONCE";
	static final String	NOTIFY_IDS						= "NOTIFY_IDS";

	// the kinds of request
	static final String	CHECK_BILLING_SUPPORTED			= "CHECK_BILLING_SUPPORTED";
	static final String	REQUEST_PURCHASE				= "REQUEST_PURCHASE";
	static final String	GET_PURCHASE_INFORMATION		= "GET_PURCHASE_INFORMATION";
	static final String	CONFIRM_NOTIFICATIONS			= "CONFIRM_NOTIFICATIONS";

	// the response bundle
	static final String	RESPONSE_CODE					= "RESPONSE_CODE";
	static final String	PURCHASE_INTENT					= "PURCHASE_INTENT";
	static final String	REQUEST_ID						= "REQUEST_ID";

	// the market's broadcasts and their extras
	static final String	ACTION_NOTIFY					= "com.android.vending.billing.IN_APP_NOTIFY";
	static final String	ACTION_RESPONSE_CODE			= "com.android.vending.billing.RESPONSE_CODE";
	static final String	ACTION_PURCHASE_STATE_CHANGED	= "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	/**
	 * The broadcast extras are lower case, unlike the keys of the request and response bundles.
	 */
	static final String	NOTIFICATION_ID					= "notification_id";
	static final String	INAPP_REQUEST_ID				= "request_id";
	static final String	INAPP_RESPONSE_CODE				= "response_code";
	static final String	INAPP_SIGNED_DATA				= "inapp_signed_data";
	static final String	INAPP_SIGNATURE					= "inapp_signature";

	/** What BillingReceiver asks the BillingService it starts for a notification. */
	static final String	ACTION_GET_PURCHASE_INFORMATION	= "com.scoreloop.client.android.core.paymentprovider.googlemarket.GET_PURCHASE_INFORMATION";
}
