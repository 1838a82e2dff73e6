/*
 * Dialog button listener that disables automatic sync for the sync service entry's periodic sync,
 * whichever button is pressed.
 */
package com.pelverix.yezi;

import android.content.DialogInterface;

import com.pelverix.yezi.core.Hibernation;
import com.pelverix.yezi.core.SyncAdapterDetector;

class DisableSyncClickListener implements DialogInterface.OnClickListener {

    final GreenifyActivity activity;

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        SyncAdapterDetector.disableAutoSync(this.entry.periodicSync);
    }

    private final Hibernation.SyncServiceInfo entry;

    /**
     * entry is dereferenced on each click, so a null entry would throw there.
     */
    DisableSyncClickListener(GreenifyActivity activity, Hibernation.SyncServiceInfo entry) {
        this.activity = activity;
        this.entry = entry;
    }
}
