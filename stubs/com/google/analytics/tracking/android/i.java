// Stand-in for the Google Analytics v3 library (com.google.analytics.tracking.android, not served by any
// registry here): its (obfuscated) helper that builds custom dimension and metric keys.
package com.google.analytics.tracking.android;

public class i {

	private i() {}

	/** Custom dimension key, e.g. "&cd1". */
	public static String a(final int index) {
		return "&cd" + index;
	}

	/** Custom metric key, e.g. "&cm1". */
	public static String b(final int index) {
		return "&cm" + index;
	}
}
