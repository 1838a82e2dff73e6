/*
 * Opts the user out of analytics through the about dialog's analytics object, then confirms with a
 * long toast on the stored activity.
 */
package com.pelverix.yezi;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

class OptOutClickListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	OptOutClickListener(final AboutDialog.DialogCallback aboutDialog, final Activity activity) {
		this.aboutDialog = aboutDialog;
		this.activity = activity;
	}

	@Override public void onClick(final DialogInterface dialog, final int which) {
		aboutDialog.analytics.optOut(activity);
		Toast.makeText(activity, R.string.toast_opted_out, Toast.LENGTH_LONG).show();
	}

	final AboutDialog.DialogCallback aboutDialog;

}
