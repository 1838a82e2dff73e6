/*
 * Drives GreenifyShortcut through its three entry intents: creating a launcher shortcut, opening
 * that shortcut, and editing a Locale plug-in setting. Opening the shortcut toasts when nothing is
 * greenified and otherwise hibernates every greenified app. AsyncTask work runs inline and the
 * looper is idled so the stops and the toast land before the asserts. The setting path starts an
 * activity picker, then either returns a bundle and blurb for a user app or cancels with a toast
 * for a system app.
 */
package com.pelverix.yezi.background;

import static com.pelverix.yezi.background.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.pelverix.yezi.GreenifyShortcut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.StoppingActivityManager.class)
public class ShortcutTest {

	/**
	 * Explicit component for the app's own shortcut activity, used by both tests so the built
	 * intents resolve to GreenifyShortcut.
	 */
	private static final ComponentName SHORTCUT = new ComponentName("com.pelverix.yezi", GreenifyShortcut.class.getName());

	@Test public void theCreatedShortcutHibernatesAllGreenifiedApps() throws Exception {
		final ShadowActivity create = shadowOf(Robolectric.buildActivity(GreenifyShortcut.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(SHORTCUT)).setup().get());
		assertEquals(Activity.RESULT_OK, create.getResultCode());
		assertEquals("Hibernate now", create.getResultIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		final Intent shortcut = create.getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

		Robolectric.buildActivity(GreenifyShortcut.class, shortcut).setup();
		assertEquals("No apps to hibernate", ShadowToast.getTextOfLatestToast());

		Device.greenify(0, "com.example.mail", "com.example.chat");
		// Runs AsyncTask bodies on the calling thread so hibernation happens inside setup rather
		// than on a pool thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.buildActivity(GreenifyShortcut.class, shortcut).setup();
		Device.idle();
		assertTrue(Device.isStopped("com.example.mail") && Device.isStopped("com.example.chat"));
		// Accepts either order, so the test does not depend on the order in which the greenified
		// apps are processed.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("Hibernated: (mail,chat|chat,mail)"));
	}

	@Test public void aLocaleSettingNamesAPickedCandidateAndRefusesOthers() throws Exception {
		Device.greenify(0, "com.example.mail");
		Device.greenify(ApplicationInfo.FLAG_SYSTEM, "com.example.settings");	// a system app: a paid feature
		// Registers a Main activity for each package so both can be answered from the picker as
		// components.
		for (final String pkg : new String[] { "com.example.mail", "com.example.settings" })
			shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Main"));

		final Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").setComponent(SHORTCUT);
		GreenifyShortcut locale = Robolectric.buildActivity(GreenifyShortcut.class, edit).setup().get();
		final Intent pick = shadowOf(locale).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
		// Answers the picker with mail's component; the activity finishes OK, puts the package
		// into the plug-in bundle and puts the label into the blurb.
		shadowOf(locale).receiveResult(pick, Activity.RESULT_OK, new Intent().setComponent(new ComponentName("com.example.mail", "com.example.mail.Main")));
		assertEquals(Activity.RESULT_OK, shadowOf(locale).getResultCode());
		final Bundle bundle = shadowOf(locale).getResultIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		assertEquals("com.example.mail", bundle.getString("package"));
		assertEquals("mail", String.valueOf(shadowOf(locale).getResultIntent().getCharSequenceExtra("com.twofortyfouram.locale.intent.extra.BLURB")));

		// A fresh activity for the same edit intent, answered with the system app this time, which
		// ends with RESULT_CANCELED and a refusal toast.
		locale = Robolectric.buildActivity(GreenifyShortcut.class, edit).setup().get();
		shadowOf(locale).receiveResult(shadowOf(locale).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setComponent(new ComponentName("com.example.settings", "com.example.settings.Main")));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(locale).getResultCode());
		assertEquals("settings is ingreenifiable.", ShadowToast.getTextOfLatestToast());
	}
}
