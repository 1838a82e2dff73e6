/*
 * Broadcast receiver that schedules the sentry service's next check, but only when the power
 * manager reports the screen as on.
 */
package com.rennotix.greenify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScreenOnReceiver extends BroadcastReceiver {

	@Override public void onReceive(final Context context, final Intent intent) {
		if (service.powerManager.isScreenOn())
			service.scheduleCheck();
	}

	ScreenOnReceiver(final SentryService service) {
		this.service = service;
	}

	final SentryService service;
}
