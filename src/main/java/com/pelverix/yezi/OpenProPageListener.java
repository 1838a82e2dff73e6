/*
 * On click, opens the store page for this app's own package through ProUpgrader, using the
 * activity held by the about dialog's callback.
 */
package com.pelverix.yezi;

import android.content.DialogInterface;

import com.pelverix.yezi.pro.ProUpgrader;

class OpenProPageListener implements DialogInterface.OnClickListener {

	OpenProPageListener(final AboutDialog.DialogCallback dialog) {
		this.aboutDialog = dialog;
	}

	@Override public void onClick(final DialogInterface dialog, final int which) {
		// Opens this app's store page, to reinstall it from there.
		ProUpgrader.showAppPage(aboutDialog.getActivity(), aboutDialog.getActivity().getPackageName());
	}

	final AboutDialog.DialogCallback aboutDialog;

}
