package com.pelverix.yezi.pro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/** Opens store pages: of a given app, or of the pro package that holds the paid features. */
public class ProUpgrader {

	/** Opens the store page of the package; nothing happens without a store. */
	public static void showAppPage(final Activity activity, final String pkg) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
		} catch (final ActivityNotFoundException ignored) {}
	}

	/** Opens the store page of the pro package. */
	public static void upgrade(final Activity activity) {
		showAppPage(activity, PACKAGE_PRO);
	}

	private static final String PACKAGE_PRO = "com.pelverix.yezi.pro";
}
