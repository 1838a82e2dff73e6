/*
 * Confirms a cutoff: logs the action with the component's short name, hibernates the entry's
 * package, then asks the activity's reattach manager to block the component. A failed block shows
 * an error dialog, and a successful one clears the list selection and refreshes the options menu.
 */
package com.rennotix.greenify;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;

import com.pelverix.yezi.R;
import com.pelverix.yezi.analytics.CategoriedActions;
import com.rennotix.greenify.applist.AppListAdapter;

import java.util.Arrays;

/** "Cutoff" confirm dialog - clicking listener on the confirm button. */
class CutoffClickListener implements DialogInterface.OnClickListener {

	CutoffClickListener(final GreenifyActivity activity, final ComponentName component, final AppListAdapter.AppEntry item) {
		this.activity = activity;
		this.component = component;
		this.item = item;
	}

	final GreenifyActivity activity;
	private final ComponentName component;
	private final AppListAdapter.AppEntry item;

	@Override public void onClick(DialogInterface dialog, int which) {
		activity.mAnalytics.sendAction(CategoriedActions.MenuAction.Cutoff, component.flattenToShortString(), null);
		// Hibernation is requested before the block attempt, so it happens even when blocking then
		// fails.
		activity.hibernatePackages(Arrays.asList(item.packageName));
		if (! activity.reattachManager.block(component)) {
			new AlertDialog.Builder(activity)
				.setTitle(R.string.dialog_title_error).setMessage(R.string.dialog_root_operation_failure_message)
				.setPositiveButton(R.string.dialog_button_ok, null).show();
		} else {
			activity.getListView().clearChoices();
			activity.invalidateOptionsMenu();
		}
	}
}
