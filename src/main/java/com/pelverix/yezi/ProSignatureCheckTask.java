/*
 * In the background, compares this app's signature with the pro package's signature. It records
 * the outcome, the build display id, the kernel version and the superuser package as analytics
 * string dimensions 1, 3, 4 and 2. Nothing is returned.
 */
package com.pelverix.yezi;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.pelverix.yezi.core.SuperuserFinder;

import java.io.File;

class ProSignatureCheckTask extends AsyncTask<Void, Void, Void> {

	ProSignatureCheckTask(final GreenifyActivity activity) {
		this.activity = activity;
	}

	@Override protected Void doInBackground(final Void... params) {
		return checkProSignature();
	}

	protected Void checkProSignature() {
		final PackageManager pm = activity.getPackageManager();
		String sig_dimension;
		final int result = pm.checkSignatures(activity.getPackageName(), "com.pelverix.yezi.pro");
		// Unsigned cases map to "_", a mismatch maps to "X" and an unknown package maps to "N";
		// any other code is stored as its number.
		switch (result) {
			case PackageManager.SIGNATURE_SECOND_NOT_SIGNED:
			case PackageManager.SIGNATURE_FIRST_NOT_SIGNED:
			case PackageManager.SIGNATURE_NEITHER_SIGNED:
				sig_dimension = "_";
				break;
			case PackageManager.SIGNATURE_NO_MATCH:
				sig_dimension = "X";
				break;
			case PackageManager.SIGNATURE_UNKNOWN_PACKAGE:
				sig_dimension = "N";
				break;
			case PackageManager.SIGNATURE_MATCH:
				sig_dimension = "N";
				// A match starts as "N" and stays that way if the package cannot be found when
				// getApplicationInfo is called.
				try {
					final ApplicationInfo info = pm.getApplicationInfo("com.pelverix.yezi.pro", 0);
					// "Y" means a system app, a path not ending in .apk, or no odex beside the
					// apk; for example, /data/app/p.apk is checked against /data/app/p.odex.
					final String apk = info.publicSourceDir;
					// "O" for a non-system apk with an odex file beside it
					sig_dimension = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
							|| ! apk.endsWith(".apk") || ! new File(apk.substring(0, apk.length() - 3) + "odex").exists() ? "Y" : "O";
				} catch (final PackageManager.NameNotFoundException ignored) {}
				break;
			default:
				sig_dimension = String.valueOf(result);
		}
		activity.analytics.setStringDimension(1, sig_dimension);
		activity.analytics.setStringDimension(3, Build.DISPLAY);
		activity.analytics.setStringDimension(4, System.getProperty("os.version"));
		final String superuserPackage = SuperuserFinder.getSuperuserPackage(activity);
		// A null superuser package is recorded as "<unknown>".
		activity.analytics.setStringDimension(2, superuserPackage != null ? superuserPackage : "<unknown>");
		return null;
	}

	final GreenifyActivity activity;

}
