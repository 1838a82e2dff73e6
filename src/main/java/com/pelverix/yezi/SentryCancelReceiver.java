/*
 * On any broadcast, removes pending runs of the service's check runnable from its handler, so none
 * of them run.
 */
package com.pelverix.yezi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SentryCancelReceiver extends BroadcastReceiver {

	SentryCancelReceiver(final SentryService service) {
		this.service = service;
	}

	@Override public void onReceive(final Context context, final Intent intent) {
		service.handler.removeCallbacks(service.checkRunnable);
	}

	final SentryService service;

}
