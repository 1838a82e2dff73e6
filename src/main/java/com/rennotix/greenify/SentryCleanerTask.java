package com.rennotix.greenify;

import android.util.Log;

import com.rennotix.greenify.analyzer.Hibernator;

import java.util.HashSet;
import java.util.Set;

/**
 * Runnable for one sentry check. It copies the app manager's package names and passes the set to
 * Hibernator.findForegroundReasons. If any names remain, it updates the notification, and it
 * requests another check while the screen is on.
 */
class SentryCleanerTask implements Runnable {

	@Override public void run() {
		// Without an app manager, nothing is checked and no further check is scheduled.
		if (service.appManager == null)
			return;

		final long start_time = System.nanoTime();
		// Copied into a new set, so whatever the call below does to it leaves the manager's own
		// list untouched.
		final Set<String> greenApps = new HashSet<>(service.appManager.getPackageNames());
		Hibernator.findForegroundReasons(service, greenApps);
		Log.v(TAG, "Cleaner check spent " + (System.nanoTime() - start_time) / 1000000L + " ms");

		if (! greenApps.isEmpty())
			service.updateNotification(greenApps);

		if (service.powerManager.isScreenOn())
			service.scheduleCheck();
	}

	SentryCleanerTask(final SentryService service) {
		this.service = service;
	}

	final SentryService service;

	private static final String TAG = "Sentry";
}
