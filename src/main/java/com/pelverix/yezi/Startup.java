package com.pelverix.yezi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.FileUtils;

import java.io.File;

/**
 * Receiver that starts the cleaner service.
 */
public class Startup extends BroadcastReceiver {
    @Override public void onReceive(final Context context, final Intent intent) {
        // Make the preferences file and its folder readable by others
        try {
            final File prefs = context.getSharedPrefsFile(context.getPackageName() + "_preferences");
            FileUtils.setPermissions(prefs.getParent(), 0771, -1, -1);
            FileUtils.setPermissions(prefs.getAbsolutePath(), 0644, -1, -1);
        } catch (final Throwable ignored) {}

        CleanerService.startCleaner(context, true);
    }
}
