/*
 * Checks the broadcast entry points that hibernate apps: the HIBERNATE action, and a plug-in
 * fire-setting intent that carries a saved bundle. In both cases a named package is force-stopped
 * on its own, and an intent without a package stops every greenified app. Async tasks run inline
 * and the force-stop shadow sets FLAG_STOPPED, so Device.isStopped can be checked right after
 * idling.
 */
package com.pelverix.yezi.background;

import static com.pelverix.yezi.background.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.pelverix.yezi.api.BroadcastApi;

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
		// The toast shows the label that install() set, which is the last part of the package
		// name.
		assertEquals("Hibernated: mail", ShadowToast.getTextOfLatestToast());

		// This intent has no package extra, so chat is stopped as well; mail was already stopped.
		app().sendBroadcast(new Intent("com.pelverix.yezi.action.HIBERNATE"));
		Device.idle();
		assertTrue(Device.isStopped("com.example.chat"));
		assertEquals("Hibernated: chat", ShadowToast.getTextOfLatestToast());
	}

	/** As Locale fires a setting that GreenifyShortcut saved: to the copy's receiver that the manifest lists for it, with the saved bundle. */
	public static Intent fireSetting(final Class<?> receiver, final Bundle setting) {
		// setPackage limits both the receiver query and the broadcast to this app's own receivers.
		final Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").setPackage(app().getPackageName());
		// The class is set only when the manifest lists the given receiver for this action;
		// otherwise the intent stays addressed to the package alone.
		for (final ResolveInfo found : app().getPackageManager().queryBroadcastReceivers(fire, 0))
			if (found.activityInfo.name.equals(receiver.getName())) fire.setClassName(app(), receiver.getName());
		return fire.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", setting);
	}

	@Test public void aFiredLocaleSettingHibernatesThePickedAppOrElseAllGreenifiedApps() throws Exception {
		Device.greenify(0, "com.example.mail", "com.example.chat", "com.example.news");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final Bundle picked = new Bundle();
		picked.putString("package", "com.example.mail");

		app().sendBroadcast(fireSetting(BroadcastApi.class, picked));
		Device.idle();
		assertTrue(Device.isStopped("com.example.mail"));
		assertFalse(Device.isStopped("com.example.chat") || Device.isStopped("com.example.news"));

		// Bundle.EMPTY names no package, so the remaining greenified apps are all stopped.
		app().sendBroadcast(fireSetting(BroadcastApi.class, Bundle.EMPTY));
		Device.idle();
		assertTrue(Device.isStopped("com.example.chat") && Device.isStopped("com.example.news"));
	}
}
