package com.rennotix.greenify;

import android.content.DialogInterface;

import com.rennotix.greenify.pro.ProLauncher;

/**
 * Dialog button handler that opens, through ProLauncher, the market page for this app's own
 * package name, using the settings fragment's hosting activity.
 */
class ProUpgradeListener implements DialogInterface.OnClickListener {

	@Override public void onClick(final DialogInterface dialog, final int which) {
		ProLauncher.openMarketPage(this.dialog.getActivity(), this.dialog.getActivity().getPackageName());
	}

	ProUpgradeListener(final AboutDialog.SettingsFragment dialog) {
		this.dialog = dialog;
	}

	final AboutDialog.SettingsFragment dialog;
}
