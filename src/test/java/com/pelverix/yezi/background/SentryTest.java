/*
 * Checks that starting the cleaner with the screen on also starts SentryService with an update
 * extra. It then checks that the sentry posts a notification naming the greenified app not yet
 * hibernated. Finally, stopping the cleaner must stop the sentry, and once the sentry is destroyed
 * its notification must stay gone.
 */
package com.pelverix.yezi.background;

import static com.pelverix.yezi.background.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.pelverix.yezi.CleanerService;
import com.pelverix.yezi.SentryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SentryTest {

	@Test public void startedWithTheCleanerItNamesTheAppsStillAwakeUntilTheCleanerStops() throws Exception {
		Device.greenify(0, "com.example.mail");
		Device.screenOn(true);
		CleanerService.startCleaner(app(), false);
		final Intent start = Device.started(SentryService.class).get(0);
		assertTrue(start.hasExtra("update"));
		// startCommand(0, 1) delivers the captured start intent with start id 1, as the system
		// would after startService.
		final ServiceController<SentryService> sentry = Robolectric.buildService(SentryService.class, start).create().startCommand(0, 1);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));	// the check: mail is pending hibernation
		final ShadowNotificationManager notifications = shadowOf(app().getSystemService(NotificationManager.class));
		final Notification posted = notifications.getAllNotifications().get(0);
		assertEquals("Apps pending hibernation", posted.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals("mail", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		CleanerService.stopCleaner(app());
		// Stopping the cleaner may stop more than one service, so every stopped intent is drained
		// and the sentry only needs to be among them.
		boolean stopped = false;
		for (Intent stop; (stop = shadowOf(app()).getNextStoppedService()) != null; )
			stopped |= new ComponentName(app(), SentryService.class).equals(stop.getComponent());
		assertTrue(stopped);
		sentry.destroy();	// as the system does with a stopped service
		// Idles 10 s, twice the wait that produced the first notification, so any check still
		// scheduled after destroy would have had time to repost.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(0, notifications.size());	// gone, and no later check brings it back
	}
}
