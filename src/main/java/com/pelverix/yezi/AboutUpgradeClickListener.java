/*
 * Dialog button listener that opens the pro package's store page through ProUpgrader, whichever
 * button was pressed.
 */
package com.pelverix.yezi;

import android.content.DialogInterface;

import com.pelverix.yezi.pro.ProUpgrader;

class AboutUpgradeClickListener implements DialogInterface.OnClickListener {
	AboutUpgradeClickListener(final AboutDialog.DialogCallback aboutDialog) {
		this.aboutDialog = aboutDialog;
	}

	@Override public void onClick(final DialogInterface dialog, final int which) {
		// Starts the pro upgrade from the about dialog's activity.
		ProUpgrader.upgrade(aboutDialog.getActivity());
	}

	/**
	 * The activity is fetched from this callback on each click, not at construction.
	 */
	final AboutDialog.DialogCallback aboutDialog;

}
