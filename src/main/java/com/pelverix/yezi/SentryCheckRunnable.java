/*
 * Runs one sentry check: it copies the policy's package names into a set, passes the set to
 * getPostponementReasons and logs the time taken. If the set is non-empty, it updates the
 * notification.
 */
package com.pelverix.yezi;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

class SentryCheckRunnable implements Runnable {

	SentryCheckRunnable(final SentryService service) {
		this.service = service;
	}

	@Override public void run() {
		// Without a policy there is no check, and no further scheduling happens from here;
		// scheduleCheck is called again only while the screen is on.
		if (service.policy == null) return;
		final long time = System.nanoTime();
		final Set<String> postponed = new HashSet<>(service.policy.getPackageNames());
		com.pelverix.yezi.core.Hibernation.getPostponementReasons(service, postponed);
		Log.v("Sentry", "Cleaner check spent " + (System.nanoTime() - time) / 1000000L + " ms");
		if (! postponed.isEmpty()) service.updateNotification(postponed);
		if (service.powerManager.isScreenOn()) service.scheduleCheck();
	}

	final SentryService service;

}
