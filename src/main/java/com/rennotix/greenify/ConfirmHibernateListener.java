/*
 * Confirmation handler for hibernating a single package.
 */
package com.rennotix.greenify;

import android.content.DialogInterface;

import java.util.Arrays;

class ConfirmHibernateListener implements DialogInterface.OnClickListener {

	@Override public void onClick(final DialogInterface dialog, final int which) {
		// The package is hibernated, as a one-element list, only when checkAndGreenify returns
		// true; on false the click has no further effect.
		if (activity.checkAndGreenify(packageName, true))
			activity.hibernatePackages(Arrays.asList(packageName));
	}

	ConfirmHibernateListener(final GreenifyActivity activity, final String packageName) {
		this.activity = activity;
		this.packageName = packageName;
	}

	final GreenifyActivity activity;
	private final String packageName;
}
