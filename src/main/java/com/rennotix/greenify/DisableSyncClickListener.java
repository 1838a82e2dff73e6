/*
 * Dialog click handler that switches off automatic sync for the periodic sync held in a
 * Hibernator.SyncServiceInfo, without regard to which button was pressed.
 */
package com.rennotix.greenify;

import android.content.DialogInterface;

import com.rennotix.greenify.analyzer.Hibernator;
import com.rennotix.greenify.analyzer.SyncAdapterDetector;

class DisableSyncClickListener implements DialogInterface.OnClickListener {

	DisableSyncClickListener(final GreenifyActivity activity, final Hibernator.SyncServiceInfo info) { this.activity = activity; this.info = info; }

	@Override
	public void onClick(final DialogInterface dialog, int which) {
		// The dialog and the button index are not consulted, so any click routed to this listener
		// disables the sync.
		SyncAdapterDetector.disableAutoSync(info.periodicSync);
	}

	private final Hibernator.SyncServiceInfo info;
	final GreenifyActivity activity;
}
