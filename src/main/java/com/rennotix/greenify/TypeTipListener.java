package com.rennotix.greenify;

import android.view.View;
import android.widget.Toast;

/**
 * Click handler that shows the given analyzer type's description as a long toast over the analyzer
 * activity.
 */
class TypeTipListener implements View.OnClickListener {

	@Override public void onClick(final View v) {
		Toast.makeText(activity, type.description, Toast.LENGTH_LONG).show();
	}

	TypeTipListener(final AppAnalyzerActivity activity, final AppAnalyzerActivity.Type type) {
		this.activity = activity;
		this.type = type;
	}

	final AppAnalyzerActivity activity;
	private final AppAnalyzerActivity.Type type;
}
