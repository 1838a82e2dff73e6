/*
 * Shows the user's chosen ("greenified") apps in one sectioned list and runs the commands that act
 * on them. GreenifiedApps holds the chosen set. refreshList rebuilds the rows from that set, from
 * the postponement reasons reported by Hibernation, and from the wakeup and blocking records in
 * mStateStore and reattacher. The menu acts on the single checked row. Apps come in either as
 * categories of the picker's result in onActivityResult or through the GREENIFY intent in
 * onNewIntent. tryGreenify or doGreenify stores them, and hibernatePkgs hibernates them. In
 * restricted working mode, hibernating opens each app's Settings page in turn and follows
 * PACKAGE_RESTARTED broadcasts; otherwise a background task does the work. onResume recreates the
 * stores before refreshing, so refreshList depends on onResume having run.
 */
package com.pelverix.yezi;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.github.drabedor.showcaseview.ShowcaseView;
import com.google.analytics.tracking.android.EasyTracker;
import com.pelverix.yezi.adapter.AppListAdapter;
import com.pelverix.yezi.adapter.AppListAdapter.AppEntry;
import com.pelverix.yezi.adapter.AppListAdapter.HeaderSection;
import com.pelverix.yezi.analytics.Analytics;
import com.pelverix.yezi.analytics.CategoriedActions;
import com.pelverix.yezi.core.BlockingManager;
import com.pelverix.yezi.core.DonationManager;
import com.pelverix.yezi.core.GreenifiedApps;
import com.pelverix.yezi.core.Hibernation;
import com.pelverix.yezi.core.Hibernation.ProcessStatus;
import com.pelverix.yezi.core.HibernationStore;
import com.pelverix.yezi.core.SyncAdapterDetector;
import com.pelverix.yezi.core.WakeupReasons;
import com.pelverix.yezi.core.WakeupReasons.WakeupRecord;
import com.pelverix.yezi.core.WakeupReasons.WakeupType;
import com.pelverix.yezi.pro.ExperimentalFeatureSetting;
import com.rennotix.common.util.BuildFlags;
import com.rennotix.common.util.ConfigStores;
import com.rennotix.common.pm.InstallerChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class GreenifyActivity extends ListActivity {

	/**
	 * Returning true shows the inflated menu; which items are visible is decided each time in
	 * onPrepareOptionsMenu.
	 */
	@Override public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.greenified_actions, menu);
		return true;
	}

	/**
	 * Derives every item's visibility from the single checked row, so callers that change the
	 * selection call invalidateOptionsMenu to get here again.
	 */
	@Override public boolean onPrepareOptionsMenu(final Menu menu) {
		final AppEntry selected_app = getSelectedItem();
		// Hibernating is offered only for rows outside the hibernated section, since those apps
		// are already hibernated.
		menu.findItem(R.id.action_rest).setVisible(selected_app != null && selected_app.section.id != HIBERNATED_SECTION_ID);
		menu.findItem(R.id.action_remove).setVisible(selected_app != null);
		menu.findItem(R.id.action_run).setVisible(selected_app != null).setShowAsAction(selected_app != null && selected_app.section.id == HIBERNATED_SECTION_ID ?
				MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
		// Cut-off needs a wakeup record that names a component; wakeups of type Activity or Backup
		// never offer it.
		menu.findItem(R.id.action_cutoff).setVisible(selected_app != null && selected_app.tag instanceof WakeupRecord && ((WakeupRecord) selected_app.tag).component != null
					&& ((WakeupRecord) selected_app.tag).type != WakeupType.Activity && ((WakeupRecord) selected_app.tag).type != WakeupType.Backup);
		menu.findItem(R.id.action_reattach).setVisible(selected_app != null && reattacher.isBlocked(selected_app.pkg));
		// An empty list hides refresh and both service toggles; otherwise exactly one toggle
		// shows, the opposite of mServiceEnabled.
		final boolean has_apps = ! adapter.isEmpty();
		menu.findItem(R.id.action_refresh).setVisible(has_apps);
		if (has_apps) {
			menu.findItem(R.id.menu_disable_service).setVisible(mServiceEnabled);
			menu.findItem(R.id.menu_enable_service).setVisible(! mServiceEnabled);
		} else {
			menu.findItem(R.id.menu_disable_service).setVisible(false);
			menu.findItem(R.id.menu_enable_service).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reports whether the installed package is currently hibernated; an uninstalled package counts
	 * as not restricted.
	 */
	boolean isRestrictedApp(final String pkg) {
		boolean restricted = false;
		try {
			restricted = Hibernation.isHibernated(getPackageManager().getApplicationInfo(pkg, 0));
		} catch (final NameNotFoundException e) {
			// ignored as exists.
		}
		return restricted;
	}

	/**
	 * Each handled case returns true even when it bails out; ids not listed here fall through to
	 * the superclass.
	 */
	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_remove: {
				// Every selection-based action quietly does nothing when no row is checked.
				final AppEntry entry = getSelectedItem(); if (entry == null) return true;
				analytics.sendAction(CategoriedActions.MenuAction.Remove, entry.pkg, null);
				// The stored set is updated before the row is removed, and any components cut off
				// for the app are unblocked as it leaves the list.
				degreenifyPkgs(Arrays.asList(entry.pkg));
				adapter.remove(entry);
				reattacher.unblock(entry.pkg);
				// Clearing the choice keeps the old checked position from pointing at whichever
				// row now sits there, and the menu refresh hides the selection items.
				getListView().clearChoices();
				invalidateOptionsMenu();
			}
			return true;

			case R.id.action_rest: {
				final AppEntry entry = getSelectedItem(); if (entry == null) return true;
				analytics.sendAction(CategoriedActions.MenuAction.Hibernatize, entry.pkg, null);
				// The list is not refreshed here; hibernation finishes later, through the task or
				// the Settings flow.
				hibernatePkgs(Arrays.asList(entry.pkg));
				getListView().clearChoices();
				invalidateOptionsMenu();
			}
			return true;

			case R.id.action_refresh:
				analytics.sendAction(CategoriedActions.MenuAction.Refresh, (String) null, null);
				refreshList();
				return true;

			case R.id.action_add:
				analytics.sendAction(CategoriedActions.MenuAction.Add, (String) null, null);
				// Opening the picker dismisses the first-run showcase that points at this item.
				if (mShowcase != null) {
					mShowcase.hide();
					mShowcase = null;
				}
				// The request code is never checked; onActivityResult reads the picked packages
				// from the result's categories.
				startActivityForResult(new Intent(this, AppAnalyzerActivity.class), 0);
				return true;

			case R.id.action_run: {
				final AppEntry entry = getSelectedItem(); if (entry == null) return true;
				analytics.sendAction(CategoriedActions.MenuAction.Run, entry.pkg, null);
				// Apps without a launchable activity return null and nothing starts.
				final Intent intent = getPackageManager().getLaunchIntentForPackage(entry.pkg);
				if (intent != null) startActivity(intent);
			}
			return true;

			case R.id.action_cutoff: {
				final AppEntry entry = getSelectedItem();
				if (entry == null || ! (entry.tag instanceof WakeupRecord)) return true;
				final ComponentName cmp = ((WakeupRecord) entry.tag).component;
				if (cmp == null) return true;
				// Nothing is cut off unless the user continues; CutoffClickListener receives the
				// component and the entry.
				new AlertDialog.Builder(this) .setTitle(R.string.dialog_cutoff_title)
						.setMessage(getString(R.string.dialog_cutoff_message, cmp.getShortClassName()))
						.setPositiveButton(R.string.dialog_button_continue, new CutoffClickListener(this, cmp, entry))
						.setNegativeButton(R.string.dialog_button_cancel, null).show();
			}
			return true;

			case R.id.action_reattach: {
				final AppEntry entry = getSelectedItem(); if (entry == null || ! reattacher.isBlocked(entry.pkg)) return true;
				analytics.sendAction(CategoriedActions.MenuAction.Reattach, entry.pkg, null);
				// A null result from unblock is treated as a failed root operation, so the
				// selection and list stay as they are.
				if (reattacher.unblock(entry.pkg) == null) {
					new AlertDialog.Builder(this) .setTitle(R.string.dialog_title_error)
							.setMessage(R.string.dialog_root_operation_failure_message)
							.setPositiveButton(R.string.dialog_button_ok, null).show();
					return true;
				}
				getListView().clearChoices();
				invalidateOptionsMenu();
				refreshList();
			}
			return true;

			case R.id.menu_disable_service: {
				analytics.sendAction(CategoriedActions.MenuAction.Disable, (String) null, null);
				// The component is disabled as well as stopped; the flag and title keep the menu
				// and header consistent until onResume reads the real state again.
				CleanerService.stopCleaner(this);
				CleanerService.disableComponent(this);
				mServiceEnabled = false;
				setTitle(R.string.app_title_service_disabled);
				Toast.makeText(this, R.string.toast_service_disabled, Toast.LENGTH_LONG).show();
			}
			return true;

			case R.id.menu_enable_service: {
				// Auto hibernation is unavailable in restricted working mode, so only the
				// explanation dialog appears and no state changes.
				if (WorkingModeDetector.isRestricted(this)) {
					new AlertDialog.Builder(this) .setTitle(R.string.dialog_root_only_feature_title)
							.setMessage(R.string.dialog_root_only_auto_hibernation_message)
							.setPositiveButton(android.R.string.cancel, null).show();
					return true;
				}
				analytics.sendAction(CategoriedActions.MenuAction.Enable, (String) null, null);
				CleanerService.enableComponent(this);
				CleanerService.startCleaner(this, true);
				mServiceEnabled = true;
				setTitle(R.string.app_name);
				Toast.makeText(this, R.string.toast_service_enabled, Toast.LENGTH_LONG).show();
			}
			return true;

			case R.id.menu_experimental_features:
				// UIDs below 100000 belong to the primary user
				if (android.os.Process.myUid() < 100000) startActivity(new Intent(this, ExperimentalFeatureSetting.class));
				else new AlertDialog.Builder(this) .setTitle(android.R.string.dialog_alert_title)
						.setMessage(R.string.dialog_labs_not_owner_message)
						.setNegativeButton(android.R.string.cancel, null).show();
				return true;

			case R.id.menu_about:
				analytics.sendAction(CategoriedActions.MenuAction.About, (String) null, null);
				AboutDialog.show(this, R.xml.about, AboutDialog.class);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The add-app showcase appears only when the list is empty and the first-time flag allows it,
	 * and it is scheduled to hide 2000 ms later.
	 */
	@Override public void onWindowFocusChanged(final boolean has_focus) {
		super.onWindowFocusChanged(has_focus);
		if (adapter.isEmpty() && mFeatureFlags.isFirstTime("showcase-add-app")) {
			final ShowcaseView.ConfigOptions options = new ShowcaseView.ConfigOptions();
			options.noButton = true;
			options.hideOnClickOutside = false;
			// Showcase an action bar item
			mShowcase = ShowcaseView.insertShowcaseViewWithType(3, R.id.action_add, this, null, null, options);
			new Handler().postDelayed(new HideShowcaseRunnable(this), 2000);
		}
	}

	/**
	 * Returns the row at the single checked position, or null when nothing is checked or the
	 * position lies beyond the adapter's current count.
	 */
	private AppEntry getSelectedItem() {
		final int pos = getListView().getCheckedItemPosition();
		return pos == ListView.INVALID_POSITION || pos >= adapter.getCount() ? null : adapter.getItem(pos);
	}

	/**
	 * Collects the rows of a multiple-choice selection. The sparse array can keep unchecked
	 * positions with a false value, and those are skipped along with out-of-range ones. Example:
	 * {1:true, 4:false, 9:true} with a count of 5 yields only item 1. Without a checked array the
	 * result is an immutable empty list.
	 */
	final List<AppEntry> getCheckedItems() {
		final ListView list = getListView();
		final SparseBooleanArray positions = list.getCheckedItemPositions();
		final List<AppEntry> result;
		if (positions != null) {
			result = new ArrayList<>(positions.size());
			final int count = adapter.getCount();
			for (int i = 0; i < positions.size(); i++) {
				final int checked_position = positions.keyAt(i);
				if (! positions.get(checked_position) || checked_position >= count) continue;
				result.add(adapter.getItem(checked_position));
			}
		} else result = Collections.emptyList();
		return result;
	}

	@Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A cancelled picker, or one that returns no data, adds nothing.
		if (resultCode == RESULT_CANCELED || data == null) return;
		final Set<String> pkgs = data.getCategories();
		if (pkgs == null) return;
		// The copy lets the loop remove entries, so after it the set holds only packages that were
		// greenified in this call.
		final HashSet<String> added = new HashSet<>(pkgs);
		boolean greenified_any = false;
		// Example: picking {a, b} when a is already greenified leaves added = {b}, and the toast
		// is shown.
		for (final Iterator<String> pkg = added.iterator(); pkg.hasNext();)
			if (tryGreenify(pkg.next(), false)) greenified_any = true;
			else pkg.remove();

		// Posting defers hibernating the new packages until after this callback returns on the
		// main thread.
		new Handler().post(new HibernateSetRunnable(this, added));

		if (greenified_any) Toast.makeText(this, R.string.toast_app_greenified, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns true only when doGreenify really added the package. It returns false for this app
	 * itself, missing or already greenified packages, system apps and the home app. For the last
	 * two, the dialog listeners may still act later.
	 */
	final boolean tryGreenify(final String pkg, final boolean created_by_user) {
		if (getPackageName().equals(pkg)) return false;    // Not allowed
		final PackageManager pm = getPackageManager();
		final ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(pkg, 0);
		} catch (final NameNotFoundException e) {
			analytics.sendAction(CategoriedActions.Ingreenifiable.NotFound, pkg, null);
			return false;
		}
		// The label is loaded once and reused by the toasts and by the dialog listeners.
		final CharSequence label = ai.loadLabel(pm);

		if (mManager.isGreenified(pkg)) {
			Toast.makeText(GreenifyActivity.this, String.format(getString(R.string.toast_already_greenified), label), Toast.LENGTH_LONG).show();
			return false;
		}
		// A system app is not added here; only the "insist" button (GreenifyConfirmListener) can
		// still greenify it.
		if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
			new AlertDialog.Builder(this) .setTitle(getString(R.string.dialog_ingreenfiable_title, ai.loadLabel(pm)))
					.setMessage(R.string.dialog_ingreenfiable_message_for_system_app)
					.setPositiveButton(R.string.dialog_button_cancel, null)
					.setNegativeButton(R.string.dialog_button_insist, new GreenifyConfirmListener(this, pkg, label))
					.setCancelable(false).show();
			analytics.sendAction(CategoriedActions.Ingreenifiable.SystemApp, pkg, null);
			return false;
		}

		// The sync check only warns and never blocks greenifying; any failure while detecting sync
		// is logged and ignored.
		try {
			final Hibernation.SyncServiceInfo sync_info = SyncAdapterDetector.detectSyncAdapter(this, pkg);
			// The sync period is in seconds, so the limit is 1800 s. A period of 1000 s shows as
			// 16 minutes after integer division.
			if (sync_info != null && sync_info.periodicSync.period < 30 * 60) {
				new AlertDialog.Builder(this) .setTitle(R.string.dialog_warning_title)
						.setMessage(String.format(getString(R.string.dialog_warning_for_too_frequent_sync), (int) (sync_info.periodicSync.period / 60)))
						.setPositiveButton(R.string.dialog_button_yes, new DisableSyncClickListener(this, sync_info))
						.setNegativeButton(R.string.dialog_button_no, null).setCancelable(false).show();
			}
		} catch (final Exception e) {
			Log.e(TAG, "Failed to analyze periodic sync for " + pkg, e);
		}

		// Resolves the current home app; if it is the package being added, the decision moves to
		// HibernateClickListener.
		final ComponentName launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).resolveActivity(pm);
		if (launcher != null && pkg.equals(launcher.getPackageName())) {
			new AlertDialog.Builder(this) .setTitle(R.string.dialog_warning_title)
					.setMessage(R.string.dialog_warning_for_greenifying_launcher)
					.setNegativeButton(R.string.dialog_button_continue, new HibernateClickListener(this, pkg, label))
					.setPositiveButton(R.string.dialog_button_cancel, null).setCancelable(false).show();
			analytics.sendAction(CategoriedActions.Ingreenifiable.Launcher, pkg, null);
			return false;
		}
		return doGreenify(pkg, label, created_by_user);
	}

	/**
	 * Hibernates the given packages. With an empty collection, nothing happens.
	 */
	void hibernatePkgs(final Collection<String> packages) {
		if (packages.isEmpty()) return;
		if (WorkingModeDetector.isRestricted(this)) {
			// Open the App Info screen of each app and wait for PACKAGE_RESTARTED.
			final List<Intent> intents = new ArrayList<>(packages.size());
			String pkg_settings = null;
			final PackageManager pm = getPackageManager();
			for (final String pkg : packages)
				try {
					if (! Hibernation.isHibernated(pm.getApplicationInfo(pkg, 0))) {
						final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
								.setData(Uri.fromParts("package", pkg, null))
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						// The Settings package is resolved once, from the first intent. If no
						// activity can handle it, the whole batch is aborted with the
						// incompatible-ROM dialog.
						if (pkg_settings == null) {
							final ComponentName cmp = intent.resolveActivity(pm);
							if (cmp == null) {
								new AlertDialog.Builder(this) .setTitle(R.string.dialog_incompatible_rom_title)
										.setCancelable(false).setMessage(R.string.dialog_non_root_incompatible_rom_message)
										.setPositiveButton(android.R.string.ok, null).show();
								return;
							}
							pkg_settings = cmp.getPackageName();
						}
						intents.add(intent);
					}
				} catch (final NameNotFoundException e) { /* Not interested for missing apps */ }
			// If every package was already hibernated or missing, nothing is opened.
			if (intents.isEmpty()) return;
			// Only the first page is opened here; PendingLaunchReceiver gets the full intent list
			// and the Settings package to continue from broadcasts.
			startActivity(intents.get(0));
			if (mFeatureFlags.isFirstTime("showcase-force-stop")) startActivity(new Intent(this, ForceStopShowcaseActivity.class));
			final IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_RESTARTED); filter.addDataScheme("package");
			// An earlier receiver is replaced so that only one chain listens. onResume also
			// unregisters it, so the chain lasts only while this activity is not resumed.
			if (restartReceiver != null) unregisterReceiver(restartReceiver);
			registerReceiver(restartReceiver = new PendingLaunchReceiver(this, intents, pkg_settings), filter);
		} else {
			new HibernateAppsTask(this, new ProgressDialog(this), packages).execute();
		}
	}

	/**
	 * Adds the package and reports whether it was newly added. Dialog listeners call this
	 * directly, so the already-greenified check is repeated here.
	 */
	final boolean doGreenify(final String pkg, final CharSequence label, final boolean created_by_user) {
		if (mManager.isGreenified(pkg)) {
			Toast.makeText(GreenifyActivity.this, String.format(getString(R.string.toast_already_greenified), label), Toast.LENGTH_LONG).show();
			return false;
		}

		try {
			// If storing the app fails with a runtime error, the user sees a toast and the method
			// returns false.
			mManager.addApp(pkg, label.toString());
		} catch (final RuntimeException x) {
			Toast.makeText(this, getString(R.string.toast_failed_to_greenify, label), Toast.LENGTH_LONG).show();
			analytics.sendAction(CategoriedActions.Ingreenifiable.Failure, pkg, null);
			return false;
		}

		analytics.sendAction(CategoriedActions.GreenifyState.Greenified, pkg, 1L);

		// After a successful add, the backup service is notified and the cleaner service is
		// started.
		BackupManager.dataChanged(getPackageName());
		CleanerService.startCleaner(GreenifyActivity.this, true);

		// The first greenify ever shows a dialog; later ones show a toast only when the user
		// triggered them.
		if (mFeatureFlags.isFirstTime("greenified")) {
			new AlertDialog.Builder(GreenifyActivity.this) .setTitle(R.string.dialog_first_greenify_title)
					.setMessage(String.format(getString(R.string.dialog_first_greenify_message), label))
					.setPositiveButton(R.string.dialog_button_ok, new CancelClickListener(this)).setCancelable(false).show();
		} else if (created_by_user) Toast.makeText(GreenifyActivity.this, R.string.toast_app_greenified, Toast.LENGTH_SHORT).show();
		return true;
	}

	/**
	 * Rebuilds every row from the stored set. With no stored apps, it only clears the list.
	 */
	final void refreshList() {
		if (mManager.isEmpty()) {
			adapter.clear();
			invalidateOptionsMenu();
			return;
		}

		// Change notifications are off while rows are added and are issued once by
		// notifyDataSetChanged at the end.
		adapter.setNotifyOnChange(false);
		adapter.clear();

		// The section headers are recreated on each refresh. Their ids decide membership, such as
		// the HIBERNATED_SECTION_ID test in the menu.
		final HeaderSection PROCESS_SECTION = new HeaderSection(PROCESS_SECTION_ID, R.string.section_postponed, new PostponedTipClickListener(this));
		final HeaderSection PENDING_SECTION = new HeaderSection(PENDING_SECTION_ID, R.string.section_pending, new PendingTipClickListener(this));
		final HeaderSection HIBERNATED_SECTION = new HeaderSection(HIBERNATED_SECTION_ID, R.string.section_hibernated, new HibernatedTipClickListener(this));

		// A missing READ_LOGS permission is requested in the background, and this refresh does not
		// wait for it.
		if (getPackageManager().checkPermission(android.Manifest.permission.READ_LOGS, getPackageName()) != PackageManager.PERMISSION_GRANTED)
			AsyncTask.execute(new GrantReadLogsRunnable(this));

		// Postponement reasons are fetched once for all stored packages and looked up per package
		// below.
		final Map<String, ProcessStatus> process_status = Hibernation.getPostponementReasons(this, new HashSet<>(mManager.getPackageNames()));

		final PackageManager pm = getPackageManager();
		for (final Entry<String, Object> entry : mManager.getEntries()) {
			final String pkg = entry.getKey();
			// The stored value is used as the display name only when it is a String; otherwise the
			// installed label is used.
			final Object name_or_error = entry.getValue();

			final ApplicationInfo app_info;
			try {
				app_info = pm.getApplicationInfo(pkg, 0);
				if (app_info == null) continue; // Shouldn't happen.
			} catch (final NameNotFoundException e) {
				// Apps that are stored but no longer installed get no row, but they stay in the
				// stored set.
				continue;
			}

			final String app_name = name_or_error instanceof String ? (String) name_or_error : app_info.loadLabel(pm).toString();
			final AppEntry app_entry;
			// Hibernated apps get neither a status text nor a wakeup record.
			if (Hibernation.isHibernated(app_info)) app_entry = new AppEntry(pkg, null, app_name, HIBERNATED_SECTION);
			else {
				final ProcessStatus process = process_status.get(pkg);
				// An app with a postponement reason goes to the postponed section; one without
				// goes to pending.
				if (process != null) {
					app_entry = new AppEntry(pkg, process.processName, app_name, PROCESS_SECTION);

					final StringBuilder sb = new StringBuilder();
					// With no in-use reason, importance picks the text. Example: 130 gives
					// perceptible, 171 gives visible.
					if (! process.providerInUse && ! process.serviceInUse && ! process.viaOtherPackage) {
						// Importance levels: persistent (50), perceptible (130), can't save state (170)
						if (process.importance <= 50) sb.append(getString(R.string.app_state_persistent));
						else if (process.importance <= 130) sb.append(getString(R.string.app_state_perceptible));
						else if (process.importance <= 170) sb.append(getString(R.string.app_state_unsaveable));
						else sb.append(getString(R.string.app_state_visible));
					} else try {
						final int reason;
						if (process.providerInUse) reason = R.string.app_state_provider_in_use;
						else if (process.serviceInUse) reason = R.string.app_state_service_in_use;
						else if (process.viaOtherPackage) reason = R.string.app_state_process_in_use;
						else throw new NameNotFoundException(); // As getString(R.string.app_waker_unknown)
						// Names the app that owns the blocking process. If that lookup fails, the
						// text uses the provider-in-use wording with an unknown waker.
						sb.append(getString(reason, pm.getApplicationInfo(process.reasonProcess, 0).loadLabel(pm)));
					} catch (final NameNotFoundException e) {
						sb.append(getString(R.string.app_state_provider_in_use, getString(R.string.app_waker_unknown)));
					}
					// Debug builds also name the blocking component. A resource label overrides a
					// non-localized one.
					if (BuildFlags.DEBUG && process.reasonComponent != null) {
						CharSequence comp_label = null;
						try {
							final ComponentInfo comp_info;
							if (process.serviceInUse) comp_info = pm.getServiceInfo(process.reasonComponent, 0);
							else if (process.providerInUse) comp_info = pm.getProviderInfo(process.reasonComponent, 0);
							else throw new NameNotFoundException();
							if (comp_info.nonLocalizedLabel != null) comp_label = comp_info.nonLocalizedLabel;
							if (comp_info.labelRes != 0) {
								final CharSequence text = pm.getText(process.reasonComponent.getPackageName(), comp_info.labelRes, comp_info.applicationInfo);
								if (text != null) comp_label = text;
							}
						} catch (final NameNotFoundException e) { // Ignore
						}
						if (comp_label == null) {
							final String cls_name = process.reasonComponent.getClassName();
							// Falls back to the simple class name. Example: "a.b.SyncService"
							// gives "SyncService"; a name without a dot stays whole, because -1 +
							// 1 is 0.
							comp_label = cls_name.substring(cls_name.lastIndexOf('.') + 1);
						}
						sb.append(": [").append(comp_label).append("]");
					}
					if (BuildFlags.DEBUG) sb.append(" ").append(process.importance);
					app_entry.setInfo(sb.toString());
				} else app_entry = new AppEntry(pkg, null, app_name, PENDING_SECTION);

				// The wakeup record is stored as the row's tag, where onPrepareOptionsMenu and the
				// cut-off action look for it.
				final WakeupRecord wakeup = WakeupReasons.createRecord(mStateStore, pkg);
				if (wakeup != null) {
					app_entry.tag = wakeup;
					app_entry.appendInfo(WakeupReasons.describeWakeup(GreenifyActivity.this, wakeup));
					// For a hibernation failure, the row gets a warning icon whose tip listener
					// explains it.
					if (wakeup.type == WakeupType.HibernationFailure)
						app_entry.setIcon(getResources().getDrawable(R.drawable.ic_tip_warning), new AutoHibernationFailureTipClickListener(GreenifyActivity.this));
				}
			}

			// The count of cut-off components is appended in every section, hibernated rows
			// included.
			final int cutoff_cnt = reattacher.getBlockedClasses(pkg).size();
			if (cutoff_cnt > 0) app_entry.appendInfo(getString(R.string.app_state_comp_cutoff, cutoff_cnt));

			adapter.add(app_entry);
		}
		// Sorting is done once after all rows are added, then a single notification redraws the
		// list.
		adapter.sortEntries();
		adapter.notifyDataSetChanged();
		invalidateOptionsMenu();
	}

	/**
	 * Removes each package from the stored set; only packages that were actually removed count as
	 * changes.
	 */
	void degreenifyPkgs(final List<String> pkgs) {
		boolean greenified_changed = false;
		boolean is_app_to_show = false;
		for (final String pkg : pkgs) {
			if (mManager.removeApp(pkg)) {
				// Packages that are still hibernated when removed trigger a single dialog after
				// the loop.
				if (isRestrictedApp(pkg)) {
					is_app_to_show = true;
				}
				analytics.sendAction(CategoriedActions.GreenifyState.Degreenified, pkg, -1L);
				greenified_changed = true;
			}
		}

		// On any change, the backup service is notified once, and the cleaner service stops when
		// nothing remains or restarts otherwise.
		if (greenified_changed) {
			BackupManager.dataChanged(getPackageName());
			if (mManager.isEmpty()) CleanerService.stopCleaner(GreenifyActivity.this);
			else CleanerService.startCleaner(GreenifyActivity.this, true);

			if (is_app_to_show) new AlertDialog.Builder(this).setTitle(R.string.dialog_degreenified_title)
						.setMessage(R.string.dialog_degreenified_message)
						.setPositiveButton(R.string.dialog_button_later_by_oneself, null).show();
		}
	}

	/**
	 * Order matters here: analytics and flags must exist before onNewIntent, which reports through
	 * analytics. The adapter is created only afterwards, because onNewIntent shows a dialog and
	 * does not touch the list.
	 */
	@Override protected void onCreate(final Bundle state) {
		super.onCreate(state);

		analytics = new Analytics(this);
		mFeatureFlags = ConfigStores.get(this);

		mManager = new GreenifiedApps(this);
		// The listeners are attached before any reads, so changes to the stored set and corruption
		// of the stored data are reported to this activity.
		mManager.addChangeListener(new PreferenceChangeListener(this));
		mManager.setConsistencyListener(new SharedPrefsCorruptListener(this));

		loadInBackground();

		final Intent intent = getIntent();
		if (intent != null) onNewIntent(intent);

		setContentView(R.layout.app_list);
		setListAdapter(adapter = new AppListAdapter(this, true));

		final ListView list = getListView();
		list.setOnItemClickListener(new ListItemClickListener(this));
		list.setLongClickable(true);
		list.setOnItemLongClickListener(new ListItemLongClickListener(this, list));
		list.setMultiChoiceModeListener(new MultiChoiceActionModeCallback(this, list));

		final boolean has_apps = ! mManager.isEmpty();
		// The cleaner service starts at launch only when apps are stored and the app is not in
		// restricted working mode.
		if (has_apps & ! WorkingModeDetector.isRestricted(GreenifyActivity.this))
			CleanerService.startCleaner(GreenifyActivity.this, false);

		// The whole stored set is reported once, under the first-time flag.
		if (mFeatureFlags.isFirstTime("report-greenified-apps") && has_apps)
		analytics.sendActions(CategoriedActions.GreenifyState.Greenified, mManager.getPackageNames(), 1L);

		// The program dialog appears only in debug builds or when the Play Store installed the
		// app. A runtime error from showing it is swallowed.
		if ((BuildFlags.DEBUG || InstallerChecker.get(this).isInstalledBy(new String[] { "com.android.vending" }))
				&& mFeatureFlags.isFirstTime("raise-your-voice"))
			try {
				new AlertDialog.Builder(this).setCancelable(false) .setTitle(R.string.about_raise_your_voice_program_title)
						.setMessage(R.string.about_raise_your_voice_program_detail).setPositiveButton(R.string.dialog_button_ok, new GreenifyNoOpListener(this)).show();
			} catch (final RuntimeException ignored) {}
	}

	/**
	 * Starts ProSignatureCheckTask; onCreate continues without waiting for it.
	 */
	private void loadInBackground() {
		new ProSignatureCheckTask(this).execute();
	}

	/**
	 * Handles the GREENIFY action with a "package:" URI. For example, "package:com.example.app"
	 * gives the scheme-specific part "com.example.app". Anything else is ignored.
	 */
	@Override protected void onNewIntent(final Intent intent) {
		if ("com.pelverix.yezi.action.GREENIFY".equals(intent.getAction())) {
			final Uri data = intent.getData();
			if (data == null || ! "package".equals(data.getScheme())) return;
			final String pkg = data.getSchemeSpecificPart();
			if (pkg == null) return;

			final ApplicationInfo ai;
			try {
				ai = getPackageManager().getApplicationInfo(pkg, 0);
			} catch (final NameNotFoundException e) {
				return;
			}

			// Analytics tells intents aimed at an explicit package (ApiPicked) apart from those
			// without one (Picked).
			analytics.sendAction(intent.getPackage() != null ? CategoriedActions.GreenifyAction.ApiPicked : CategoriedActions.GreenifyAction.Picked, pkg, null);

			new AlertDialog.Builder(this) .setTitle(R.string.dialog_title_confirmation)
					.setMessage(getString(R.string.dialog_greenify_confirmation_message, ai.loadLabel(getPackageManager())))
					.setNegativeButton(android.R.string.no, null)
					.setPositiveButton(android.R.string.yes, new ConfirmHibernateListener(this, pkg)).show();
		}
	}

	/**
	 * Analytics tracking starts here and is paired with activityStop in onStop.
	 */
	@Override protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override protected void onStop() {
		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();
	}

	/**
	 * A Settings chain started by hibernatePkgs ends here. The wakeup receiver is registered, and
	 * the stores are recreated before refreshList reads them.
	 */
	@Override protected void onResume() {
		super.onResume();

		if (restartReceiver != null) {
			unregisterReceiver(restartReceiver);
			restartReceiver = null;
		}
		registerReceiver(wakeupReceiver = new ContextRefreshReceiver(this), new IntentFilter("com.pelverix.yezi.ACTION_APP_WAKEUP"));

		mStateStore = new HibernationStore(this);
		reattacher = new BlockingManager(this);
		mServiceEnabled = CleanerService.isComponentEnabled(this);
		setTitle(mServiceEnabled ? R.string.app_name : R.string.app_title_service_disabled);

		refreshList();
		DonationManager.showThanksDialog(this);
	}

	/**
	 * Single-choice selection is dropped on pause, but a multi-choice action mode keeps its
	 * checked rows.
	 */
	@Override protected void onPause() {
		final ListView list = getListView();
		if (list.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE_MODAL) list.clearChoices();
		invalidateOptionsMenu();
		try {
			// The wakeup receiver is registered in onResume; if it was never registered, the
			// IllegalArgumentException is ignored.
			unregisterReceiver(wakeupReceiver);
		} catch (final IllegalArgumentException e) {        // No way to judge if it is registered
		}
		super.onPause();
	}

	/**
	 * The section ids are compared to HeaderSection ids; the hibernated id is package-visible for
	 * checks made outside this class.
	 */
	final static String TAG = "Greenify";
	private final static int PROCESS_SECTION_ID = 1;
	private final static int PENDING_SECTION_ID = 2;
	final static int HIBERNATED_SECTION_ID = 3;

	GreenifiedApps mManager;
	/**
	 * The two stores below are replaced on every onResume.
	 */
	HibernationStore mStateStore;
	BlockingManager reattacher;
	AppListAdapter adapter;

	Analytics analytics;

	private boolean mServiceEnabled;

	private ConfigStores.ConfigStore mFeatureFlags;

	/**
	 * The showcase is set in onWindowFocusChanged and is reset to null once the add action hides
	 * it.
	 */
	ShowcaseView mShowcase;

	private BroadcastReceiver wakeupReceiver;
	/**
	 * Set by hibernatePkgs and cleared by onResume; null whenever no Settings chain is pending.
	 */
	BroadcastReceiver restartReceiver;
}
