/*
 * Exercises the background side of the app with mail and chat greenified and AsyncTask work run
 * inline. It covers the cleaner scheduling a clean alarm when the screen goes off, the sentry
 * notification tied to the cleaner's life, the shortcut and the HIBERNATE broadcast, and a fired
 * Locale setting. It also covers a recorded wake-up whose receiver can be cut off and reattached
 * from the main list. Results are read back through isStopped and the app_states preferences.
 */
package com.rennotix.greenify;

import static com.rennotix.greenify.GreenifyDevice.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import com.pelverix.yezi.R;
import com.pelverix.yezi.background.BroadcastApiTest;
import com.rennotix.greenify.api.BroadcastApi;
import com.rennotix.greenify.applist.AppListAdapter.AppEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GreenifyDevice.StoppingActivityManager.class, GreenifyDevice.SyncStatus.class })
public class BackgroundTest {

	@Before public void setUp() {
		// AsyncTasks run on the calling thread so their effects are visible right after the looper
		// is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		GreenifyDevice.greenify(0, "com.example.mail", "com.example.chat");
	}

	// While the screen is interactive, starting the cleaner schedules nothing. The screen-off
	// broadcast, sent with the screen non-interactive, schedules a CLEAN_NOW alarm, and firing
	// that alarm stops both apps.
	@Test public void cleanerHibernatesAfterTheScreenTurnsOff() throws Exception {
		final ShadowPowerManager power = shadowOf(app().getSystemService(PowerManager.class));
		power.setIsInteractive(true);
		CleanerService.start(app(), true);
		// start only queues the service intent; building the service from that intent is what runs
		// onStartCommand here.
		Robolectric.buildService(CleanerService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
		final ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
		assertNull(alarms.peekNextScheduledAlarm());
		power.setIsInteractive(false);
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		GreenifyDevice.idle();
		final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals("com.rennotix.greenify.CLEAN_NOW", shadowOf(alarm.operation).getSavedIntent().getAction());
		alarms.fireAlarm(alarm);
		GreenifyDevice.idle();
		assertTrue(GreenifyDevice.isStopped("com.example.mail") && GreenifyDevice.isStopped("com.example.chat"));
		// The stored state ends in ,Hibernated after a comma-separated prefix that this test does
		// not check.
		assertTrue(app().getSharedPreferences("app_states", 0).getString("com.example.mail", "").endsWith(",Hibernated"));
	}

	@Test public void sentryNamesTheAppsStillAwakeUntilTheCleanerStops() {
		shadowOf(app().getSystemService(PowerManager.class)).setIsInteractive(true);
		CleanerService.start(app(), true);
		// Starting the cleaner also starts the sentry, after it, so the first started intent is
		// skipped to reach the sentry's.
		shadowOf(app()).getNextStartedService();	// the cleaner
		final ServiceController<SentryService> sentry = Robolectric.buildService(SentryService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		final ShadowNotificationManager notifications = shadowOf(app().getSystemService(NotificationManager.class));
		// The notification text joins the pending labels with a comma, in either order.
		assertTrue(notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("mail,chat|chat,mail"));

		CleanerService.stop(app());
		// Stopping also goes cleaner first, then sentry.
		shadowOf(app()).getNextStoppedService();	// the cleaner
		assertEquals(new ComponentName(app(), SentryService.class), shadowOf(app()).getNextStoppedService().getComponent());
		sentry.destroy();
		// With the sentry destroyed, 10 s of idling gives any pending check time to run, and the
		// count must stay zero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(0, notifications.size());
	}

	@Test public void shortcutHibernatesAllAndTheBroadcastApiOne() throws Exception {
		final Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(new ComponentName(app(), GreenifyShortcut.class));
		final GreenifyShortcut creator = Robolectric.buildActivity(GreenifyShortcut.class, create).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
		assertEquals(app().getString(R.string.app_shortcut_hibernate), shadowOf(creator).getResultIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Robolectric.buildActivity(GreenifyShortcut.class, shadowOf(creator).getResultIntent().<Intent>getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).setup();
		GreenifyDevice.idle();
		assertTrue(GreenifyDevice.isStopped("com.example.mail") && GreenifyDevice.isStopped("com.example.chat"));
		// Formatting toast_apps_hibernated with an empty argument gives its fixed prefix, so
		// startsWith checks the message without depending on the order of names.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app().getString(R.string.toast_apps_hibernated, "")));

		GreenifyDevice.greenify(0, "com.example.news", "com.example.game");
		// The HIBERNATE broadcast names one package, so only news is stopped while game, also
		// greenified, keeps running.
		app().sendBroadcast(new Intent("com.rennotix.greenify.action.HIBERNATE").setPackage(app().getPackageName()).putExtra("package", "com.example.news"));
		GreenifyDevice.idle();
		assertTrue(GreenifyDevice.isStopped("com.example.news") && ! GreenifyDevice.isStopped("com.example.game"));
	}

	// A setting bundle with a package hibernates only that app; an empty bundle falls back to all
	// greenified apps, so chat is stopped on the second fire.
	@Test public void aFiredLocaleSettingHibernatesThePickedAppOrElseAllGreenifiedApps() throws Exception {
		final Bundle picked = new Bundle();
		picked.putString("package", "com.example.mail");
		app().sendBroadcast(BroadcastApiTest.fireSetting(BroadcastApi.class, picked));
		GreenifyDevice.idle();
		assertTrue(GreenifyDevice.isStopped("com.example.mail") && ! GreenifyDevice.isStopped("com.example.chat"));
		app().sendBroadcast(BroadcastApiTest.fireSetting(BroadcastApi.class, Bundle.EMPTY));
		GreenifyDevice.idle();
		assertTrue(GreenifyDevice.isStopped("com.example.chat"));
	}

	@Test public void wakeupIsRecordedAndListedAndItsReceiverCanBeCutOff() throws Exception {
		// Registers the receiver under mail's real ApplicationInfo so the component in the wake-up
		// extra exists and its enabled state can be read and changed later.
		final ActivityInfo receiver = new ActivityInfo();
		receiver.packageName = "com.example.mail";
		receiver.name = "com.example.mail.SyncReceiver";
		receiver.applicationInfo = app().getPackageManager().getApplicationInfo("com.example.mail", 0);
		shadowOf(app().getPackageManager()).addOrUpdateReceiver(receiver);
		final ComponentName component = new ComponentName("com.example.mail", "com.example.mail.SyncReceiver");
		// Reports a broadcast wake-up from SYSTEM_UID naming SyncReceiver; mail's list row must
		// show the woken-by-broadcast text followed by [SyncReceiver].
		app().sendBroadcast(new Intent("com.rennotix.greenify.ACTION_APP_WAKEUP").setPackage(app().getPackageName()).putExtra("package", "com.example.mail")
				.putExtra("pid", 42).putExtra("uid", android.os.Process.SYSTEM_UID).putExtra("type", "broadcast").putExtra("component", component.flattenToString()));
		GreenifyDevice.idle();
		// The wake-up starts the cleaner and then the sentry, in that order.
		assertEquals(new ComponentName(app(), CleanerService.class), shadowOf(app()).getNextStartedService().getComponent());
		assertEquals(new ComponentName(app(), SentryService.class), shadowOf(app()).getNextStartedService().getComponent());

		final GreenifyActivity main = MainScreenTest.start();
		// The test uses position 1 for mail's row, both for the entry here and for the checked
		// item below.
		final AppEntry mail = (AppEntry) main.getListAdapter().getItem(1);
		assertTrue(mail.info, mail.info.matches(app().getString(R.string.app_state_woken_by_broadcast, "\\d+s") + ": \\[SyncReceiver\\]"));
		main.getListView().setItemChecked(1, true);
		// Cut-off asks for confirmation, and the positive button disables the receiver; reattach
		// needs no dialog and returns it to the default state.
		assertTrue(GreenifyDevice.select(main, R.id.action_cutoff));
		GreenifyDevice.press(AlertDialog.BUTTON_POSITIVE);
		final PackageManager pm = app().getPackageManager();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(component));
		main.getListView().setItemChecked(1, true);
		assertTrue(GreenifyDevice.select(main, R.id.action_reattach));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(component));
	}
}
