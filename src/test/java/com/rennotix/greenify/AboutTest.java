/*
 * Opens the About screen from the main menu and exercises its donation and analytics preferences.
 * open() starts the main screen, picks the about menu item, builds the started AboutDialog and
 * returns its SettingsFragment. click() passes a preference to the fragment's tree-click handler
 * as a tap would. The @After hook clears purchased SKUs so a donation set in one test does not
 * leak into the next.
 */
package com.rennotix.greenify;

import static com.rennotix.greenify.GreenifyDevice.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.pelverix.yezi.R;
import com.pelverix.yezi.TestApps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	static AboutDialog.SettingsFragment open() {
		final GreenifyActivity main = MainScreenTest.start();
		GreenifyDevice.select(main, R.id.menu_about);
		final AboutDialog about = Robolectric.buildActivity(AboutDialog.class, GreenifyDevice.nextStarted()).setup().get();
		GreenifyDevice.idle();
		return (AboutDialog.SettingsFragment) about.getFragmentManager().findFragmentById(android.R.id.content);
	}

	static void click(final PreferenceFragment about, final String key) {
		about.onPreferenceTreeClick(about.getPreferenceScreen(), about.findPreference(key));
	}

	@After public void unpaid() {
		PurchasingManager.setPurchasedSkusForTest(null);
	}

	/**
	 * In the analytics dialog the neutral button opts out and the positive one opts in; when a tap
	 * has flipped the switch off, both OK and cancelling the dialog leave it checked.
	 */
	@Test public void analyticsOptOutAndInAndTheDonationStaysUnpaid() {
		final AboutDialog.SettingsFragment about = open();
		assertEquals(app().getString(R.string.about_donation_title), about.findPreference("donation").getTitle());
		click(about, "donation");		// not installed from the store that takes donations: offers the pro app's page
		GreenifyDevice.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.rennotix.greenify.pro", GreenifyDevice.nextStarted().getDataString());

		click(about, "analytics");
		GreenifyDevice.press(AlertDialog.BUTTON_NEUTRAL);		// opt out
		assertTrue(about.analytics.isOptedOut());
		click(about, "analytics");
		GreenifyDevice.press(AlertDialog.BUTTON_POSITIVE);	// opt in
		assertFalse(about.analytics.isOptedOut());
		final TwoStatePreference analyticsSwitch = (TwoStatePreference) about.findPreference("analytics");
		analyticsSwitch.setChecked(false);		// as the switch's own click flips it
		click(about, "analytics");
		GreenifyDevice.press(AlertDialog.BUTTON_POSITIVE);	// OK: stays opted in
		assertTrue(analyticsSwitch.isChecked());
		analyticsSwitch.setChecked(false);
		click(about, "analytics");
		// Cancelling instead of pressing a button must restore the switch too; idle lets the
		// cancel listener run before the check.
		ShadowAlertDialog.getLatestAlertDialog().cancel();	// backed out of: still opted in
		GreenifyDevice.idle();
		assertTrue(analyticsSwitch.isChecked());
	}

	@Test public void aDonationMadeInTheAppStoreShowsAsDonated() {
		// With the store package installed and the donation SKU marked bought, the preference
		// shows the donated title and stops taking clicks.
		TestApps.install(app(), "com.amazon.venezia", 0);
		PurchasingManager.setPurchasedSkusForTest(Collections.singleton("donation"));
		final Preference donation = open().findPreference("donation");
		assertEquals(app().getString(R.string.about_donation_title_donated), donation.getTitle());
		assertFalse(donation.isSelectable());
	}
}
