/*
 * Detects root access on a background thread and publishes the result both as the task result and
 * in WorkingModeDetector.rootState.
 */
package com.rennotix.greenify;

import superuser.shell.RootChecker;

import android.os.AsyncTask;

class RootCheckTask extends AsyncTask<Void, Void, Boolean> {

	@Override protected Boolean doInBackground(final Void... unused) {
		return detectRoot(unused);
	}

	protected Boolean detectRoot(final Void... unused) {
		final Boolean root = RootChecker.RootStatus.detect();
		WorkingModeDetector.rootState = root;
		return root;
	}
}
