package com.rennotix.greenify;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.pelverix.yezi.R;

/**
 * Dialog button handler that opts the user out of analytics through the settings fragment's
 * analytics object, then confirms with a long toast.
 */
class OptOutListener implements DialogInterface.OnClickListener {

	@Override public void onClick(final DialogInterface dialog, final int which) {
		// this.dialog is the settings fragment, not the DialogInterface passed to onClick.
		this.dialog.analytics.optOut(activity);
		Toast.makeText(activity, R.string.toast_opted_out, Toast.LENGTH_LONG).show();
	}

	OptOutListener(final AboutDialog.SettingsFragment dialog, final Activity activity) {
		this.dialog = dialog;
		this.activity = activity;
	}

	final AboutDialog.SettingsFragment dialog;
	private final Activity activity;
}
