/*
 * On each broadcast it receives, replaces the activity's hibernation store with a new one built
 * from the broadcast's context.
 */
package com.pelverix.yezi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelverix.yezi.core.HibernationStore;

class ContextRefreshReceiver extends BroadcastReceiver {

	ContextRefreshReceiver(final GreenifyActivity activity) {
		this.activity = activity;
	}

	@Override public void onReceive(final Context context, final Intent intent) {
		activity.mStateStore = new HibernationStore(context);
	}

	final GreenifyActivity activity;

}
