package com.rennotix.greenify;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Walks a queue of intents, launching the next one each time the package at the head of the queue
 * is reported restarted. When the queue empties, it brings GreenifyActivity back to the top,
 * clears the activity's reference to this receiver and unregisters. A restart of a package other
 * than the head ends the chain early in the same way.
 */
class PackageRestartedReceiver extends BroadcastReceiver {

	@Override public void onReceive(final Context context, final Intent intent) {
		// The restarted package name is the scheme-specific part of the broadcast's data URI.
		final String pkg_restarted = intent.getData().getSchemeSpecificPart();

		// Only the head of the queue is matched. A restart of any other package ends the chain and
		// unregisters.
		if (pendingIntents.get(0).getData().getSchemeSpecificPart().equals(pkg_restarted)) {
			// The matched head is dropped before any launch, so index 0 now holds the next intent
			// to start.
			pendingIntents.remove(0);
			final ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			final List<RunningTaskInfo> runningTasks = am.getRunningTasks(1);

			// If no running task is reported, the foreground check is skipped and the chain
			// continues.
			if (! runningTasks.isEmpty()) {
				final RunningTaskInfo taskInfo = runningTasks.get(0);
				// The chain continues only when the top activity belongs to taskPackage and the
				// task's base activity is this app; a null taskPackage always stops here.
				// Returning leaves the receiver registered with the head already removed.
				if (taskPackage == null || ! taskPackage.equals(taskInfo.topActivity.getPackageName()) || ! activity.getPackageName().equals(taskInfo.baseActivity.getPackageName()))
					return;
			}
			if (pendingIntents.isEmpty()) {
				activity.startActivity(new Intent(context, GreenifyActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				activity.packageRestartedReceiver = null;
				activity.unregisterReceiver(this);
			} else activity.startActivity(pendingIntents.get(0));
		} else {
			activity.packageRestartedReceiver = null;
			activity.unregisterReceiver(this);
		}
	}

	PackageRestartedReceiver(final GreenifyActivity activity, final List<Intent> pendingIntents, final String taskPackage) {
		this.activity = activity;
		this.pendingIntents = pendingIntents;
		this.taskPackage = taskPackage;
	}

	final GreenifyActivity activity;
	private final List<Intent> pendingIntents;
	private final String taskPackage;
}
