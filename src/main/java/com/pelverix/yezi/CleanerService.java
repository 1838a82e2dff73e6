/*
 * Loads the policy of greenified apps and, while the screen is off, schedules delayed hibernation
 * of the eligible ones through a wakeup alarm. Each start command reloads the policy when asked,
 * stops the service if the policy is empty, and schedules at once if the screen is already off.
 * Memory pressure with the screen off leads to the same scheduling. Scheduling stores the pending
 * package list in the clean-now broadcast intent. The service registers a receiver for that
 * broadcast, a screen-off receiver and a sync status listener, each built around this service. The
 * static helpers start and stop this service together with the sentry service, and toggle its
 * manifest component.
 */
package com.pelverix.yezi;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.pelverix.yezi.core.GreenifiedApps;
import com.pelverix.yezi.core.Hibernation;
import com.pelverix.yezi.core.HibernationStore;
import com.rennotix.common.util.BuildFlags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Background service to clean apps.
 */
public class CleanerService extends Service {

    /**
     * Starts this service and the sentry service with the same update flag. True makes each one
     * reload its policy in onStartCommand; false keeps a policy that is already loaded.
     */
    public static void startCleaner(final Context context, final boolean update) {
        context.startService(new Intent(context, CleanerService.class).putExtra("update", update));
        context.startService(new Intent(context, SentryService.class).putExtra("update", update));
    }

    /**
     * Stops both services that startCleaner starts.
     */
    public static void stopCleaner(final Context context) {
        context.stopService(new Intent(context, CleanerService.class));
        context.stopService(new Intent(context, SentryService.class));
    }

    /**
     * Enables this service's manifest component without killing the app. disableComponent below is
     * its counterpart.
     */
    public static void enableComponent(final Context context) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, CleanerService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static void disableComponent(final Context context) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, CleanerService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Any state other than explicitly disabled counts as enabled, so the default state reports
     * true.
     */
    public static boolean isComponentEnabled(final Context context) {
        final ComponentName component = new ComponentName(context, CleanerService.class);
        return PackageManager.COMPONENT_ENABLED_STATE_DISABLED != context.getPackageManager().getComponentEnabledSetting(component);
    }

    private static final String packageName = CleanerService.class.getPackage().getName();
    /**
     * The action is this class's package name plus a suffix. It is used both for the alarm
     * broadcast and for the clean-now receiver's filter.
     */
    public static final String cleanNowAction = packageName + ".CLEAN_NOW";

    PowerManager powerManager;
    HibernationStore wakeupLogger;
    PowerManager.WakeLock wakeLock;

    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    /**
     * A single broadcast intent reused by every scheduling call. scheduleHibernation adds the
     * pending package list to it before it rebuilds alarmIntent.
     */
    private Intent checkIntent;
    /**
     * Handle returned when the sync status listener is added. onDestroy needs it to remove that
     * listener.
     */
    private Object statusListener;

    private Notification.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * The runnable and both receivers each receive this service. The handler binds to the looper
     * of the creating thread, which for a service is the main thread.
     */
    final Runnable cleanRunnable = new SyncCompletionRunnable(this);
    private final BroadcastReceiver screenOffReceiver = new CleanerTriggerReceiver(this);
    private final BroadcastReceiver cleanNowReceiver = new PendingPackagesReceiver(this);

    final Handler handler = new Handler();

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeupLogger = new HibernationStore(this);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Cleaner");

        checkIntent = new Intent(cleanNowAction).setPackage(getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT makes every getBroadcast here refer to the same
        // pending intent. Cancelling it therefore clears any alarm left by an earlier instance of
        // the service.
        alarmIntent = PendingIntent.getBroadcast(this, 0, checkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(alarmIntent);

        notificationBuilder = new Notification.Builder(this);

        // These receivers are registered at runtime, so they work only while this service lives.
        // onDestroy unregisters both.
        registerReceiver(cleanNowReceiver, new IntentFilter(cleanNowAction));
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        // Watches changes in active-sync state. The returned handle is kept so the listener can be
        // removed later.
        statusListener = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, new SyncStatusListener(this));
    }

    @Override
    public void onDestroy() {
        Log.i("Cleaner", "Service is stopped.");

        // Cancels any pending alarm so that no clean-now broadcast is scheduled after the service
        // stops.
        alarmManager.cancel(alarmIntent);
        if (statusListener != null)
            ContentResolver.removeStatusChangeListener(statusListener);

        unregisterReceiver(screenOffReceiver);
        unregisterReceiver(cleanNowReceiver);
    }

    /** Current cleaner policy. */
    private GreenifiedApps policy;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // && binds tighter than ||. The policy is therefore reloaded on first start, or when the
        // intent's update flag is true, and a missing flag counts as true. A sticky restart with a
        // null intent keeps the existing policy.
        if (policy == null || intent != null && intent.getBooleanExtra("update", true))
            policy = new GreenifiedApps(this);
        // stopSelf only requests the stop, so the logging and scheduling below still run for this
        // call.
        if (policy.isEmpty())
            stopSelf();

        // A null intent means the system restarted this sticky service.
        final boolean screenOn = powerManager.isScreenOn();
        if (intent == null)
            Log.w("Cleaner", "Service is restarted when screen is " + (screenOn ? "on." : "off."));
        else
            Log.i("Cleaner", "Service is started.");

        // If the screen is already off, scheduling happens now instead of waiting for a screen-off
        // event.
        if (! screenOn) scheduleHibernation();
        // Sticky: if the system kills the service, it restarts it and calls onStartCommand with a
        // null intent.
        return START_STICKY;
    }

    @Override
    public void onTrimMemory(final int level) {
        // Trim levels below TRIM_MEMORY_MODERATE return early; moderate and more severe levels go
        // on to the screen check.
        if (level < TRIM_MEMORY_MODERATE) return;
        cleanOnMemoryPressure(level);
    }

    @Override
    public void onLowMemory() {
        cleanOnMemoryPressure(9);
    }

    /**
     * Schedules only while the screen is off. The level argument does not change the outcome.
     */
    private void cleanOnMemoryPressure(final int level) {
        if (! powerManager.isScreenOn()) scheduleHibernation();
    }

    /**
     * Builds a new set from the policy's package names and lets the postponement check filter it.
     * If any package remains, the list is stored in the reused intent and a wakeup alarm is set
     * POSTPONE_DURATION from now. Returns true only when an alarm was set, and false when no
     * policy is loaded or nothing is left.
     */
    final boolean scheduleHibernation() {
        if (policy == null) return false;
        final long startNanos = System.nanoTime();
        final Set<String> pending = new HashSet<String>(policy.getPackageNames());
        Hibernation.getPostponementReasons(CleanerService.this, pending);  // Filter out ineligible package
        // Nanoseconds divided by 1,000,000 give whole milliseconds, so 2,500,000 ns logs as 2 ms.
        Log.v("Cleaner", "Cleaner check spent " + (System.nanoTime() - startNanos) / 1000000 + " ms");
        if (! pending.isEmpty()) {
            Log.i("Cleaner", "Schedule hibernation in " + POSTPONE_DURATION / 1000 + "s : " + pending);
            // The new list replaces any earlier one in the intent. Rebuilding with
            // FLAG_UPDATE_CURRENT carries the new extras, and set() with an equal pending intent
            // replaces the previous alarm, so only the latest list fires.
            checkIntent.putStringArrayListExtra("pending-pkgs", new ArrayList<>(pending));
            alarmIntent = PendingIntent.getBroadcast(this, 0, checkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device when the alarm
            // is due.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + POSTPONE_DURATION, alarmIntent);
            return true;
        }
        return false;
    }

    /**
     * Posts only in debug builds. For example, 3 hibernated packages with remaining 2 give the
     * title '3 hibernated (2)'; remaining 0 adds no suffix.
     */
    final void notifyHibernated(Context context, final Collection<String> pending, final boolean success, final int remaining) {
        if (! BuildFlags.DEBUG) return;
        final String pkg_list = Hibernation.joinAppLabels(context, pending, ',');
        final String remaining_text = remaining == 0 ? "" : " (" + remaining + ")";
        if (success) showNotification(R.drawable.ic_action_hibernate, pending.size() + " hibernated" + remaining_text, pkg_list);
        else showNotification(android.R.drawable.stat_notify_error, "Fail to hibernate" + remaining_text, pkg_list);
    }

    private void showNotification(final int icon, final String title, final String text) {
        final Notification notification = notificationBuilder
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(title + "\n" + text)
                .getNotification();
        // The notification manager is fetched on first use and then kept.
        if (notificationManager == null) notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Each build returns a new Notification object, so the identity hash gives a separate id
        // per call, and earlier notifications stay rather than being replaced.
        notificationManager.notify(System.identityHashCode(notification), notification);
    }

    /**
     * 180 × 1000 = 180,000 ms, which is three minutes. The scheduling log divides by 1000 and
     * prints 180s.
     */
    private static final long POSTPONE_DURATION = 180 * 1000L;
}
