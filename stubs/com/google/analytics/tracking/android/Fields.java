// Stand-in for the Google Analytics v3 library (com.google.analytics.tracking.android, not served by any
// registry here): builds custom dimension and metric keys.
package com.google.analytics.tracking.android;

public class Fields {

	private Fields() {}

	/** Custom dimension key, e.g. "&cd1". */
	public static String customDimension(final int index) {
		return "&cd" + index;
	}

	/** Custom metric key, e.g. "&cm1". */
	public static String customMetric(final int index) {
		return "&cm" + index;
	}
}
