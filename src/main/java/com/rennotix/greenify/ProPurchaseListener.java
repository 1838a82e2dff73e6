/*
 * Dialog button handler that starts the pro purchase flow through ProLauncher, using the activity
 * that hosts the settings fragment.
 */
package com.rennotix.greenify;

import android.content.DialogInterface;

import com.rennotix.greenify.pro.ProLauncher;

class ProPurchaseListener implements DialogInterface.OnClickListener {

	@Override public void onClick(final DialogInterface dialog, final int which) {
		ProLauncher.purchase(this.dialog.getActivity());
	}

	ProPurchaseListener(final AboutDialog.SettingsFragment dialog) {
		this.dialog = dialog;
	}

	final AboutDialog.SettingsFragment dialog;
}
