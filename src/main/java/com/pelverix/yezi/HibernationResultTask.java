/*
 * Hibernates packages in the background and reports the outcome in a long toast, with no progress
 * dialog and no list refresh.
 */
package com.pelverix.yezi;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.Collection;

class HibernationResultTask extends AsyncTask<Void, Void, Collection<String>> {

	private final Context context;
	private final Collection<String> packages;

	HibernationResultTask(final Context context, final Collection<String> packages) {
		this.context = context;
		this.packages = packages;
	}

	@Override protected Collection<String> doInBackground(final Void... params) {
		return hibernatePackages();
	}

	@Override protected void onPostExecute(final Collection<String> failures) {
		showResultToast(failures);
	}

	protected Collection<String> hibernatePackages() {
		// Returns the failed packages, as produced by the shared hibernation routine for the
		// stored packages.
		return com.pelverix.yezi.core.Hibernation.hibernatePackages(context, packages);
	}

	protected void showResultToast(final Collection<String> failures) {
		final String msg;
		// A non-empty failure list names only the failed apps. Otherwise the toast names every
		// requested app, with labels joined by commas.
		if (! failures.isEmpty()) {
			final String failedAppLabels = com.pelverix.yezi.core.Hibernation.joinAppLabels(context, failures, ',');
			msg = context.getString(R.string.toast_hibernation_failure, failedAppLabels);
		} else msg = context.getString(R.string.toast_apps_hibernated, com.pelverix.yezi.core.Hibernation.joinAppLabels(context, packages, ','));
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
}
