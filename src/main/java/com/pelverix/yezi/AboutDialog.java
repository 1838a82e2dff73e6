/*
 * Shows an about screen as a preference fragment hosted by an activity. The fragment's onCreate
 * sets up analytics, locks the analytics item unless the app came from one of two store
 * installers, and creates the donation manager. Each onResume then either marks the donation item
 * as done or asks the manager to verify the donation again. Clicks on the version, donation and
 * analytics items open store pages or dialogs, and the choice depends on which installer the app
 * came from.
 */
package com.pelverix.yezi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.pelverix.yezi.analytics.Analytics;
import com.pelverix.yezi.core.DonationManager;
import com.pelverix.yezi.pro.ProUpgrader;
import com.rennotix.common.app.AppLauncher;
import com.rennotix.common.util.BuildFlags;
import com.rennotix.common.pm.InstallerChecker;
import com.rennotix.common.ui.FragmentHostActivity;

public class AboutDialog extends FragmentHostActivity {

    @Override
    protected Fragment onCreatePrefsFragment() {
        // Each call returns a new DialogCallback, which does all of the screen's click and
        // donation handling.
        return new DialogCallback();
    }

    public static class DialogCallback extends FragmentHostFragment {

        /**
         * Created in onCreate and later used by onResume and checkInstallSource, which relies on
         * the fragment lifecycle running onCreate first.
         */
        private DonationManager donationManager;
        /**
         * Read on click to choose between the opt-in dialog and the opt-out dialog.
         */
        Analytics analytics;
        
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            analytics = new Analytics(getActivity());
            
            // Make it unselectable for users not installed from Google Play Store or Amazon App Store (except in debug builds)
            if (! BuildFlags.DEBUG && ! InstallerChecker.get(getActivity()).isInstalledBy("com.android.vending", "com.amazon.venezia"))
                findPreference("analytics").setSelectable(false);

            donationManager = new DonationManager(getActivity(), new ActionListenerAdapter(this));
        }
        
        @Override
        public void onResume() {
            super.onResume();
            // A status above zero counts as donated, and zero or negative triggers a new
            // verification. Because this runs on every resume, the item updates after returning
            // from a purchase flow.
            if (DonationManager.getStatus(getActivity(), true) > 0) showDonatedState();
            else donationManager.verifyDonation();
        }
        
        /**
         * The layout must contain a "donation" item, otherwise findPreference returns null here.
         * Marking it unselectable stops further clicks on it.
         */
        final void showDonatedState() {
            final Preference pref_about = findPreference("donation");
            pref_about.setTitle(R.string.about_donation_title_donated);
            pref_about.setSummary(R.string.about_donation_summary_donated);
            pref_about.setSelectable(false);
        }

        @SuppressWarnings("deprecation") @Override
        public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
            final Activity activity = getActivity();
            final String key = preference.getKey();
            final InstallerChecker installer_checker = InstallerChecker.get(activity);
            // Handled keys return true to consume the click. A "version" click from a Play Store
            // install is not consumed and falls through to super.
            if ("version".equals(key)) {
                if (installer_checker.isInstalledBy("com.amazon.venezia")) {
                    ProUpgrader.showAppPage(activity, activity.getPackageName());
                    return true;
                }
            } else if ("donation".equals(key)) {
                // Amazon installs and any install not from the Play Store go to
                // checkInstallSource. Only Play Store installs get the two-way chooser.
                if (installer_checker.isInstalledBy("com.amazon.venezia") || ! installer_checker.isInstalledBy("com.android.vending")) {
                    checkInstallSource();
                    return true;
                } else {
                    new AlertDialog.Builder(activity).setTitle("Select donation method").setItems(new String[] {"Google Play Store", "Amazon Appstore"}, new AboutOptionClickListener(this)).show();
                    return true;
                }
            } else if ("analytics".equals(key)) {
                // Both branches consume the click: opted-out users are offered opt-in, and
                // opted-in users get OK plus opt-out.
                if (analytics.isOptedOut()) {
                    new AlertDialog.Builder(activity).setTitle(R.string.about_raise_your_voice_program_title).setMessage(R.string.about_raise_your_voice_program_detail)
                            .setNegativeButton(R.string.dialog_button_cancel, new AboutNoOpListener(this))
                            .setPositiveButton(R.string.dialog_button_opt_in, new OptInClickListener(this, activity)).show();
                } else
                    new AlertDialog.Builder(activity).setTitle(R.string.about_raise_your_voice_program_title).setMessage(R.string.about_raise_your_voice_program_detail)
                            .setPositiveButton(R.string.dialog_button_ok, new AboutDismissListener(this))
                            .setNeutralButton(R.string.dialog_button_opt_out, new OptOutClickListener(this, activity)).show();
                return true;
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        void checkInstallSource() {
            final InstallerChecker installer_checker = InstallerChecker.get(getActivity());
            // && binds tighter than ||, so the debug flag gates only the Amazon test installer. A
            // real Amazon install passes in any build.
            if (installer_checker.isInstalledBy("com.amazon.venezia") || BuildFlags.DEBUG && installer_checker.isInstalledBy("com.amazon.mas.test")) {
                // If purchaseDonation returns false, a reinstall dialog appears. A sideloaded
                // release build skips this branch and is told it needs Amazon.
                if (! donationManager.purchaseDonation())
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_need_reinstall_title).setMessage(R.string.dialog_need_reinstall_message)
                            .setPositiveButton(R.string.dialog_button_continue, new OpenProPageListener(this)).show();
            } else {
                new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_need_amazon_title).setMessage(R.string.dialog_need_amazon_message)
                        .setPositiveButton(R.string.dialog_button_continue, new AboutUpgradeClickListener(this)).show();
            }
        }

        /**
         * Uses getActivity(), so it must run while the fragment is attached.
         */
        void openProApp() { AppLauncher.open(getActivity(), "com.pelverix.yezi.pro"); }
    }
}
