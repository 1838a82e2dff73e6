package com.rennotix.greenify;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelverix.yezi.R;
import com.pelverix.yezi.analytics.CategoriedActions;
import com.rennotix.greenify.analyzer.Hibernator;

import java.util.Collection;

/**
 * Hibernates the selected packages off the UI thread behind a modal progress dialog, then
 * refreshes the activity's list. onPreExecute shows the dialog, and doInBackground delegates to
 * hibernateApps, which returns the failed package names. onPostExecute hands those names to
 * showHibernationResult.
 */
class HibernateTask extends AsyncTask<Void, Void, Collection<String>> {

	@Override protected Collection<String> doInBackground(final Void... unused) {
		return hibernateApps(unused);
	}

	@Override protected void onPostExecute(final Collection<String> result) {
		showHibernationResult(result);
	}

	@Override protected void onPreExecute() {
		progressDialog.setMessage("Hibernating...");
		// Not cancelable, so the back key cannot dismiss the dialog while the background work
		// runs.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	protected Collection<String> hibernateApps(final Void... unused) {
		return Hibernator.hibernate(activity, packages);
	}

	protected void showHibernationResult(final Collection<String> failures) {
		// Any RuntimeException from dismiss is swallowed, so the choice clearing and list refresh
		// below still run.
		try {
			progressDialog.dismiss();
		} catch (final RuntimeException ignored) {}
		activity.getListView().clearChoices();
		activity.refreshAppList();
		activity.invalidateOptionsMenu();
		// Each failed package is sent as its own manual hibernation failure action.
		for (final String failure : failures)
			activity.mAnalytics.sendAction(CategoriedActions.HibernationFailure.Manual, failure, null);
		// Only failures get a toast; a fully successful run ends silently after the refresh.
		if (! failures.isEmpty())
			Toast.makeText(activity,
					String.format(activity.getString(R.string.toast_hibernation_failure), Hibernator.getAppLabels(activity, failures, ',')),
					Toast.LENGTH_LONG).show();
	}

	HibernateTask(final GreenifyActivity activity, final ProgressDialog progressDialog, final Collection<String> packages) {
		this.activity = activity;
		this.progressDialog = progressDialog;
		this.packages = packages;
	}

	final GreenifyActivity activity;

	private final ProgressDialog progressDialog;
	private final Collection<String> packages;
}
