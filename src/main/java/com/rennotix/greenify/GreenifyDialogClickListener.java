/*
 * Greenifies one package, shown by its label, in GreenifyActivity. The DonationManager status
 * check comes first. With a status of zero or less, it instead shows a dialog about greenifying
 * system apps and returns without calling doGreenify. That dialog's learn-more button gets an
 * UpgradeClickListener built from this listener, and cancel only closes it.
 */
package com.rennotix.greenify;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelverix.yezi.R;
import com.rennotix.greenify.analyzer.DonationManager;

import java.util.Arrays;

class GreenifyDialogClickListener implements DialogInterface.OnClickListener {

	GreenifyDialogClickListener(final GreenifyActivity activity, final String packageName, final CharSequence label) {
		this.activity = activity;
		this.packageName = packageName;
		this.label = label;
	}

	@Override public void onClick(final DialogInterface dialog, final int which) {
		if (DonationManager.getStatus(activity, true) <= 0) {
			new AlertDialog.Builder(activity)
					.setMessage(R.string.dialog_greenifying_system_apps)
					.setPositiveButton(R.string.dialog_button_learn_more, new UpgradeClickListener(this))
					.setNegativeButton(R.string.dialog_button_cancel, null)
					.show();
			return;
		}

		// The package is hibernated and the list refreshed only when doGreenify returns true.
		if (activity.doGreenify(packageName, label, true)) {
			activity.hibernatePackages(Arrays.asList(packageName));
			activity.refreshAppList();
		}
	}

	final GreenifyActivity activity;
	private final String packageName;
	private final CharSequence label;
}
