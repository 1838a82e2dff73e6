package com.rennotix.greenify;

import superuser.shell.RootChecker;

/** Grants READ_LOGS to this app with "pm grant". */
class GrantReadLogsRunnable implements Runnable {

	GrantReadLogsRunnable(final GreenifyActivity activity) { this.activity = activity; }

	final GreenifyActivity activity;

	@Override public void run() {
		RootChecker.RootStatus.execute("pm grant " + activity.getPackageName() + " android.permission.READ_LOGS");
	}
}
