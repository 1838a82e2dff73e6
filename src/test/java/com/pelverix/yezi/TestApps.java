package com.pelverix.yezi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

/** Test helper: installs apps and puts them into the greenified-apps store, as a user's device would have them. */
public class TestApps {

	/** Installs a package labelled with its last name part; flags go to its ApplicationInfo (e.g. FLAG_STOPPED). */
	public static ApplicationInfo install(final Context context, final String pkg, final int flags) {
		final PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
		info.applicationInfo.flags = flags;
		shadowOf(context.getPackageManager()).installPackage(info);
		return info.applicationInfo;
	}

	/** Stores the package as greenified, the way GreenifiedApps keeps it. */
	public static void greenify(final Context context, final String pkg) {
		context.getSharedPreferences("greenfied_apps", Context.MODE_PRIVATE).edit().putString(pkg, pkg.substring(pkg.lastIndexOf('.') + 1)).commit();
	}
}
