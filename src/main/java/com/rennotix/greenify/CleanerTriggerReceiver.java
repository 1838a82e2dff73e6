/*
 * For any broadcast it receives, asks its CleanerService to schedule hibernation; the intent's
 * action and extras are not read.
 */
package com.rennotix.greenify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CleanerTriggerReceiver extends BroadcastReceiver {

	CleanerTriggerReceiver(final CleanerService service) {
		this.service = service;
	}

	@Override public void onReceive(final Context context, final Intent intent) {
		service.scheduleHibernation();
	}

	final CleanerService service;
}
