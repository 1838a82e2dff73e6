package com.rennotix.common.pm;

import android.content.Context;
import android.content.pm.PackageManager;

/** Tells which store installed this app, and whether other packages are installed. */
public class InstallerChecker {

	public static InstallerChecker get(final Context context) {
		return new InstallerChecker(context);
	}

	private InstallerChecker(final Context context) { this.context = context; }

	/** True if this app was installed by one of the given installer packages. */
	public boolean isInstalledBy(final String... installers) {
		final String installer;
		try {
			installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		} catch (final IllegalArgumentException e) { return false; }
		for (final String candidate : installers)
			if (candidate.equals(installer)) return true;
		return false;
	}

	public boolean isInstalled(final String pkg) {
		try {
			context.getPackageManager().getApplicationInfo(pkg, 0);
			return true;
		} catch (final PackageManager.NameNotFoundException e) { return false; }
	}

	private final Context context;
}
