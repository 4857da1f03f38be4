/*
 * Issues random nonces and keeps them in a static set. A JSON string verifies only if its "nonce"
 * field matches one that is still held, and that nonce is then removed, so each nonce verifies at
 * most once.
 */
package com.scoreloop.client.android.core.paymentprovider.googlemarket;

import java.security.SecureRandom;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingNonceManager {
	private static final SecureRandom random = new SecureRandom();
	private static HashSet<Long> issuedNonces = new HashSet<Long>();

	public static long generateNonce() {
		long nonce = random.nextLong();
		issuedNonces.add(nonce);
		return nonce;
	}

	public static boolean verifyNonce(String jsonString) {
		// A missing field or unparsable JSON gives 0, which verifies only if 0 was itself issued.
		long nonce = parseNonce(jsonString);
		boolean retv = issuedNonces.contains(nonce);
		if (retv) {
			removeNonce(nonce);
		}
		return retv;
	}

	private static long parseNonce(String jsonString) {
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			return jsonObject.optLong("nonce");
		} catch (JSONException e) {
			return 0;
		}
	}

	public static void removeNonce(long nonce) {
		issuedNonces.remove(nonce);
	}
}
