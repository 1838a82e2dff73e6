/*
 * Click listener that shows the GCM tip as a long toast over the analyzer activity.
 */
package com.pelverix.yezi;

import android.view.View;
import android.widget.Toast;

class GcmTipClickListener implements View.OnClickListener {

	GcmTipClickListener(final AppAnalyzerActivity activity) {
		this.activity = activity;
	}

	@Override public void onClick(final View v) {
		Toast.makeText(activity, R.string.toast_gcm_tip, Toast.LENGTH_LONG).show();
	}

	final AppAnalyzerActivity activity;

}
