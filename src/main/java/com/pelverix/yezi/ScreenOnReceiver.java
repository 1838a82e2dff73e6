/*
 * Schedules the next sentry check when a broadcast arrives, but only if the screen is on at that
 * moment.
 */
package com.pelverix.yezi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScreenOnReceiver extends BroadcastReceiver {

	ScreenOnReceiver(final SentryService service) {
		this.service = service;
	}

	@Override public void onReceive(final Context context, final Intent intent) {
		if (service.powerManager.isScreenOn()) service.scheduleCheck();
	}

	final SentryService service;

}
