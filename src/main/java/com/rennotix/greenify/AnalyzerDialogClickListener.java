/*
 * Any button this listener is attached to restarts the analysis for the activity it was built
 * with; which button was clicked is ignored.
 */
package com.rennotix.greenify;

import android.app.Activity;
import android.content.DialogInterface;

class AnalyzerDialogClickListener implements DialogInterface.OnClickListener {

	AnalyzerDialogClickListener(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		AppAnalyzerActivity.restartAnalysis(activity);
	}

	private final Activity activity;
}
