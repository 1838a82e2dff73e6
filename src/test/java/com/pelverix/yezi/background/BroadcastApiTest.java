package com.pelverix.yezi.background;

import static com.pelverix.yezi.background.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.StoppingActivityManager.class)
public class BroadcastApiTest {

	@Test public void hibernatesTheNamedPackageOrElseAllGreenifiedApps() throws Exception {
		Device.greenify(0, "com.example.mail", "com.example.chat");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		app().sendBroadcast(new Intent("com.pelverix.yezi.action.HIBERNATE").putExtra("package", "com.example.mail"));
		Device.idle();
		assertTrue(Device.isStopped("com.example.mail"));
		assertFalse(Device.isStopped("com.example.chat"));
		assertEquals("Hibernated: mail", ShadowToast.getTextOfLatestToast());

		app().sendBroadcast(new Intent("com.pelverix.yezi.action.HIBERNATE"));
		Device.idle();
		assertTrue(Device.isStopped("com.example.chat"));
		assertEquals("Hibernated: chat", ShadowToast.getTextOfLatestToast());
	}
}
