/*
 * Click listener that shows the message resource tied to one analyzer type as a long toast.
 */
package com.pelverix.yezi;

import android.view.View;
import android.widget.Toast;

class TypeTipClickListener implements View.OnClickListener {

	private final AppAnalyzerActivity.Type type;

	TypeTipClickListener(final AppAnalyzerActivity activity, final AppAnalyzerActivity.Type type) {
		this.activity = activity;
		this.type = type;
	}

	@Override public void onClick(final View v) {
		Toast.makeText(activity, type.messageId, Toast.LENGTH_LONG).show();
	}

	final AppAnalyzerActivity activity;

}
