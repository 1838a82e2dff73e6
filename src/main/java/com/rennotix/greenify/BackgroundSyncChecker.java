/*
 * When run while the screen is off, logs that a background sync has finished and asks
 * CleanerService to schedule hibernation; with the screen on it does nothing.
 */
package com.rennotix.greenify;

import android.util.Log;

class BackgroundSyncChecker implements Runnable {

	BackgroundSyncChecker(final CleanerService service) {
		this.service = service;
	}

	@SuppressWarnings("deprecation") @Override public void run() {
		if (! service.powerManager.isScreenOn()) {
			Log.i("Cleaner", "Completion of background sync detected");
			service.scheduleHibernation();
		}
	}

	final CleanerService service;
}
