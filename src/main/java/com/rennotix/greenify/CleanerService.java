/*
 * Background service that, while the screen is off, arms a wake-up alarm to hibernate greenified
 * apps three minutes later. onStartCommand loads the greenified app list, stops the service when
 * that list is empty, and calls scheduleHibernation if the screen is off; memory-trim callbacks do
 * the same screen-off check. scheduleHibernation keeps the apps left after
 * Hibernator.findForegroundReasons and stores them as the "pending-pkgs" extra on the CLEAN_NOW
 * broadcast that the alarm fires, and that broadcast goes to the receiver registered here.
 * notifyResult turns a hibernation outcome into a notification in debug builds. start and stop
 * drive this service together with SentryService, while enable, disable and isEnabled act on this
 * service's manifest component only.
 */
package com.rennotix.greenify;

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

import com.pelverix.yezi.R;
import com.rennotix.common.util.BuildFlags;
import com.rennotix.greenify.analyzer.AppStateStore;
import com.rennotix.greenify.analyzer.GreenifiedApps;
import com.rennotix.greenify.analyzer.Hibernator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class CleanerService extends Service {

	/**
	 * Taken from the Java package of this class, so the action below becomes
	 * "com.rennotix.greenify.CLEAN_NOW".
	 */
	private static final String packageName = CleanerService.class.getPackage().getName();

	/**
	 * The same action names the alarm's broadcast and the filter of cleanReceiver, so the two must
	 * stay equal.
	 */
	public static final String CLEAN_NOW_ACTION = packageName + ".CLEAN_NOW";

	final Runnable cleanRunnable = new BackgroundSyncChecker(this);

	final Handler handler = new Handler();
	private NotificationManager notificationManager;
	private Object statusChangeListener;
	private AlarmManager alarmManager;
	private PendingIntent cleanPendingIntent;
	private Intent cleanIntent;
	private Notification.Builder notificationBuilder;
	/**
	 * These package-private fields are reachable by the helper objects in this package that are
	 * constructed with this service.
	 */
	PowerManager powerManager;
	AppStateStore wakeupLogger;
	PowerManager.WakeLock wakeLock;
	private GreenifiedApps appManager;

	@Override
	public void onCreate() {
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeupLogger = new AppStateStore(this);
		// A partial wake lock keeps the CPU running with the screen off; it is only created here,
		// not acquired.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Cleaner");

		// setPackage limits the broadcast to receivers in this app.
		cleanIntent = new Intent(CLEAN_NOW_ACTION).setPackage(this.getPackageName());
		cleanPendingIntent = PendingIntent.getBroadcast(this, 0, cleanIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Cancels any alarm still armed by an earlier instance for an equal intent, so a stale
		// pending list is not hibernated.
		alarmManager.cancel(cleanPendingIntent);

		notificationBuilder = new Notification.Builder(this);
		registerReceiver(cleanReceiver, new IntentFilter(CLEAN_NOW_ACTION));
		registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		// The returned handle is kept so that onDestroy can remove the sync observer; both
		// receivers registered above are also unregistered there.
		statusChangeListener = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, new SyncIdleObserver(this));
	}

	@Override
	public void onDestroy() {
		Log.i("Cleaner", "Service is stopped.");
		alarmManager.cancel(cleanPendingIntent);
		if (statusChangeListener != null) ContentResolver.removeStatusChangeListener(statusChangeListener);
		unregisterReceiver(screenOffReceiver);
		unregisterReceiver(cleanReceiver);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Precedence is null-or-(intent and extra): the list is rebuilt on first start or when the
		// "update" extra is true or absent, while a sticky restart with a null intent keeps the
		// loaded list. For example start(context, false) reuses the cached list.
		if (appManager == null || intent != null && intent.getBooleanExtra("update", true))
			appManager = new GreenifiedApps(this);
		if (appManager.isEmpty()) stopSelf();

		boolean screenOn = powerManager.isScreenOn();
		if (intent == null) Log.w("Cleaner", "Service is restarted when screen is " + (screenOn ? "on." : "off."));
		else Log.i("Cleaner", "Service is started.");
		if (!screenOn) scheduleHibernation();
		// START_STICKY makes the system restart the service with a null intent, which the checks
		// above handle.
		return START_STICKY;
	}

	public static void start(final Context context, boolean update) {
		context.startService(new Intent(context, CleanerService.class).putExtra("update", update));
		context.startService(new Intent(context, SentryService.class).putExtra("update", update));
	}

	public static void stop(final Context context) {
		context.stopService(new Intent(context, CleanerService.class));
		context.stopService(new Intent(context, SentryService.class));
	}

	public static void enable(final Context context) {
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, CleanerService.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	public static void disable(final Context context) {
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, CleanerService.class),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	public static boolean isEnabled(final Context context) {
		ComponentName component = new ComponentName(context, CleanerService.class);
		// Counts the default state as enabled; only an explicit DISABLED setting returns false.
		return PackageManager.COMPONENT_ENABLED_STATE_DISABLED != context.getPackageManager().getComponentEnabledSetting(component);
	}

	@Override
	public void onTrimMemory(final int level) {
		// Only TRIM_MEMORY_MODERATE (60) and higher, such as TRIM_MEMORY_COMPLETE (80), trigger
		// the screen-off check; lighter levels are ignored.
		if (level >= TRIM_MEMORY_MODERATE)
			cleanIfScreenOff(level);
	}

	@Override
	public void onLowMemory() {
		// A low-memory callback takes the same path as a heavy trim.
		cleanIfScreenOff(9);
	}

	private void cleanIfScreenOff(final int level) {
		if (! powerManager.isScreenOn()) {
			scheduleHibernation();
		}
	}

	private final BroadcastReceiver screenOffReceiver = new CleanerTriggerReceiver(this);

	/**
	 * Returns false when no list is loaded or nothing is left to hibernate, and true once the
	 * alarm is armed.
	 */
	final boolean scheduleHibernation() {
		if (appManager == null) return false;

		long start = System.nanoTime();
		// Copied into a new set before filtering; the set left after findForegroundReasons is what
		// gets scheduled.
		final Set<String> runningApps = new HashSet<>(appManager.getPackageNames());
		Hibernator.findForegroundReasons(this, runningApps);

		long elapsed = System.nanoTime() - start;
		// Integer division turns nanoseconds into whole milliseconds, for example 2,600,000 ns
		// logs as 2 ms.
		Log.v("Cleaner", "Cleaner check spent " + elapsed / 1000000L + " ms");

		if (runningApps.isEmpty()) return false;
		Log.i("Cleaner", "Schedule hibernation in 180s : " + runningApps);
		cleanIntent.putStringArrayListExtra("pending-pkgs", new ArrayList<>(runningApps));
		// FLAG_UPDATE_CURRENT with request code 0 swaps the extras into the existing
		// PendingIntent, and because the PendingIntent is equal, the set below replaces any
		// earlier alarm instead of adding another.
		cleanPendingIntent = PendingIntent.getBroadcast(CleanerService.this, 0, cleanIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 180000 ms is 180 s on the elapsed-realtime clock; the WAKEUP type fires even while the
		// device sleeps.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 180000L, cleanPendingIntent);
		return true;
	}

	private final BroadcastReceiver cleanReceiver = new PendingPackagesReceiver(this);

	final void notifyResult(final Context context, final Collection<String> hibernatingApps, final boolean succeed, final int pendingCount) {
		// Release builds skip the result notification entirely.
		if (! BuildFlags.DEBUG) return;
		String apps = Hibernator.getAppLabels(context, hibernatingApps, ',');
		// A non-zero pendingCount adds a suffix, for example 3 hibernated with 2 pending gives the
		// title "3 hibernated (2)".
		String pending = pendingCount == 0 ? "" : " (" + pendingCount + ")";
		if (succeed) showNotification(R.drawable.ic_action_hibernate, hibernatingApps.size() + " hibernated" + pending, apps);
		else showNotification(android.R.drawable.stat_notify_error, "Fail to hibernate" + pending, apps);
	}

	private void showNotification(final int icon, final String title, final String content) {
		final Notification notification = notificationBuilder
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(content)
				.setTicker(title + "\n" + content)
				.getNotification();
		// The notification manager is fetched on first use and then cached.
		if (notificationManager == null)
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The identity hash of each freshly built Notification serves as its id, so successive
		// results usually stack instead of replacing one another.
		notificationManager.notify(System.identityHashCode(notification), notification);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Returning null means the service cannot be bound and is used only through start and
		// stop.
		return null;
	}
}
