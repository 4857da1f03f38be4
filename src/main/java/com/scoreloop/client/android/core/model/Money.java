package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__3_0_0;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An amount in a currency: a real one (an ISO code such as "EUR") or the game's own currency
 * (the code of the game's "currency.code" property). The amount is counted in hundredths of the
 * currency unit, as the server sends it: {"currency": "EUR", "amount": 199} is 1.99 EUR.
 */
public class Money implements Comparable<Money> {

	/**
	 * The divisor that turns hundredths into whole units, as the server counts amounts in
	 * hundredths.
	 */
	private static final BigDecimal	HUNDRED	= BigDecimal.valueOf(100);

	/**
	 * Shared by every Money in the process. Both stay null until their setters are called.
	 */
	private static String			defaultCurrencyCode;
	private static String			defaultCurrencyNamePlural;

	/**
	 * The code of the game's own currency, null when the game has none.
	 */
	@PublishedFor__3_0_0
	public static String getApplicationCurrencyCode() {
		return defaultCurrencyCode;
	}

	/**
	 * The plural name of the game's currency (e.g. "Coins"), or its code when no name is set.
	 */
	@PublishedFor__3_0_0
	public static String getApplicationCurrencySymbol() {
		// Null when neither a name nor a code has been set.
		return defaultCurrencyNamePlural != null ? defaultCurrencyNamePlural : defaultCurrencyCode;
	}

	public static void setDefaultCurrencyCode(final String currencyCode) {
		defaultCurrencyCode = currencyCode;
	}

	public static void setDefaultCurrencyNamePlural(final String namePlural) {
		defaultCurrencyNamePlural = namePlural;
	}

	private final BigDecimal	amount;
	private final String		currency;

	/**
	 * Both "currency" and "amount" (a number or a numeric string) are required.
	 */
	public Money(final JSONObject json) throws JSONException {
		this.currency = json.getString("currency");
		try {
			// The amount is read as a string so that both 199 and "199" parse. BigDecimal keeps
			// the digits exactly, with no rounding through double.
			this.amount = new BigDecimal(json.getString("amount"));
		} catch (final NumberFormatException e) {
			// Rethrown as JSONException so that callers handle every bad input through the one
			// exception the constructor declares.
			throw new JSONException("Invalid format of money amount");
		}
	}

	/**
	 * @param amount in hundredths of the currency unit
	 */
	public Money(final String currency, final BigDecimal amount) {
		this.currency = currency;
		this.amount = amount;
	}

	/**
	 * Compares the amounts; both must be in the same currency.
	 * 
	 * @throws IllegalArgumentException
	 *             when the currencies differ
	 */
	@Override
	public int compareTo(final Money other) {
		// This check is null-safe: two null currencies count as the same currency.
		if (this.currency == null ? other.currency != null : !this.currency.equals(other.currency)) {
			throw new IllegalArgumentException("cannot compare " + this.currency + " with " + other.currency);
		}
		return this.amount.compareTo(other.amount);
	}

	/**
	 * The amount in whole units of the currency, e.g. 1.99 for an amount of 199.
	 */
	@PublishedFor__3_0_0
	public BigDecimal getAmountInUnits() {
		// Dividing by 100 always terminates, so this divide without a MathContext never throws.
		// For example, 199 gives 1.99 and 5 gives 0.05.
		return this.amount.divide(HUNDRED);
	}

	@PublishedFor__3_0_0
	public String getCurrency() {
		return this.currency;
	}
}
