/*
 * Dialog click handler that greenifies one package, given by name and label. It first checks the
 * donation status; a result of zero or below shows a dialog whose learn-more button gets a
 * ProUpgradeClickListener wrapping this listener, and greenifies nothing.
 */
package com.pelverix.yezi;

import android.content.DialogInterface;

import java.util.Arrays;

class GreenifyConfirmListener implements DialogInterface.OnClickListener {
    private final String packageName;
    private final CharSequence label;
    final GreenifyActivity activity;
    GreenifyConfirmListener(GreenifyActivity activity, String packageName, CharSequence label) {
        this.activity = activity;
        this.packageName = packageName;
        this.label = label;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Any other status calls doGreenify with its flag set to true.
        if(com.pelverix.yezi.core.DonationManager.getStatus(activity, true) <= 0)
            new android.app.AlertDialog.Builder(activity).setMessage(R.string.dialog_greenifying_system_apps).setPositiveButton(R.string.dialog_button_learn_more, new ProUpgradeClickListener(this)).setNegativeButton(R.string.dialog_button_cancel, null).show();
        else if(activity.doGreenify(packageName, label, true))
        {
            // The entry is hibernated and the list refreshed only when doGreenify returns true.
            activity.hibernatePkgs(Arrays.asList(new String[] {
                packageName
            }));
            activity.refreshList();
        }
    }
}
