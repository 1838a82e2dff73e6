package com.pelverix.yezi;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Walks a queue of launch intents, one per package broadcast. Each broadcast must name the package
 * at the head of the queue; otherwise, or once the queue is empty, the receiver unregisters itself
 * and the rest of the queue is dropped.
 */
class PendingLaunchReceiver extends BroadcastReceiver {

	private final List pendingIntents;
	private final String packageName;

	PendingLaunchReceiver(final GreenifyActivity activity, final List pendingIntents, final String packageName) {
		this.activity = activity;
		this.pendingIntents = pendingIntents;
		this.packageName = packageName;
	}

	@Override public void onReceive(final Context context, final Intent intent) {
		final String pkg = intent.getData().getSchemeSpecificPart();
		final String head = pendingIntents.isEmpty() ? null : ((Intent) pendingIntents.get(0)).getData().getSchemeSpecificPart();
		if (! pkg.equals(head)) {
			activity.restartReceiver = null;
			activity.unregisterReceiver(this);
			return;
		}
		// The head is consumed before the top-task check, so a broadcast that stops at that check
		// still uses up its queue entry.
		pendingIntents.remove(0);
		final ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (! tasks.isEmpty()) {
			final ActivityManager.RunningTaskInfo topActivity = tasks.get(0);
			// Launching goes on only while the named package's activity is on top of a task whose
			// base is this app. A null packageName always stops here when a task is found.
			if (packageName == null || ! packageName.equals(topActivity.topActivity.getPackageName()) || ! activity.getPackageName().equals(topActivity.baseActivity.getPackageName()))
				return;
		}
		// Once the queue is empty, GreenifyActivity is brought back with the activities above it
		// cleared, and listening stops.
		if (pendingIntents.isEmpty()) {
			activity.startActivity(new Intent(context, GreenifyActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			activity.restartReceiver = null;
			activity.unregisterReceiver(this);
		} else activity.startActivity((Intent) pendingIntents.get(0));
	}

	final GreenifyActivity activity;

}
