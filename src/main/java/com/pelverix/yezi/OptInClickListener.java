/*
 * Opts the user into analytics through the about dialog's analytics object, then confirms with a
 * short toast on the stored activity.
 */
package com.pelverix.yezi;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

class OptInClickListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	OptInClickListener(final AboutDialog.DialogCallback aboutDialog, final Activity activity) {
		this.aboutDialog = aboutDialog;
		this.activity = activity;
	}

	@Override public void onClick(final DialogInterface dialog, final int which) {
		aboutDialog.analytics.optIn(activity);
		Toast.makeText(activity, R.string.toast_opted_in, Toast.LENGTH_SHORT).show();
	}

	final AboutDialog.DialogCallback aboutDialog;

}
