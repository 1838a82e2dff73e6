package com.pelverix.yezi;

import android.app.Notification;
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
        final IntentFilter filter_user_present = new IntentFilter(Intent.ACTION_USER_PRESENT);
        filter_user_present.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(userPresentReceiver, filter_user_present);
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (policy == null || intent != null && intent.getBooleanExtra("update", true))
            policy = new GreenifiedApps(this);
        if (policy.isEmpty())
            stopSelf();
        if (intent == null)
            Log.w("Sentry", "Service is restarted.");
        else
            Log.i("Sentry", "Service is started.");
        scheduleCheck();
        return START_STICKY;
    }

    final void scheduleCheck() {
        handler.removeCallbacks(checkRunnable);
        handler.postDelayed(checkRunnable, 5 * 1000L);
    }

    void updateNotification(final Set<String> packages) {
        notificationBuilder
                .setContentTitle("Apps pending hibernation")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(null);
    }
}
