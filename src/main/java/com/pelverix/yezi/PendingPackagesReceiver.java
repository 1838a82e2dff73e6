/*
 * Starts a HibernateTask for the packages in the "pending-pkgs" string-list extra, but only while
 * the screen is off and only when that extra is present.
 */
package com.pelverix.yezi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

class PendingPackagesReceiver extends BroadcastReceiver {
    final CleanerService service;

    PendingPackagesReceiver(CleanerService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (service.powerManager.isScreenOn())
            return;

        final ArrayList<String> pending_packages = intent.getStringArrayListExtra("pending-pkgs");
        if (pending_packages != null) {
            // The wake lock times out after 20 seconds at most, and HibernateTask releases it
            // earlier if it is still held when the task finishes.
            service.wakeLock.acquire(20000);
            new HibernateTask(this, context, pending_packages).execute(new Void[0]);
        }
    }
}
