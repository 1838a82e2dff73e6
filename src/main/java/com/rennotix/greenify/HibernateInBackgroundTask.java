package com.rennotix.greenify;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelverix.yezi.R;
import com.rennotix.greenify.analyzer.Hibernator;

import java.util.Collection;

/**
 * Hibernates a fixed collection of packages on a background thread and reports the outcome in a
 * long toast. doInBackground delegates to hibernateInBackground, which returns the packages
 * Hibernator could not hibernate. onPostExecute then passes that collection to showResult on the
 * UI thread.
 */
class HibernateInBackgroundTask extends AsyncTask<Void, Void, Collection<String>> {

	@Override protected Collection<String> doInBackground(final Void... unused) {
		return hibernateInBackground(unused);
	}

	@Override protected void onPostExecute(final Collection<String> result) {
		showResult(result);
	}

	protected Collection<String> hibernateInBackground(final Void... unused) {
		return Hibernator.hibernate(context, packages);
	}

	protected void showResult(final Collection<String> failures) {
		final String toast;
		// Any failure makes the toast name only the failed apps. With no failures, it lists every
		// requested package, with the labels joined by commas.
		if (! failures.isEmpty())
			toast = context.getString(R.string.toast_hibernation_failure, Hibernator.getAppLabels(context, failures, ','));
		else toast = context.getString(R.string.toast_apps_hibernated, Hibernator.getAppLabels(context, packages, ','));
		Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
	}

	HibernateInBackgroundTask(final Context context, final Collection<String> packages) {
		this.context = context;
		this.packages = packages;
	}

	private final Context context;
	private final Collection<String> packages;
}
