package com.pelverix.yezi.background;

import static com.pelverix.yezi.background.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.pelverix.yezi.CleanerService;
import com.pelverix.yezi.SentryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SentryTest {

	@Test public void startedWithTheCleanerItChecksWhileTheScreenIsOn() throws Exception {
		Device.greenify(0, "com.example.mail");
		Device.screenOn(true);
		CleanerService.startCleaner(app(), false);
		final Intent start = Device.started(SentryService.class).get(0);
		assertTrue(start.hasExtra("update"));
		final SentryService sentry = Robolectric.buildService(SentryService.class, start).create().startCommand(0, 1).get();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));	// the check: mail is pending hibernation
		final Field builder = SentryService.class.getDeclaredField("notificationBuilder");
		builder.setAccessible(true);
		assertEquals("Apps pending hibernation", ((Notification.Builder) builder.get(sentry)).build().extras.getCharSequence(Notification.EXTRA_TITLE));

		CleanerService.stopCleaner(app());
		boolean stopped = false;
		for (Intent stop; (stop = shadowOf(app()).getNextStoppedService()) != null; )
			stopped |= new ComponentName(app(), SentryService.class).equals(stop.getComponent());
		assertTrue(stopped);
	}
}
