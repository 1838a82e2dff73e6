/*
 * Forwards a list dialog's choice to the settings fragment: item 0 opens the pro version, item 1
 * triggers the fragment's requirement notice, and any other index is ignored.
 */
package com.rennotix.greenify;

import android.content.DialogInterface;

class AboutChoiceListener implements DialogInterface.OnClickListener {

	@Override public void onClick(final DialogInterface dialogInterface, final int which) {
		switch (which) {

		case 0:
			dialog.openProVersion();
			break;

		case 1:
			dialog.showAmazonRequirement();
			break;
		}
	}

	AboutChoiceListener(final AboutDialog.SettingsFragment dialog) {
		this.dialog = dialog;
	}

	final AboutDialog.SettingsFragment dialog;
}
