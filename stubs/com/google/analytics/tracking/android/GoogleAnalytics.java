// Stand-in for the Google Analytics v3 library (com.google.analytics.tracking.android, not served by any
// registry here): holds the app-wide opt-out flag, one instance per application. No network.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.WeakHashMap;

public class GoogleAnalytics {

	private static final Map<Context, GoogleAnalytics> instances = new WeakHashMap<Context, GoogleAnalytics>();

	private volatile boolean appOptOut;

	private GoogleAnalytics() {}

	/** One instance per application, so that every caller shares the opt-out state. */
	public static GoogleAnalytics getInstance(final Context context) {
		final Context key = appContext(context);
		synchronized (instances) {
			GoogleAnalytics analytics = instances.get(key);
			if (analytics == null) {
				analytics = new GoogleAnalytics();
				instances.put(key, analytics);
			}
			return analytics;
		}
	}

	public void setAppOptOut(final boolean optOut) {
		appOptOut = optOut;
		Log.i(Tracker.TAG, "app opt-out: " + optOut);
	}

	public boolean getAppOptOut() {
		return appOptOut;
	}

	static Context appContext(final Context context) {
		final Context app = context.getApplicationContext();
		return app != null ? app : context;
	}
}
