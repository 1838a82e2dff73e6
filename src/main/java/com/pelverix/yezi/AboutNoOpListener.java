/*
 * Dialog click listener that stores the about dialog's callback yet ignores every click, whatever
 * button or item.
 */
package com.pelverix.yezi;

import android.content.DialogInterface;

class AboutNoOpListener implements DialogInterface.OnClickListener {

	AboutNoOpListener(final AboutDialog.DialogCallback dialog) {
		this.dialog = dialog;
	}

	@Override public void onClick(final DialogInterface dialogInterface, final int which) {}

	final AboutDialog.DialogCallback dialog;

}
