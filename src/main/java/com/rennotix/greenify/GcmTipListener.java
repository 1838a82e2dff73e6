/*
 * Click handler that shows the toast_gcm_tip string resource as a long toast over the analyzer
 * activity.
 */
package com.rennotix.greenify;

import android.view.View;
import android.widget.Toast;

import com.pelverix.yezi.R;

class GcmTipListener implements View.OnClickListener {

	@Override public void onClick(final View v) {
		Toast.makeText(activity, R.string.toast_gcm_tip, Toast.LENGTH_LONG).show();
	}

	GcmTipListener(final AppAnalyzerActivity activity) {
		this.activity = activity;
	}

	final AppAnalyzerActivity activity;
}
