/*
 * Click listener showing the postponed-section tip as a long toast, with the activity it holds as
 * the toast's context.
 */
package com.rennotix.greenify;

import android.view.View;
import android.widget.Toast;

import com.pelverix.yezi.R;

class PostponedTipClickListener implements View.OnClickListener {

	PostponedTipClickListener(final GreenifyActivity activity) {	this.activity = activity; }

	final GreenifyActivity activity;
	@Override public void onClick(final View v) {
		Toast.makeText(activity, R.string.section_postponed_tip, Toast.LENGTH_LONG).show();
	}
}
