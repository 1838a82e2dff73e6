// Stand-in for the Google Analytics v3 library (com.google.analytics.tracking.android, not served by any
// registry here): the dispatcher; the tracker keeps no hits, so dispatching only logs. No network.
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAServiceManager {

	private static final GAServiceManager instance = new GAServiceManager();

	private GAServiceManager() {}

	public static GAServiceManager getInstance() {
		return instance;
	}

	void dispatchLocalHits() {
		Log.d(Tracker.TAG, "dispatchLocalHits (kept in memory, nothing to send)");
	}
}
