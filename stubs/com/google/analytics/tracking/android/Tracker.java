// Stand-in for the Google Analytics v3 library (com.google.analytics.tracking.android, not served by any
// registry here): a tracker that logs the hits it is sent. No network.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {

	static final String TAG = "GAStandIn";

	private final GoogleAnalytics analytics;

	Tracker(final GoogleAnalytics analytics) {
		this.analytics = analytics;
	}

	/** Logs the hit, unless the app has opted out, in which case the hit is dropped. */
	public void send(final Map<String, String> hit) {
		if (hit == null) return;
		if (analytics.getAppOptOut()) {
			Log.d(TAG, "opted out, dropped: " + hit);
			return;
		}
		Log.i(TAG, "send: " + hit);
	}
}
