/*
 * Stand-in for the PayPal Mobile Payments Library's PayPalPayment (com.paypal.android.MEP): what
 * one checkout pays, with only the setters the library calls.
 */
package com.paypal.android.MEP;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Setters store each value as given in package-private fields, which PayPalActivity reads directly
 * to build its answer.
 */
public class PayPalPayment implements Serializable {

	private static final long	serialVersionUID	= 1L;

	BigDecimal					subtotal;
	String						currencyType;
	int							paymentType;
	int							paymentSubtype;
	String						recipient;
	String						merchantName;
	String						customID;

	public void setSubtotal(final BigDecimal subtotal) {
		this.subtotal = subtotal;
	}

	public void setCurrencyType(final String currencyType) {
		this.currencyType = currencyType;
	}

	public void setPaymentType(final int paymentType) {
		this.paymentType = paymentType;
	}

	public void setPaymentSubtype(final int paymentSubtype) {
		this.paymentSubtype = paymentSubtype;
	}

	public void setRecipient(final String recipient) {
		this.recipient = recipient;
	}

	public void setMerchantName(final String merchantName) {
		this.merchantName = merchantName;
	}

	public void setCustomID(final String customID) {
		this.customID = customID;
	}
}
