/*
 * Hibernates a collection of packages off the main thread while a non-cancelable progress dialog
 * is shown, then refreshes the list and reports the packages that failed.
 */
package com.pelverix.yezi;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelverix.yezi.analytics.CategoriedActions;

import java.util.Collection;

class HibernateAppsTask extends AsyncTask<Void, Void, Collection<String>> {

	private final ProgressDialog progressDialog;
	private final Collection<String> packages;

	HibernateAppsTask(final GreenifyActivity activity, final ProgressDialog progressDialog, final Collection<String> packages) {
		this.activity = activity;
		this.progressDialog = progressDialog;
		this.packages = packages;
	}

	@Override protected void onPreExecute() {
		progressDialog.setMessage("Hibernating...");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override protected Collection<String> doInBackground(final Void... params) {
		// The returned collection is handed to showFailures as the failed packages.
		return com.pelverix.yezi.core.Hibernation.hibernatePackages(activity, packages);
	}

	@Override protected void onPostExecute(final Collection<String> failures) {
		showFailures(failures);
	}

	/**
	 * Dismisses the dialog, clears the selection and refreshes the list before reporting, so the
	 * screen updates even when every package succeeds. A RuntimeException from dismiss is
	 * swallowed so these steps still run.
	 */
	protected void showFailures(final Collection<String> failures) {
		try { progressDialog.dismiss(); } catch (final RuntimeException ignored) {}
		activity.getListView().clearChoices();
		activity.refreshList();
		activity.invalidateOptionsMenu();
		// Each failed package is sent to analytics as a manual hibernation failure. The toast
		// joins their labels with commas and appears only if any failed.
		for (final String pkg : failures)
			activity.analytics.sendAction(CategoriedActions.HibernationFailure.Manual, pkg, null);
		if (! failures.isEmpty()) {
			final String failedAppLabels = com.pelverix.yezi.core.Hibernation.joinAppLabels(activity, failures, ',');
			Toast.makeText(activity, String.format(activity.getString(R.string.toast_hibernation_failure), failedAppLabels), Toast.LENGTH_LONG).show();
		}
	}

	final GreenifyActivity activity;
}
