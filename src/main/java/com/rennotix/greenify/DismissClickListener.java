/*
 * Dialog button listener with an empty handler, so pressing the button only lets the dialog
 * dismiss itself, as AlertDialog buttons do.
 */
package com.rennotix.greenify;

import android.content.DialogInterface;

/** Dismiss button is clicked. */
class DismissClickListener implements DialogInterface.OnClickListener {
	DismissClickListener(final GreenifyActivity activity) { this.activity = activity; }

	final GreenifyActivity activity;
	@Override public void onClick(final DialogInterface dialog, final int which) { /* NOP */ }
}
