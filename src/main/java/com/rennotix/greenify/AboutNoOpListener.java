/*
 * Dialog button handler whose click does nothing; it only keeps the settings fragment it was
 * constructed with.
 */
package com.rennotix.greenify;

import android.content.DialogInterface;

class AboutNoOpListener implements DialogInterface.OnClickListener {

	@Override public void onClick(final DialogInterface dialog, final int which) {
		// Do nothing.
	}

	AboutNoOpListener(final AboutDialog.SettingsFragment dialog) {
		this.dialog = dialog;
	}

	final AboutDialog.SettingsFragment dialog;
}
