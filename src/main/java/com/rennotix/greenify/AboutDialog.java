/*
 * Shows the about screen as a preference fragment inside FragmentHostActivity and ties three
 * preferences to behaviour that depends on the installer package and BuildFlags.isAmazon.
 * SettingsFragment creates Analytics and DonationManager in onCreate. The click handlers and
 * dialog callbacks then use those same two instances, so onCreate must run before any click or
 * resume. onResume rechecks the donation status each time the screen comes back. It either swaps
 * the donation entry to its thank-you state or asks DonationManager to verify again.
 */
package com.rennotix.greenify;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;

import com.pelverix.yezi.R;
import com.rennotix.common.util.BuildFlags;
import com.rennotix.common.app.AppLauncher;
import com.rennotix.common.ui.FragmentHostActivity;
import com.rennotix.common.pm.InstallerChecker;
import com.rennotix.greenify.analyzer.DonationManager;
import com.pelverix.yezi.analytics.Analytics;
import com.rennotix.greenify.pro.ProLauncher;

/**
 * Hands SettingsFragment to the host activity as the fragment it displays.
 */
public class AboutDialog extends FragmentHostActivity {

    @Override
    protected Fragment onCreatePrefsFragment() {
        return new SettingsFragment();
    }

    @SuppressWarnings("deprecation")
	public static class SettingsFragment extends FragmentHostFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Kept in a field because the analytics click branch and its dialog callbacks read it
            // long after onCreate returns.
            analytics = new Analytics(getActivity());

            // Analytics option is not selectable unless installed from Play Store or Amazon Appstore.
            final InstallerChecker checker = InstallerChecker.get(getActivity());
            // Only a non-Amazon build installed by neither listed package loses the switch;
            // setSelectable(false) greys it without changing its stored value.
            if (! BuildFlags.isAmazon && ! checker.isInstalledBy("com.android.vending", "com.amazon.venezia")) {
				final Preference analytics_switch = findPreference("analytics");
				analytics_switch.setSelectable(false);
			}

            // Created here so verifyDonation in onResume and purchaseDonation in the click
            // handlers have an instance; the adapter is given this fragment.
            donationManager = new DonationManager(getActivity(), new AboutDialogCallbackAdapter(this));
        }

        @Override
        public void onResume() {
            super.onResume();
            // A positive status counts as donated; zero or below goes to verifyDonation, which
            // therefore runs on every resume until the status turns positive.
            if (DonationManager.getStatus(getActivity(), true) > 0)
                showDonationThanks();
            else donationManager.verifyDonation();
        }

        /**
         * Replaces the donation title and summary with the donated strings and makes the entry
         * unselectable, so further clicks on it stop reaching onPreferenceTreeClick.
         */
        final void showDonationThanks() {
            final Preference preference = findPreference("donation");
            preference.setTitle(R.string.about_donation_title_donated);
            preference.setSummary(R.string.about_donation_summary_donated);
            preference.setSelectable(false);
        }

        @Override public boolean onPreferenceTreeClick(final PreferenceScreen prefScreen, final Preference preference) {

			final Activity context = getActivity();
			final String key = preference.getKey();
			final InstallerChecker checker = InstallerChecker.get(context);

			// A version click is handled only for a com.amazon.venezia install; any other install
			// falls through to super.onPreferenceTreeClick at the end.
			if ("version".equals(key)) {
				if (checker.isInstalledBy("com.amazon.venezia")) {
					ProLauncher.openMarketPage(context, context.getPackageName());
					return true;
				}
			} else if ("donation".equals(key)) {
				// An install by com.amazon.venezia, or by anything other than com.android.vending,
				// goes straight to showAmazonRequirement; only a com.android.vending install gets
				// the two-item chooser.
				if (checker.isInstalledBy("com.amazon.venezia") || ! checker.isInstalledBy("com.android.vending"))
					showAmazonRequirement();
				else	// Let user choose which store to donate with.
					new AlertDialog.Builder(context).setTitle("Select donation method").setItems(new String[]{ "Google Play Store", "Amazon Appstore" }, new DialogInterface.OnClickListener() {
						@Override public void onClick(final DialogInterface dialog, final int which) {
							switch (which) {
							// Indexes follow the items array: 0 is the first entry, 1 the second.
							case 0: donationManager.purchaseDonation(); break;
							case 1: showAmazonRequirement(); break;
							}
						}
					}).show();
				// The click is consumed whatever was chosen, because the dialog is only shown here
				// and its choice arrives later in a callback.
				return true;
			} else if ("analytics".equals(key)) {
                // Each button sets the switch to match the choice it makes, and backing out sets it
                // back, so the switch follows the stored opt-in state rather than the click.
                if (analytics.isOptedOut())
					new AlertDialog.Builder(context).setTitle(R.string.about_raise_your_voice_program_title).setMessage(R.string.about_raise_your_voice_program_detail)
							.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
								@Override public void onClick(final DialogInterface dialog, final int which) {
									((TwoStatePreference) findPreference("analytics")).setChecked(false);
								}
							}).setPositiveButton(R.string.dialog_button_opt_in, new DialogInterface.OnClickListener() {
								@Override public void onClick(final DialogInterface dialog, final int which) {
									// Records the opt-in before the switch is ticked, so the
									// switch shows the state that was stored.
									analytics.optIn(context);
									((TwoStatePreference) findPreference("analytics")).setChecked(true);
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override public void onCancel(final DialogInterface dialog) {
									((TwoStatePreference) findPreference("analytics")).setChecked(false);
								}
							}).show();
                else
                    new AlertDialog.Builder(context).setTitle(R.string.about_raise_your_voice_program_title).setMessage(R.string.about_raise_your_voice_program_detail)
							.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
								// OK keeps the user opted in.
								@Override public void onClick(final DialogInterface dialog, final int which) {
									((TwoStatePreference) findPreference("analytics")).setChecked(true);
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								// So does backing out of the dialog.
								@Override public void onCancel(final DialogInterface dialog) {
									((TwoStatePreference) findPreference("analytics")).setChecked(true);
								}
							}).setNeutralButton(R.string.dialog_button_opt_out, new DialogInterface.OnClickListener() {
								@Override public void onClick(final DialogInterface dialog, final int which) {
									// Records the opt-out before unticking, matching the opt-in
									// order above.
									analytics.optOut(context);
									((TwoStatePreference) findPreference("analytics")).setChecked(false);
								}
							}).show();
				// Returning true keeps the default handler from toggling the switch on its own, so
				// only the dialog callbacks set it.
				return true;
            }
            return super.onPreferenceTreeClick(prefScreen, preference);
        }

		/**
		 * If neither the com.amazon.venezia installer nor, on an Amazon build, com.amazon.mas.test
		 * is present, the user is asked to continue to openProVersion. Otherwise purchaseDonation
		 * is tried, and if it returns false a reinstall notice offers one more attempt.
		 */
		void showAmazonRequirement() {
			final InstallerChecker checker = InstallerChecker.get(getActivity());
			if (! checker.isInstalledBy("com.amazon.venezia") && ! (BuildFlags.isAmazon && checker.isInstalledBy("com.amazon.mas.test")))
				new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_need_amazon_title).setMessage(R.string.dialog_need_amazon_message).setPositiveButton(R.string.dialog_button_continue, new DialogInterface.OnClickListener() {
					@Override public void onClick(final DialogInterface dialogInterface, final int i) {
						openProVersion();
					}
				}).show();
			else if (! donationManager.purchaseDonation())
				new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_need_reinstall_title).setMessage(R.string.dialog_need_reinstall_message).setPositiveButton(R.string.dialog_button_continue, new DialogInterface.OnClickListener() {
					@Override public void onClick(final DialogInterface dialogInterface, final int i) {
						donationManager.purchaseDonation();
					}
				}).show();
		}

		void openProVersion() {
			// Hands the fixed package name to AppLauncher, which leaves this screen for the other
			// app.
			AppLauncher.open(getActivity(), "com.rennotix.greenify.pro");
		}

		private DonationManager donationManager;
        Analytics analytics;
    }
}
