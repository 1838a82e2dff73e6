/*
 * When run, asks the service to schedule hibernation, but only while the screen is off; with the
 * screen on it does nothing.
 */
package com.pelverix.yezi;

import android.util.Log;

class SyncCompletionRunnable implements Runnable {
    final CleanerService service;

    SyncCompletionRunnable(CleanerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (!service.powerManager.isScreenOn()) {
            Log.i("Cleaner", "Completion of background sync detected");
            service.scheduleHibernation();
        }
    }
}
