/*
 * Broadcast receiver that replaces the activity's packageStateStore with a new AppStateStore built
 * from the receiving context.
 */
package com.rennotix.greenify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennotix.greenify.analyzer.AppStateStore;

class ServiceRefreshReceiver extends BroadcastReceiver {

	@Override public void onReceive(final Context context, final Intent intent) {
		activity.packageStateStore = new AppStateStore(context);
	}

	ServiceRefreshReceiver(final GreenifyActivity activity) {
		this.activity = activity;
	}

	final GreenifyActivity activity;
}
