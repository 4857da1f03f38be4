/*
 * Stand-in for the Fortumo Android SDK's Fortumo class (com.fortumo.android), which is not on these
 * machines: a billing stand-in with only the member the library calls. The device's operator bills
 * through Fortumo only when a test's own call says so.
 */
package com.fortumo.android;

import android.content.Context;

public class Fortumo {

	private static boolean	operatorSupported;

	/** Whether the next checks find the device's operator among those Fortumo bills through. */
	public static void setOperatorSupported(final boolean supported) {
		operatorSupported = supported;
	}

	/** Whether Fortumo can bill through the device's mobile operator. */
	public static boolean isSupportedOperator(final Context context) {
		return operatorSupported;
	}
}
