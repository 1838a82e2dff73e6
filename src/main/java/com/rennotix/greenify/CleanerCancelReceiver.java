/*
 * Broadcast receiver that drops any pending run of the sentry service's checkRunnable from the
 * service handler, so that queued check never runs.
 */
package com.rennotix.greenify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CleanerCancelReceiver extends BroadcastReceiver {

	@Override public void onReceive(final Context context, final Intent intent) {
		service.handler.removeCallbacks(service.checkRunnable);
	}

	CleanerCancelReceiver(final SentryService service) {
		this.service = service;
	}

	final SentryService service;
}
