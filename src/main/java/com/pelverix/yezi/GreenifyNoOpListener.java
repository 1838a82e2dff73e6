/*
 * Dialog click listener that holds the main activity but takes no action on any click.
 */
package com.pelverix.yezi;

import android.content.DialogInterface;

class GreenifyNoOpListener implements DialogInterface.OnClickListener {

	GreenifyNoOpListener(final GreenifyActivity activity) {
		this.activity = activity;
	}

	@Override public void onClick(final DialogInterface dialog, final int which) {}

	final GreenifyActivity activity;

}
