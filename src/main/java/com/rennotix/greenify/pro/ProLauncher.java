package com.rennotix.greenify.pro;

import android.app.Activity;

import com.pelverix.yezi.pro.ProUpgrader;

/** Opens store pages: of a given app, or of the pro package that holds the paid features. */
public class ProLauncher {

	/** Opens the store page of the package; nothing happens without a store. */
	public static void openMarketPage(final Activity activity, final String pkg) {
		ProUpgrader.showAppPage(activity, pkg);
	}

	/** Opens the store page of the pro package. */
	public static void purchase(final Activity activity) {
		openMarketPage(activity, "com.rennotix.greenify.pro");
	}
}
