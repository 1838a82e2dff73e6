/*
 * Click listener that shows the auto-hibernation failure tip as a long toast, using the activity
 * it was built with as the toast's context.
 */
package com.rennotix.greenify;

import android.view.View;
import android.widget.Toast;

import com.pelverix.yezi.R;

class AutoHibernationFailureTipClickListener implements View.OnClickListener {

	AutoHibernationFailureTipClickListener(final GreenifyActivity activity) { this.activity = activity; }

	final GreenifyActivity activity;
	@Override
	public void onClick(final View v) {
		Toast.makeText(activity, R.string.toast_auto_hibernation_failure_tip, Toast.LENGTH_LONG).show();
	}
}
