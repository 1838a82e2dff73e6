package com.rennotix.greenify;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

class SyncIdleObserver implements SyncStatusObserver {

	SyncIdleObserver(final CleanerService service) {
		this.service = service;
	}

	@Override public void onStatusChanged(final int which) {
		// Once no sync is running, reschedule the cleaning after a short delay
		if (ContentResolver.getCurrentSyncs().isEmpty()) {
			// Removing before posting leaves only one pending run, 3 seconds after the most recent
			// idle report.
			service.handler.removeCallbacks(service.cleanRunnable);
			service.handler.postDelayed(service.cleanRunnable, 3000);
		}
	}

	final CleanerService service;
}
