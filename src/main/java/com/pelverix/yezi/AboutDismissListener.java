/*
 * Dialog click listener that holds the about dialog's callback and takes no action on any click.
 */
package com.pelverix.yezi;

import android.content.DialogInterface;

class AboutDismissListener implements DialogInterface.OnClickListener {

	AboutDismissListener(final AboutDialog.DialogCallback dialog) {
		this.dialog = dialog;
	}

	@Override public void onClick(final DialogInterface dialogInterface, final int which) {}

	final AboutDialog.DialogCallback dialog;

}
