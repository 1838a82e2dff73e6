/*
 * While the screen is off, takes the package names in the pending-pkgs extra and hibernates them
 * in a PendingHibernateTask under the service's wake lock.
 */
package com.rennotix.greenify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

class PendingPackagesReceiver extends BroadcastReceiver {

	PendingPackagesReceiver(final CleanerService service) {
		this.service = service;
	}

	@Override public void onReceive(final Context context, final Intent intent) {
		if (service.powerManager.isScreenOn()) return;

		final ArrayList<String> packages = intent.getStringArrayListExtra("pending-pkgs");
		if (packages == null) return;

		// The timeout bounds how long the lock is held if the task never releases it; the task
		// otherwise releases it when done.
		service.wakeLock.acquire(20_000);
		new PendingHibernateTask(this, context, packages).execute();
	}

	final CleanerService service;
}
