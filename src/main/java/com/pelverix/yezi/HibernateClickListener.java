/*
 * On confirmation, greenifies the package under its label. Only if that call returns true does it
 * hibernate the package at once and refresh the activity's list.
 */
package com.pelverix.yezi;

import android.content.DialogInterface;

import java.util.Arrays;

class HibernateClickListener implements DialogInterface.OnClickListener {

    final GreenifyActivity activity;

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (activity.doGreenify(packageName, label, true)) {
            activity.hibernatePkgs(Arrays.asList(packageName));
            activity.refreshList();
        }
    }

    private final String packageName;
    private final CharSequence label;

    HibernateClickListener(GreenifyActivity activity, String packageName, CharSequence label) {
        this.activity = activity;
        this.packageName = packageName;
        this.label = label;
    }
}
