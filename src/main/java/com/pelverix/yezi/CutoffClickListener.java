/*
 * Confirms cutting off a component in four steps. It reports the action to analytics, hibernates
 * the entry's package, then asks the reattacher to block the component. On success it clears the
 * list selection and rebuilds the options menu. On failure it shows an error dialog about the
 * failed root operation.
 */
package com.pelverix.yezi;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;

import com.pelverix.yezi.adapter.AppListAdapter;
import com.pelverix.yezi.analytics.CategoriedActions;

import java.util.Arrays;

class CutoffClickListener implements DialogInterface.OnClickListener {

    final GreenifyActivity activity;

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.analytics.sendAction(CategoriedActions.MenuAction.Cutoff, component.flattenToShortString(), null);
        activity.hibernatePkgs(Arrays.asList(item.pkg));
        // Hibernation has already run at this point and stays in effect whether or not blocking
        // succeeds.
        if (activity.reattacher.block(this.component)) {
            activity.getListView().clearChoices();
            activity.invalidateOptionsMenu();
        } else
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.dialog_root_operation_failure_message)
                    .setPositiveButton(R.string.dialog_button_ok, null)
                    .show();
    }

    private final ComponentName component;
    private final AppListAdapter.AppEntry item;

    CutoffClickListener(GreenifyActivity activity, ComponentName component, AppListAdapter.AppEntry item) {
        this.activity = activity;
        this.component = component;
        this.item = item;
    }

}
