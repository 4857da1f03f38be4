/*
 * Describes a failed server request with its HTTP status, a server error code, a message, a
 * bitmask of detail flags and an optional user-info map. fromResponse builds one from any response
 * whose status is neither 200 nor 201. It reads these values from the "error" object in the JSON
 * body and returns null for those two statuses. Detail flags are ORed in and tested with AND, so
 * several problems can be reported at once. For a disconnected social provider, the flags are
 * turned into a list of provider identifiers stored in userInfo.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.PublishedFor__2_1_0;
import com.scoreloop.client.android.core.PublishedFor__3_0_0;
import com.scoreloop.client.android.core.model.SocialProvider;
import com.scoreloop.client.android.core.server.Response;
import com.scoreloop.client.android.core.util.SetterIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestControllerException extends Exception {

	@PublishedFor__2_1_0
	public static final String INFO_KEY_DISCONNECTED_PROVIDER_IDENTIFIERS = "disconnectedProviderIdentifiers";

	@PublishedFor__2_1_0
	public static final int CODE_BUDDY_ADD_REQUEST_ALREADY_ADDED = 40;

	@PublishedFor__2_1_0
	public static final int CODE_BUDDY_REMOVE_REQUEST_ALREADY_REMOVED = 41;

	@PublishedFor__2_1_0
	public static final int CODE_SOCIAL_PROVIDER_DISCONNECTED = 110;

	@PublishedFor__2_1_0
	public static final int CODE_UNDEFINED = 0;

	@PublishedFor__3_0_0
	public static final int CHALLENGE_CANNOT_ACCEPT_CHALLENGE = 1;

	@PublishedFor__3_0_0
	public static final int CHALLENGE_CANNOT_REJECT_CHALLENGE = 2;

	@PublishedFor__3_0_0
	public static final int CHALLENGE_ALREADY_ASSIGNED_TO_SOMEONE = 22;

	@PublishedFor__3_0_0
	public static final int CHALLENGE_INSUFFICIENT_BALANCE = 24;

	@PublishedFor__3_0_0
	public static final int CHALLENGE_ALREADY_ASSIGNED_TO_YOU = 27;

	/**
	 * The detail constants are distinct powers of two so they combine in one mask, e.g. username
	 * taken plus email taken gives 0x4 | 0x10 = 0x14.
	 */
	@PublishedFor__2_1_0
	public static final int DETAIL_USER_UPDATE_REQUEST_INVALID_USERNAME = 0x1;

	@PublishedFor__2_1_0
	public static final int DETAIL_USER_UPDATE_REQUEST_USERNAME_TOO_SHORT = 0x2;

	@PublishedFor__2_1_0
	public static final int DETAIL_USER_UPDATE_REQUEST_USERNAME_TAKEN = 0x4;

	@PublishedFor__2_1_0
	public static final int DETAIL_USER_UPDATE_REQUEST_INVALID_EMAIL = 0x8;

	@PublishedFor__2_1_0
	public static final int DETAIL_USER_UPDATE_REQUEST_EMAIL_TAKEN = 0x10;

	@PublishedFor__2_1_0
	public static final int DETAIL_USER_UPDATE_REQUEST_IMAGE_TOO_LARGE = 0x20;

	@PublishedFor__2_1_0
	public static final int DETAIL_USER_UPDATE_REQUEST_UNSUPPORTED_MIME_TYPE = 0x40;

	/**
	 * 
	 * This helper method generates a request controller exception and initializes it with appropriate values based on the server response. Returns null if the
	 * status code does not indicate a failure.
	 */
	public static RequestControllerException fromResponse(Response response) {
		int statusCode = response.getStatusCode();
		RequestControllerException exception = null;
		// Only 200 and 201 count as success, so any other status, including other 2xx codes,
		// produces an exception.
		if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED) {
			// "RequestError" stays the message only until the "error" object is read and its
			// "message" value replaces it.
			exception = new RequestControllerException("RequestError", statusCode);
			SetterIntent intent = new SetterIntent();
			// A JSONException anywhere in this block is swallowed, so the exception is still
			// returned with whatever was set before the failure, e.g. status 500, message
			// "RequestError" and code 0.
			try {
				JSONObject object = intent.getJSONObject((JSONObject) response.getBody(), "error", SetterIntent.KeyMode.THROWS_WHEN_NO_KEY, SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE);
				exception.setErrorMessage(intent.getString(object, "message", SetterIntent.KeyMode.USE_NULL_WHEN_NO_KEY, SetterIntent.ValueMode.ALLOWS_NULL_VALUE));
				Integer errorCode = intent.getInteger(object, "code", SetterIntent.KeyMode.USE_NULL_WHEN_NO_KEY, SetterIntent.ValueMode.ALLOWS_NULL_VALUE);
				// An "error" object without "code" leaves the error code 0, as a body without "error" does.
				exception.errorCode = errorCode != null ? errorCode : CODE_UNDEFINED;
				// The server's "details" bitmask is merged into detailFlags, which the
				// disconnected-provider case below reads.
				exception.addDetail(intent.getInteger(object, "details", SetterIntent.KeyMode.COERCE_NULL_WHEN_NO_KEY, SetterIntent.ValueMode.ALLOWS_AND_COERCES_NULL_VALUE));
				if (errorCode != null) {
					switch (errorCode) {
					case CODE_SOCIAL_PROVIDER_DISCONNECTED:
						List<String> identifiers = new ArrayList<String>();
						// Each supported provider whose detail flag is set in the response
						// contributes its identifier, so two flagged providers yield a two-element
						// list.
						for (SocialProvider provider : SocialProvider.getSupportedProviders()) {
							if (exception.hasDetail(provider.getDetailFlag())) {
								identifiers.add(provider.getIdentifier());
							}
						}
						Map<String, Object> userInfoMap = new HashMap<String, Object>();
						userInfoMap.put(INFO_KEY_DISCONNECTED_PROVIDER_IDENTIFIERS, identifiers);
						exception.setUserInfo(userInfoMap);
						break;
					}
				}
			} catch (JSONException exc) {
				// ignore
			}
		}
		return exception;
	}

	private static final long serialVersionUID = 1L;

	private String errorMessage;
	private int errorCode;
	private Map<String, Object> userInfo;
	/**
	 * Bitmask built only through addDetail; bits are added but never cleared.
	 */
	private int detailFlags = 0;

	/**
	 * HTTP status of the failed response, fixed at construction.
	 */
	private final int statusCode;

	/**
	 * 
	 * @param statusCode
	 *            the status code of the response that caused this exception to be created
	 */
	public RequestControllerException(int statusCode) {
		// Built this way, the message stays null, the code stays 0 and userInfo stays null until
		// the setters are called.
		super("Request failed");
		this.statusCode = statusCode;
	}

	private RequestControllerException(String errorMessage, int statusCode) {
		this(statusCode);
		this.errorMessage = errorMessage;
	}

	public final void addDetail(int detail) {
		// ORing keeps earlier flags, so repeated or overlapping details simply merge.
		detailFlags |= detail;
	}

	@PublishedFor__2_1_0
	public int getErrorCode() {
		return errorCode;
	}

	@PublishedFor__2_1_0
	public String getErrorMessage() {
		return errorMessage;
	}

	@PublishedFor__3_0_0
	public int getStatusCode() {
		return statusCode;
	}

	@PublishedFor__2_1_0
	public Map<String, Object> getUserInfo() {
		// Null unless setUserInfo was called, as fromResponse does only for the
		// disconnected-provider code.
		return userInfo;
	}

	@PublishedFor__2_1_0
	public boolean hasDetail(int detail) {
		// True if any bit of the argument is set, e.g. hasDetail(0x6) is true when only 0x2 was
		// added.
		return (detailFlags & detail) != 0;
	}

	public final void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public final void setUserInfo(Map<String, Object> userInfo) {
		this.userInfo = userInfo;
	}
}
