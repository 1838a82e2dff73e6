package com.rennotix.greenify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.FileUtils;

import java.io.File;

/**
 *  Launch background service on startup, and set the file permission of settings to world-readable.
 */

public class Startup extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			final File prefs = context.getSharedPrefsFile(context.getPackageName() + "_preferences");
			FileUtils.setPermissions(prefs.getParent(), 0771, -1, -1);
			FileUtils.setPermissions(prefs.getAbsolutePath(), 0644, -1, -1);
		} catch (final Throwable e) {}

		CleanerService.start(context, true);
	}
}
