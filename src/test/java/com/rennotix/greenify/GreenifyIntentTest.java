package com.rennotix.greenify;

import static com.rennotix.greenify.GreenifyDevice.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.pelverix.yezi.R;
import com.pelverix.yezi.TestApps;
import com.rennotix.greenify.analyzer.DonationManager;
import com.rennotix.greenify.analyzer.GreenifiedApps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GreenifyDevice.StoppingActivityManager.class)
public class GreenifyIntentTest {

	/**
	 * Pins the intent to whatever activity the package manager resolves for this action and
	 * package: URI, so the assertion on the component also proves the intent filter routes to
	 * GreenifyActivity.
	 */
	static Intent greenify(final String pkg) {
		final Intent intent = new Intent("com.rennotix.greenify.action.GREENIFY", Uri.parse("package:" + pkg));
		return intent.setComponent(intent.resolveActivity(app().getPackageManager()));
	}

	@After public void unpaid() {
		// null restores the default of nothing owned, so a donation set by one test cannot carry
		// into the next.
		PurchasingManager.setPurchasedSkusForTest(null);
	}

	@Test public void greenifyIntentAsksThenGreenifiesAndHibernates() throws Exception {
		TestApps.install(app(), "com.example.mail", 0);
		// Every AsyncTask then runs inline on the calling thread, so the greenify work is done by
		// the time press() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final Intent intent = greenify("com.example.mail");
		assertEquals(GreenifyActivity.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildActivity(GreenifyActivity.class, intent).setup();
		assertEquals(app().getString(R.string.dialog_greenify_confirmation_message, "mail"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		GreenifyDevice.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new GreenifiedApps(app()).contains("com.example.mail"));
		assertTrue(GreenifyDevice.isStopped("com.example.mail"));
	}

	@Test public void systemAppIsGreenifiedAndHibernatedOnlyBehindTheDonationCheck() throws Exception {
		TestApps.install(app(), "com.example.sys", ApplicationInfo.FLAG_SYSTEM);
		shadowOf(app().getPackageManager()).setSystemFeature("com.rennotix.greenify.system_apps", true);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final ActivityController<GreenifyActivity> screen = Robolectric.buildActivity(GreenifyActivity.class, greenify("com.example.sys")).setup();
		GreenifyDevice.press(AlertDialog.BUTTON_POSITIVE);
		GreenifyDevice.press(AlertDialog.BUTTON_NEGATIVE);		// "Add anyway"
		assertEquals(app().getString(R.string.dialog_greenifying_system_apps), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(new GreenifiedApps(app()).contains("com.example.sys"));

		// Donated through the app store's in-app purchase.
		TestApps.install(app(), "com.amazon.venezia", 0);
		PurchasingManager.setPurchasedSkusForTest(Collections.singleton("donation"));
		new DonationManager(app(), null).verifyDonation();
		GreenifyDevice.idle();
		// Reuses the same activity through a new intent; the same two presses now pass the
		// donation check.
		screen.newIntent(greenify("com.example.sys"));
		GreenifyDevice.press(AlertDialog.BUTTON_POSITIVE);
		GreenifyDevice.press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(new GreenifiedApps(app()).contains("com.example.sys"));
		assertTrue(GreenifyDevice.isStopped("com.example.sys"));
	}
}
