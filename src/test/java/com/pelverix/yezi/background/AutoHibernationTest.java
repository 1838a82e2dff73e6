/*
 * Runs the cleaner service through a screen-off cycle on a simulated device with two greenified
 * apps, one of them persistent so that a force-stop does not leave it stopped. It then checks the
 * alarm that gets scheduled, what firing that alarm does to each app and to the stored states, and
 * that later triggers reschedule only the app still running. The shadows in the config make a
 * force-stop set FLAG_STOPPED, and they keep the sync status listeners that the test calls
 * directly.
 */
package com.pelverix.yezi.background;

import static com.pelverix.yezi.background.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.pelverix.yezi.CleanerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Device.StoppingActivityManager.class, Device.SyncStatus.class })
public class AutoHibernationTest {

	@Test public void screenOffSchedulesCleanNowWhichHibernatesAndRetriesFailures() throws Exception {
		Device.greenify(0, "com.example.mail");
		Device.greenify(ApplicationInfo.FLAG_PERSISTENT, "com.example.chat");	// comes back after a force-stop
		Device.screenOn(true);
		CleanerService.startCleaner(app(), true);
		// The service is built from the intent that startCleaner really started, so the command
		// sees whatever extras that call put in; started() also drains the queue of started
		// services.
		final ServiceController<CleanerService> cleaner = Robolectric.buildService(CleanerService.class, Device.started(CleanerService.class).get(0)).create().startCommand(0, 1);
		final ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
		// While the screen is on, no alarm exists yet.
		assertNull(alarms.peekNextScheduledAlarm());

		// The power manager is set non-interactive before the broadcast, so any screen check made
		// while the broadcast is handled reads it as off.
		Device.screenOn(false);
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Device.idle();
		final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		final Intent cleanNow = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("com.pelverix.yezi.CLEAN_NOW", cleanNow.getAction());
		// The two lists are compared as sets, so the order of the pending packages does not
		// matter.
		assertEquals(new HashSet<>(Arrays.asList("com.example.mail", "com.example.chat")), new HashSet<>(cleanNow.getStringArrayListExtra("pending-pkgs")));

		// Running async tasks inline lets the hibernation work finish inside the alarm firing and
		// the idle that follows.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		alarms.fireAlarm(alarm);
		Device.idle();
		assertTrue(Device.isStopped("com.example.mail"));
		final SharedPreferences states = app().getSharedPreferences("app_states", 0);
		assertTrue(states.getString("com.example.mail", "").endsWith(",Hibernated"));
		assertTrue(states.getString("com.example.chat", "").endsWith(",HibernationFailed"));
		int attempts = 0;
		for (final ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cleaner")) if (item.msg.startsWith("Failed to hibernatize")) attempts++;
		// Counts failure messages under the Cleaner tag and requires exactly two of them, matching
		// the retry named in the test.
		assertEquals(2, attempts);
		// The wake lock must be released once the work ends.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Memory pressure and a finished sync reschedule, now only for the app still running.
		cleaner.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
		// getNextScheduledAlarm removes the alarm it returns, unlike peek, so the check after the
		// sync callback can only see an alarm scheduled afterwards.
		assertEquals(List.of("com.example.chat"), shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getStringArrayListExtra("pending-pkgs"));
		Device.SyncStatus.listeners.get(0).onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
		// Moves the main looper clock on by 3 seconds, so a delayed reschedule posted by the sync
		// callback gets to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(List.of("com.example.chat"), shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getStringArrayListExtra("pending-pkgs"));
	}
}
