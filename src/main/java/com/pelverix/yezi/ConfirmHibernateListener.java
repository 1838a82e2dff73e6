/*
 * On a dialog click, hibernates the one stored package, but only when the activity's tryGreenify
 * call for it returns true; otherwise nothing further happens.
 */
package com.pelverix.yezi;

import android.content.DialogInterface;

import java.util.Arrays;

class ConfirmHibernateListener implements DialogInterface.OnClickListener {

	private final String packageName;

	ConfirmHibernateListener(final GreenifyActivity activity, final String packageName) {
		this.activity = activity;
		this.packageName = packageName;
	}

	@Override public void onClick(final DialogInterface dialog, final int which) {
		if (activity.tryGreenify(packageName, true)) activity.hibernatePkgs(Arrays.asList(packageName));
	}

	final GreenifyActivity activity;
}
