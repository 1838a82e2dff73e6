// Stand-in for the Google Analytics v3 library (com.google.analytics.tracking.android, not served by any
// registry here): the per-application tracker; activity start and stop are only logged. No network.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.WeakHashMap;

public class EasyTracker extends Tracker {

	private static final Map<Context, EasyTracker> instances = new WeakHashMap<Context, EasyTracker>();

	private EasyTracker(final GoogleAnalytics analytics) {
		super(analytics);
	}

	/** One tracker per application. */
	public static EasyTracker getInstance(final Context context) {
		final Context key = GoogleAnalytics.appContext(context);
		synchronized (instances) {
			EasyTracker tracker = instances.get(key);
			if (tracker == null) {
				tracker = new EasyTracker(GoogleAnalytics.getInstance(key));
				instances.put(key, tracker);
			}
			return tracker;
		}
	}

	public void activityStart(final Activity activity) {
		Log.d(TAG, "activityStart: " + activity.getClass().getName());
	}

	public void activityStop(final Activity activity) {
		Log.d(TAG, "activityStop: " + activity.getClass().getName());
	}
}
