/*
 * Backs up and restores the SharedPreferences files listed in prefsNames, registering one helper
 * per file under a key equal to the file name.
 */
package com.rennotix.greenify;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class GreenifyBackupAgent extends BackupAgentHelper {

	@Override
	public void onCreate() {
		super.onCreate();
		for (final String name : prefsNames) {
			final SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, name);
			addHelper(name, helper);
		}
	}

	/**
	 * Initialized in the constructor, so it is set before onCreate reads it; each entry must match
	 * a SharedPreferences file name.
	 */
	String prefsNames[] = {"greenfied_apps", "analyzer-whitelist"};
}
