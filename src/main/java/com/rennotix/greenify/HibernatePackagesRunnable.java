/*
 * Wraps the activity's hibernatePackages call with a set fixed at construction, so the call
 * happens wherever and whenever run() is invoked.
 */
package com.rennotix.greenify;

import java.util.Set;

/** Hibernates the given packages. */
class HibernatePackagesRunnable implements Runnable {

	HibernatePackagesRunnable(final GreenifyActivity activity, final Set<String> packages) {
		this.activity = activity;
		this.packages = packages;
	}

	final GreenifyActivity activity;
	private final Set<String> packages;

	@Override public void run() {
		activity.hibernatePackages(packages);
	}
}
