// Stand-in for the Google Analytics v3 library (com.google.analytics.tracking.android, not served by any
// registry here): a tracker that keeps the hits it is sent in memory and logs them. No network.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	static final String TAG = "GAStandIn";

	private final GoogleAnalytics analytics;
	private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

	Tracker(final GoogleAnalytics analytics) {
		this.analytics = analytics;
	}

	/** Keeps a copy of the hit, unless the app has opted out, in which case the hit is dropped. */
	public void send(final Map<String, String> hit) {
		if (hit == null) return;
		if (analytics.getAppOptOut()) {
			Log.d(TAG, "opted out, dropped: " + hit);
			return;
		}
		synchronized (sentHits) {
			sentHits.add(Collections.unmodifiableMap(new LinkedHashMap<String, String>(hit)));
		}
		Log.i(TAG, "send: " + hit);
	}

	/** The hits kept so far, oldest first (a copy). */
	public List<Map<String, String>> getSentHits() {
		synchronized (sentHits) {
			return new ArrayList<Map<String, String>>(sentHits);
		}
	}
}
