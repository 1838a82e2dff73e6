package com.rennotix.greenify;

import android.content.DialogInterface;

/**
 * Dialog button handler whose click does nothing; it only keeps the activity it was constructed
 * with.
 */
class DialogNoOpListener implements DialogInterface.OnClickListener {

	DialogNoOpListener(final GreenifyActivity activity) {
		this.activity = activity;
	}

	@Override public void onClick(final DialogInterface dialog, final int which) {
		// Do nothing.
	}

	final GreenifyActivity activity;
}
