/*
 * Routes a choice from the about dialog's option list to the callback: index 0 opens the pro app
 * and index 1 checks the install source; other indexes do nothing.
 */
package com.pelverix.yezi;

import android.content.DialogInterface;

class AboutOptionClickListener implements DialogInterface.OnClickListener {

	AboutOptionClickListener(final AboutDialog.DialogCallback dialog) {
		this.dialog = dialog;
	}

	@Override public void onClick(final DialogInterface dialogInterface, final int which) {
		switch (which) {
			case 0:
				dialog.openProApp();
				break;
			case 1:
				dialog.checkInstallSource();
				break;
		}
	}

	final AboutDialog.DialogCallback dialog;

}
