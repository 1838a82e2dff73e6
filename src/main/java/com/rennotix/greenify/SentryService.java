/*
 * Companion service that runs a delayed check after each start and can show one notification
 * listing apps pending hibernation. onStartCommand loads the greenified app list, stops the
 * service when that list is empty, and calls scheduleCheck, which keeps at most one
 * SentryCleanerTask pending on the handler, 5 s out. onCreate registers receivers for USER_PRESENT
 * with SCREEN_ON and for SCREEN_OFF. onDestroy removes the pending check, both receivers and the
 * notification.
 */
package com.rennotix.greenify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.pelverix.yezi.R;
import com.rennotix.greenify.analyzer.GreenifiedApps;
import com.rennotix.greenify.analyzer.Hibernator;

import java.util.Set;

public class SentryService extends Service {

	GreenifiedApps appManager;
	PowerManager powerManager;

	final Runnable checkRunnable = new SentryCleanerTask(this);

	final Handler handler = new Handler();
	private Notification.Builder notificationBuilder;

	/**
	 * The fixed NOTIFICATION_ID makes each update replace the previous notification; the reused
	 * builder keeps earlier settings, and labels are joined with ','.
	 */
	void updateNotification(final Set<String> pendingPackages) {
		final Notification notification = notificationBuilder.setContentTitle("Apps pending hibernation")
				.setContentText(Hibernator.getAppLabels(this, pendingPackages, ','))
				.setSmallIcon(R.drawable.ic_launcher).setContentIntent(null).getNotification();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}

	private static final int NOTIFICATION_ID = 1;

	final void scheduleCheck() {
		// Removing first restarts the delay instead of queuing duplicates: two calls 2 s apart
		// give one run, 5 s after the second.
		handler.removeCallbacks(checkRunnable);
		handler.postDelayed(checkRunnable, 5000L);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Same rule as in CleanerService: rebuild on first start or when "update" is true or
		// absent, and keep the list on a null-intent restart.
		if (appManager == null || intent != null && intent.getBooleanExtra("update", true))
			appManager = new GreenifiedApps(this);
		if (appManager.isEmpty()) stopSelf();

		if (intent == null) Log.w("Sentry", "Service is restarted.");
		else Log.i("Sentry", "Service is started.");
		scheduleCheck();
		// A sticky restart arrives with a null intent, which the checks above allow for.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        notificationBuilder = new Notification.Builder(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(userPresentReceiver, filter);
		registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	private final BroadcastReceiver userPresentReceiver = new ScreenOnReceiver(this);

	private final BroadcastReceiver screenOffReceiver = new CleanerCancelReceiver(this);

	@Override
	public void onDestroy() {
		handler.removeCallbacks(checkRunnable);
		unregisterReceiver(userPresentReceiver);
		unregisterReceiver(screenOffReceiver);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		super.onDestroy();
	}

	@Override public IBinder onBind(final Intent intent) { return null; }
}
