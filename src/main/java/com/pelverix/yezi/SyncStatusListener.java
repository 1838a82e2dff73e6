/*
 * Sync status observer that, whenever no sync is running, moves the service's cleanRunnable to 3
 * seconds later. Removing the pending post first means a burst of changes gives a single run.
 */
package com.pelverix.yezi;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

class SyncStatusListener implements SyncStatusObserver {
    final CleanerService service;

    SyncStatusListener(CleanerService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(int which) {
        if (ContentResolver.getCurrentSyncs().isEmpty()) {
            service.handler.removeCallbacks(service.cleanRunnable);
            service.handler.postDelayed(service.cleanRunnable, 3000);
        }
    }
}
