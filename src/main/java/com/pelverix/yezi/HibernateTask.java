/*
 * Background task that hibernates a list of packages while the service holds a wake lock.
 * doInBackground calls Hibernation.hibernatePackages, records every failed package, and reports
 * each attempt through notifyHibernated. onPostExecute then releases the wake lock if it is still
 * held.
 */
package com.pelverix.yezi;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Collection;
import java.util.List;

class HibernateTask extends AsyncTask<Void, Void, Void> {
    final PendingPackagesReceiver receiver;
    private final Context context;
    private final List pendingPackages;

    HibernateTask(PendingPackagesReceiver receiver, Context context, List pendingPackages) {
        this.receiver = receiver;
        this.context = context;
        this.pendingPackages = pendingPackages;
    }

    protected Void hibernateApps(Void... params) {
        try {
            Collection failed_pkgs;
            int try_count = 0;
            // Trace: try_count starts at 0, and after a failure it becomes 1, so the whole pending
            // list is tried again. A second failure makes it 2 and the loop ends, so at most two
            // attempts run.
            do {
                failed_pkgs = com.pelverix.yezi.core.Hibernation.hibernatePackages(context, pendingPackages);
                if (!failed_pkgs.isEmpty()) {
                    Log.w("Cleaner", "Failed to hibernatize: " + failed_pkgs);
                    for (final String pkg : (Collection<String>) failed_pkgs)
                        receiver.service.wakeupLogger.recordHibernationFailed(pkg);
                    receiver.service.notifyHibernated(context, failed_pkgs, false, try_count);
                } else
                    receiver.service.notifyHibernated(context, pendingPackages, true, try_count);
            } while (!failed_pkgs.isEmpty() && ++try_count < 2);
        } catch (RuntimeException e) {
            // A RuntimeException ends the attempts, but the task still reaches onPostExecute, so
            // the wake lock is still released.
            Log.e("Cleaner", "Failed to hibernate.", e);
        }
        return null;
    }

    protected void releaseWakeLock(Void result) {
        // The lock is acquired with a timeout and may already have expired, so it is released only
        // if it is still held.
        if (receiver.service.wakeLock.isHeld())
            receiver.service.wakeLock.release();
    }

    @Override
    protected Void doInBackground(Void... params) {
        return hibernateApps(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        releaseWakeLock(result);
    }
}
