/*
 * Broadcast receiver that asks its CleanerService to schedule hibernation on every intent it
 * receives, whatever its action or extras.
 */
package com.pelverix.yezi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CleanerTriggerReceiver extends BroadcastReceiver {
    final CleanerService service;

    CleanerTriggerReceiver(CleanerService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        service.scheduleHibernation();
    }
}
