/*
 * Confirms hibernation of one app: the package is hibernated and the app list refreshed only when
 * the activity's doGreenify call, given the package, the label and true, returns true.
 */
package com.rennotix.greenify;

import android.content.DialogInterface;

import java.util.Arrays;

/** Hibernation confirm dialog - clicking listener on hibernate button. */
class HibernateClickListener implements DialogInterface.OnClickListener {

	HibernateClickListener(final GreenifyActivity activity, final String packageName, final CharSequence label) {
		this.activity = activity;
		this.packageName = packageName;
		this.label = label;
	}

	final GreenifyActivity activity;
	private final String packageName;
	private final CharSequence label;

	@Override public void onClick(final DialogInterface dialog, final int which) {
		if (activity.doGreenify(packageName, label, true)) {
			activity.hibernatePackages(Arrays.asList(packageName));
			activity.refreshAppList();
		}
	}
}
