/*
 * Handles the upgrade dialog's click by passing the pro package name to AppLauncher.open, using
 * the activity held by the given dialog listener.
 */
package com.rennotix.greenify;

import android.content.DialogInterface;

import com.rennotix.common.app.AppLauncher;

/** Upgrade dialog - upgrade click listener */
class UpgradeClickListener implements DialogInterface.OnClickListener {
	UpgradeClickListener(final GreenifyDialogClickListener prompt) { this.prompt = prompt; }

	final GreenifyDialogClickListener prompt;

	@Override public void onClick(final DialogInterface dialog, final int which) {
		AppLauncher.open(prompt.activity, "com.rennotix.greenify.pro");
	}
}
