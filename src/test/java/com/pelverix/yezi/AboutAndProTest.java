/*
 * Robolectric tests of the About screen opened from the main screen's menu, and of the
 * experimental features entry. The about() helper builds GreenifyActivity, clicks the About menu
 * item, builds AboutDialog from the intent that click recorded, and returns the preference
 * fragment that holds the entries. The tests then click entries and check the store page that
 * opens, the donation title before and after a reported purchase, the analytics opt-out, and that
 * only the device owner gets the experimental screen. Test purchases are set on the static
 * PurchasingManager and cleared after each test.
 */
package com.pelverix.yezi;

import static com.pelverix.yezi.TestApps.idle;
import static com.pelverix.yezi.TestApps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.pelverix.yezi.analytics.Analytics;
import com.pelverix.yezi.pro.ExperimentalFeatureSetting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AboutAndProTest {

	final Application app = RuntimeEnvironment.getApplication();
	GreenifyActivity main;

	@After public void unpaid() {
		// PurchasingManager keeps test purchases in static state, so clearing them here keeps a
		// donation set by one test out of the next.
		PurchasingManager.setPurchasedSkusForTest(null);
	}

	/** Opens About from the main screen's menu, the store named having installed this app. */
	PreferenceFragment about(final String installer) {
		// AsyncTasks run inline on the calling thread, so their results are in place before the
		// assertions read them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A null installer leaves the installer unset, which the donation test relies on.
		if (installer != null) app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
		main = Robolectric.buildActivity(GreenifyActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_about);
		// Clicking the menu only records the start intent; the About activity is built from that
		// intent so it sees the same extras.
		final Activity about = Robolectric.buildActivity(AboutDialog.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		// The About entries live in the fragment placed at android.R.id.content.
		return (PreferenceFragment) about.getFragmentManager().findFragmentById(android.R.id.content);
	}

	static void click(final PreferenceFragment about, final String key) {
		// Clicking through the fragment's preference screen runs the same handler a tap would, and
		// idle() then flushes any work the click posted.
		about.findPreference(key).performClick(about.getPreferenceScreen());
		idle();
	}

	static String storePage(final Activity activity) {
		// getNextStartedActivity consumes the recorded intent, so each call to this helper checks
		// one start.
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test public void versionOpensThisAppsStorePageForAmazonInstalls() {
		final PreferenceFragment about = about("com.amazon.venezia");
		click(about, "version");
		assertEquals("market://details?id=" + app.getPackageName(), storePage(about.getActivity()));
	}

	@Test public void unpaidDonationFromPlayLeadsToTheProStorePage() {
		final PreferenceFragment about = about("com.android.vending");
		click(about, "donation");
		// Item 1 of the donation choices, confirmed with the positive button, opens the pro
		// package's store page; with no purchase the entry keeps its plain title.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.pelverix.yezi.pro", storePage(about.getActivity()));
		assertEquals(app.getString(R.string.about_donation_title), about.findPreference("donation").getTitle());
	}

	@Test public void donatedStateShowsOnlyOnceTheStoreReportsThePurchase() {
		// A first About with no reported purchase shows the plain title; a second About built
		// after the store reports the "donation" SKU shows the donated title and can no longer be
		// selected.
		TestApps.install(app, "com.amazon.venezia", 0);
		assertEquals(app.getString(R.string.about_donation_title), about(null).findPreference("donation").getTitle());

		PurchasingManager.setPurchasedSkusForTest(Collections.singleton("donation"));
		final Preference donation = about(null).findPreference("donation");
		assertEquals(app.getString(R.string.about_donation_title_donated), donation.getTitle());
		assertFalse(donation.isSelectable());
	}

	@Test public void analyticsOptOutAndOptIn() {
		final PreferenceFragment about = about("com.android.vending");
		click(about, "analytics");
		// The neutral button opts out and the positive button opts back in; a fresh Analytics
		// object reads the stored choice each time.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(new Analytics(app).isOptedOut());
		click(about, "analytics");
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new Analytics(app).isOptedOut());
	}

	@Test public void experimentalFeaturesOpenForTheOwnerWithASwitchPerPatch() {
		// One boolean and one string preference are stored, so the screen should show exactly one
		// switch, for the boolean.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("some_patch", true).putString("not_a_patch", "x").commit();
		about(null);	// the about screen's own entries stay out of the patches
		shadowOf(main).clickMenuItem(R.id.menu_experimental_features);
		final Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ExperimentalFeatureSetting.class.getName(), started.getComponent().getClassName());
		final ExperimentalFeatureSetting labs = Robolectric.buildActivity(ExperimentalFeatureSetting.class, started).setup().get();
		assertEquals(1, labs.getPreferenceScreen().getPreferenceCount());
		assertTrue(((CheckBoxPreference) labs.getPreferenceScreen().findPreference("some_patch")).isChecked());

		// Android gives each user a block of 100000 uids, so this uid belongs to user 11 rather
		// than the device owner.
		ShadowProcess.setUid(1_100_000);
		shadowOf(main).clickMenuItem(R.id.menu_experimental_features);
		// For a user other than the owner the menu item starts nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
