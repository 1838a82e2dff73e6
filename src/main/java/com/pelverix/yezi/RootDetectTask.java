/*
 * Detects root status in the background, stores the result in WorkingModeDetector.rootState and
 * also returns it to any caller waiting on the task.
 */
package com.pelverix.yezi;

import superuser.shell.RootChecker;

import android.os.AsyncTask;

class RootDetectTask extends AsyncTask<Void, Void, Boolean> {
	@Override protected Boolean doInBackground(final Void... params) {
		return detectRoot();
	}
	protected Boolean detectRoot() {
		final Boolean state = RootChecker.RootStatus.detect();
		WorkingModeDetector.rootState = state;
		return state;
	}
}
