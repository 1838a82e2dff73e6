package com.pelverix.yezi;

import android.content.DialogInterface;

import com.pelverix.yezi.pro.ProUpgrader;

class ProUpgradeClickListener2 implements DialogInterface.OnClickListener {
	ProUpgradeClickListener2(final AboutDialog.DialogCallback aboutDialog) {
		this.aboutDialog = aboutDialog;
	}

	@Override public void onClick(final DialogInterface dialog, final int which) {
		// Starts the pro upgrade from the about dialog's activity.
		ProUpgrader.upgrade(aboutDialog.getActivity());
	}

	final AboutDialog.DialogCallback aboutDialog;

}
