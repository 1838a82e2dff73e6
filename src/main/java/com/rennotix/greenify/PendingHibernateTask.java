/*
 * Hibernates a list of packages through Hibernator on a background thread and reports each attempt
 * with CleanerService.notifyResult. PendingPackagesReceiver acquires the service wake lock before
 * executing the task. onPostExecute releases it once doInBackground has finished its attempts.
 */
package com.rennotix.greenify;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.rennotix.greenify.analyzer.Hibernator;

import java.util.Collection;
import java.util.List;

class PendingHibernateTask extends AsyncTask<Void, Void, Void> {

	PendingHibernateTask(final PendingPackagesReceiver receiver, final Context context, final List packages) {
		this.receiver = receiver;
		this.context = context;
		this.packages = packages;
	}

	@Override protected void onPostExecute(final Void aVoid) {
		releaseWakeLock(aVoid);
	}

	@Override protected Void doInBackground(final Void... params) {
		return hibernateInBackground(params);
	}

	protected void releaseWakeLock(final Void aVoid) {
		// The isHeld check is needed because the 20-second timed acquire may already have let the
		// lock go.
		if (receiver.service.wakeLock.isHeld()) receiver.service.wakeLock.release();
	}

	protected Void hibernateInBackground(final Void... params) {
		try {
			int iteration = 0;
			Collection<String> failed;
			// The loop makes at most two attempts. After a first failure the iteration count
			// becomes 1 and it retries; after a second failure it becomes 2 and stops. Each
			// failure marks every failed package in the wakeup logger and reports only those
			// packages. A success reports the full list.
			do {
				failed = Hibernator.hibernate(context, packages);
				if (! failed.isEmpty()) {
					Log.w("Cleaner", "Failed to hibernatize: " + failed);
					for (final String package_name : failed) receiver.service.wakeupLogger.markHibernationFailed(package_name);
					receiver.service.notifyResult(context, failed, false, iteration);
				} else receiver.service.notifyResult(context, packages, true, iteration);
			} while (! failed.isEmpty() && ++ iteration < 2);
		} catch (final RuntimeException e) {
			Log.e("Cleaner", "Failed to hibernate.", e);
		}
		return null;
	}

	final PendingPackagesReceiver receiver;
	private final Context context;
	private final List packages;
}
