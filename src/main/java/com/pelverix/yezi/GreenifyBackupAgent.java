package com.pelverix.yezi;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backup agent for the greenified apps and the analyzer whitelist.
 */
public class GreenifyBackupAgent extends BackupAgentHelper {

    String[] helperNames = new String[] { "greenfied_apps", "analyzer-whitelist" };

    @Override public void onCreate() {
        super.onCreate();
        for (final String name : helperNames)
            addHelper(name, new SharedPreferencesBackupHelper(this, name));
    }
}
