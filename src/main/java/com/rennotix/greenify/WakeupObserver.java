/*
 * Receives reports that an app has been woken, carrying its package, pid, uid, wake type and the
 * component involved. Reports without a package, or for packages outside the greenified list, are
 * dropped. The rest are recorded in AppStateStore, and CleanerService and SentryService are
 * started without reloading their app lists. Debug builds also post a notification naming the app,
 * the waker's label and the component.
 */
package com.rennotix.greenify;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.pelverix.yezi.R;
import com.rennotix.common.util.BuildFlags;
import com.rennotix.greenify.analyzer.AppStateStore;
import com.rennotix.greenify.analyzer.GreenifiedApps;
import com.rennotix.greenify.analyzer.Hibernator;
import com.rennotix.greenify.analyzer.WakeupReasons;

public class WakeupObserver extends BroadcastReceiver {

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onReceive(final Context context, final Intent intent) {
		final String packageName = intent.getStringExtra("package");
		// Missing pid or uid extras become -1 and are passed to markWoken as they are.
		final int pid = intent.getIntExtra("pid", -1);
		final int uid = intent.getIntExtra("uid", -1);
		final String type = intent.getStringExtra("type");
		final String reason = intent.getStringExtra("component");
		if (packageName == null || ! new GreenifiedApps(context).contains(packageName)) return;

		AppStateStore store = new AppStateStore(context);
		store.markWoken(packageName, type, reason, pid, uid);

		// Passing false sets "update" to false, so running services keep their cached app lists.
		CleanerService.start(context, false);

		if (BuildFlags.DEBUG) {
			final String pkgLabel = Hibernator.getAppLabel(context, packageName);
			final String title = pkgLabel + " is woken";
			final String summary = "by " + WakeupReasons.getWakerLabel(context, uid);
			final Notification.Builder builder = new Notification.Builder(context)
					.setSmallIcon(android.R.drawable.stat_sys_warning)
					.setTicker(title)
					.setContentTitle(title)
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
					.setContentText(summary)
					.setContentInfo(type);
			// Uses the part of the component after the first "/", for example "com.x/.Foo" gives
			// ".Foo"; with no slash, indexOf returns -1 and the whole string is kept. setSubText
			// exists only from Jelly Bean on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) builder.setSubText(reason.substring(reason.indexOf("/") + 1));
			final Notification notification = builder.getNotification();
			final NotificationManager notificationManager = (NotificationManager)
					context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id comes from the label's hash, so a later wake of the same app replaces its
			// earlier notification.
			notificationManager.notify(pkgLabel.hashCode(), notification);
		}
	}
}
