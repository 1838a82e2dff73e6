/*
 * Collects device and install facts on a background thread and stores them as analytics string
 * dimensions on the activity. Dimension 1 encodes how the pro package relates to this app's
 * signature, and dimension 2 holds the detected superuser package. Dimension 3 holds the build
 * display id, and dimension 4 the os.version system property.
 */
package com.rennotix.greenify;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.rennotix.greenify.analyzer.SuperUserPackages;

import java.io.File;

class SystemInfoTask extends AsyncTask<Void, Void, Void> {

	@Override protected Void doInBackground(final Void... unused) {
		return collectSystemInfo(unused);
	}

	@SuppressWarnings("deprecation") protected Void collectSystemInfo(final Void... unused) {
		String pro_version = "N";
		PackageManager pm = activity.getPackageManager();
		final int signature_check = pm.checkSignatures(activity.getPackageName(),
				"com.rennotix.greenify.pro");
		// A signature match gives O or Y, no match gives X and each unsigned case gives _. An
		// unknown package keeps N, and any other code is stored as its number.
		switch (signature_check) {
		case PackageManager.SIGNATURE_MATCH:
			try {
				// O needs a non-system install with a sibling odex file, for example base.apk
				// checked as base.odex by trimming three characters; if the lookup throws, the
				// value stays N.
				final ApplicationInfo app = pm.getApplicationInfo("com.rennotix.greenify.pro", 0);
				final String apk = app.publicSourceDir;
				if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0
						&& apk.endsWith(".apk") && new File(apk.substring(0, apk.length() - 3) + "odex").exists())
					pro_version = "O";
				else pro_version = "Y";
			} catch (final PackageManager.NameNotFoundException ignored) {
			}
			break;
		case PackageManager.SIGNATURE_NO_MATCH:
			pro_version = "X";
			break;
		case PackageManager.SIGNATURE_FIRST_NOT_SIGNED:
		case PackageManager.SIGNATURE_SECOND_NOT_SIGNED:
		case PackageManager.SIGNATURE_NEITHER_SIGNED:
			pro_version = "_";
			break;
		case PackageManager.SIGNATURE_UNKNOWN_PACKAGE:
			break;
		default:
			pro_version = String.valueOf(signature_check);
		}
		activity.mAnalytics.setStringDimension(1, pro_version);
		activity.mAnalytics.setStringDimension(3, Build.DISPLAY);
		activity.mAnalytics.setStringDimension(4, System.getProperty("os.version"));

		String su = SuperUserPackages.getSuperUserPackage(activity);
		// A null superuser lookup is recorded as <unknown>.
		activity.mAnalytics.setStringDimension(2, su == null ? "<unknown>" : su);
		return null;
	}

	SystemInfoTask(final GreenifyActivity activity) {
		this.activity = activity;
	}

	final GreenifyActivity activity;
}
