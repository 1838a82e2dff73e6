package com.rennotix.common.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens another app. */
public final class AppLauncher {

	/** Starts the app if it is installed, or else opens its page in the store. */
	public static void open(final Context context, final String pkg) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
		if (intent == null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
		if (! (context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (final ActivityNotFoundException ignored) {}
	}

	private AppLauncher() {}
}
