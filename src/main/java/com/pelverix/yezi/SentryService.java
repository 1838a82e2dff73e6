/*
 * Keeps a loaded policy of greenified apps and runs a check shortly after each start. Start
 * commands reload the policy when asked, stop the service if the policy is empty, and queue the
 * check five seconds later on the main-thread handler. Receivers for user-present, screen-on and
 * screen-off are built around this service. updateNotification shows one notification listing
 * pending app labels. onDestroy cancels the queued check, both receivers and that notification.
 */
package com.pelverix.yezi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.pelverix.yezi.core.GreenifiedApps;
import com.pelverix.yezi.core.Hibernation;

import java.util.Set;

/**
 * Background service to check greenified apps.
 */
public class SentryService extends Service {
    final Runnable checkRunnable = new SentryCheckRunnable(this);

    private final BroadcastReceiver userPresentReceiver = new ScreenOnReceiver(this);
    private final BroadcastReceiver screenOffReceiver = new SentryCancelReceiver(this);

    GreenifiedApps policy;
    PowerManager powerManager;
    final Handler handler = new Handler();

    private Notification.Builder notificationBuilder;

    @Override public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override public void onCreate() {
        super.onCreate();
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        notificationBuilder = new Notification.Builder(this);
        // One receiver handles both user-present and screen-on.
        final IntentFilter filter_user_present = new IntentFilter(Intent.ACTION_USER_PRESENT);
        filter_user_present.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(userPresentReceiver, filter_user_present);
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Same reload rule as the cleaner: first start or a true update flag reloads the policy,
        // while a null-intent restart keeps it.
        if (policy == null || intent != null && intent.getBooleanExtra("update", true))
            policy = new GreenifiedApps(this);
        if (policy.isEmpty())
            stopSelf();
        if (intent == null)
            Log.w("Sentry", "Service is restarted.");
        else
            Log.i("Sentry", "Service is started.");
        // The check is queued on every start, even right after stopSelf was requested.
        scheduleCheck();
        return START_STICKY;
    }

    /**
     * Removing before posting keeps at most one check queued. Calls at 0 s and 3 s result in a
     * single check at 8 s.
     */
    final void scheduleCheck() {
        handler.removeCallbacks(checkRunnable);
        handler.postDelayed(checkRunnable, 5 * 1000L);
    }

    /**
     * The queued check is removed before teardown so it cannot run afterwards, and the
     * pending-apps notification is cancelled too.
     */
    @Override public void onDestroy() {
        handler.removeCallbacks(checkRunnable);
        unregisterReceiver(userPresentReceiver);
        unregisterReceiver(screenOffReceiver);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    /**
     * Reuses one builder and the fixed id, so each update replaces the previous notification
     * instead of adding another. A null content intent means tapping it opens nothing.
     */
    void updateNotification(final Set<String> packages) {
        final Notification notification = notificationBuilder
                .setContentTitle("Apps pending hibernation")
                .setContentText(Hibernation.joinAppLabels(this, packages, ','))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(null).getNotification();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }

    /**
     * Fixed id shared by updateNotification and the cancel in onDestroy.
     */
    private static final int NOTIFICATION_ID = 1;
}
