/*
 * Shows the user's greenified apps and lets them add, remove, hibernate, launch and unblock them,
 * and switch the cleaner service on or off. onCreate wires GreenifiedApps, analytics and the list
 * listeners. Each onResume rebuilds the AppStateStore, the BlockedComponents and the service flag,
 * then refreshAppList sorts every installed greenified package into a hibernated, postponed or
 * pending section. New packages arrive from a GREENIFY intent or from AppAnalyzerActivity's
 * result, pass checkAndGreenify's warnings, are stored by doGreenify, and are then hibernated by
 * hibernatePackages. In restricted mode that means settings screens tracked by a package-restarted
 * receiver; otherwise a background HibernateTask does it.
 */
package com.rennotix.greenify;

import android.Manifest;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.github.drabedor.showcaseview.ShowcaseView;
import com.google.analytics.tracking.android.EasyTracker;
import com.pelverix.yezi.R;
import com.rennotix.common.util.BuildFlags;
import com.rennotix.common.util.ConfigStores;
import com.rennotix.common.pm.InstallerChecker;
import com.rennotix.greenify.applist.AppListAdapter;
import com.rennotix.greenify.applist.AppListAdapter.AppEntry;
import com.pelverix.yezi.analytics.Analytics;
import com.pelverix.yezi.analytics.CategoriedActions.GreenifyAction;
import com.pelverix.yezi.analytics.CategoriedActions.GreenifyState;
import com.pelverix.yezi.analytics.CategoriedActions.Ingreenifiable;
import com.pelverix.yezi.analytics.CategoriedActions.MenuAction;
import com.rennotix.greenify.analyzer.AppStateStore;
import com.rennotix.greenify.analyzer.BlockedComponents;
import com.rennotix.greenify.analyzer.DonationManager;
import com.rennotix.greenify.analyzer.GreenifiedApps;
import com.rennotix.greenify.analyzer.Hibernator;
import com.rennotix.greenify.analyzer.SyncAdapterDetector;
import com.rennotix.greenify.analyzer.WakeupReasons;
import com.rennotix.greenify.analyzer.WakeupReasons.WakeEvent;
import com.rennotix.greenify.pro.ExperimentalFeatureSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GreenifyActivity extends ListActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The listeners are attached before anything reads greenifier, so changes and storage
		// corruption seen from here on are reported. The launch intent is passed to onNewIntent by
		// hand, because Android only calls onNewIntent for intents delivered to an activity that
		// already exists.
		super.onCreate(savedInstanceState);
		mAnalytics = new Analytics(this);
		mConfig = ConfigStores.get(this);
		greenifier = new GreenifiedApps(this);
		greenifier.addListener(new PreferenceChangeListener(this));
		greenifier.setChangeListener(new SharedPrefsCorruptListener(this));
		collectSystemInfo();
		final Intent intent = getIntent();
		if (intent != null) onNewIntent(intent);
		setContentView(R.layout.app_list);
		setListAdapter(adapter = new AppListAdapter(this, true));
		final ListView list = getListView();
		list.setOnItemClickListener(new ListItemClickListener(this));
		list.setLongClickable(true);
		list.setOnItemLongClickListener(new ItemLongClickListener(this, list));
		list.setMultiChoiceModeListener(new MultiChoiceCallback(this, list));

		// Start clean up service if conditions are met.
		final boolean preconditionMet = !greenifier.isEmpty() & !WorkingModeDetector.isRestrictedMode(this);
		// The non-short-circuit & evaluates both checks even when the list is empty. The service
		// is started only if something is greenified and the device is not in restricted mode.
		if (preconditionMet) CleanerService.start(this, false);

		// Anonymous usage statistics
		if (mConfig.isFirstTime("report-greenified-apps") && !greenifier.isEmpty())
			mAnalytics.sendActions(GreenifyState.Greenified, greenifier.getPackageNames(), 1L);

		// Debug build or installed from Google Play
		if ((BuildFlags.DEBUG || InstallerChecker.get(this).isInstalledBy(new String[] { "com.android.vending" }))
				&& mConfig.isFirstTime("raise-your-voice")) try {
			// Shown once per install, only on debug builds or when the installer check matches the
			// given store package. A RuntimeException from show() is swallowed so onCreate still
			// finishes.
			new AlertDialog.Builder(this).setCancelable(false)
					.setTitle(R.string.about_raise_your_voice_program_title)
					.setMessage(R.string.about_raise_your_voice_program_detail)
					.setPositiveButton(R.string.dialog_button_ok, new DialogNoOpListener(this))
					.show();
		} catch (final RuntimeException e) {}
	}

	private void collectSystemInfo() {
		new SystemInfoTask(this).execute();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		final String action = intent.getAction();
		// Only this action with a package: URI is handled, for example package:com.example.app,
		// whose scheme-specific part is com.example.app. A package that is not installed is
		// dropped silently. A confirmed dialog hands the package to ConfirmHibernateListener.
		if ("com.rennotix.greenify.action.GREENIFY".equals(action)) {
			final Uri app = intent.getData();
			if (app != null && "package".equals(app.getScheme())) {
				final String packageName = app.getSchemeSpecificPart();
				if (packageName != null) {
					final ApplicationInfo ai;
					try {
						ai = getPackageManager().getApplicationInfo(packageName, 0);
					} catch (final PackageManager.NameNotFoundException e) { return; }
					// An intent with an explicit target package is counted as ApiPicked, and an
					// implicit one as Picked.
					mAnalytics.sendAction(intent.getPackage() != null
							? GreenifyAction.ApiPicked : GreenifyAction.Picked, packageName, null);
					new AlertDialog.Builder(this).setTitle(R.string.dialog_title_confirmation)
							.setMessage(getString(R.string.dialog_greenify_confirmation_message,
									ai.loadLabel(getPackageManager())))
							.setNegativeButton(android.R.string.no, null)
							.setPositiveButton(android.R.string.yes, new ConfirmHibernateListener(this, packageName))
							.show();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Start Google Analytics
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		// Stop Google Analytics
		EasyTracker.getInstance(this).activityStop(this);

		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Unregister previous package restart receiver
		if (packageRestartedReceiver != null) {
			// Drops any receiver still waiting for force-stops from an earlier restricted-mode
			// hibernation, so that at most one receiver is registered at a time.
			unregisterReceiver(packageRestartedReceiver);
			packageRestartedReceiver = null;
		}

		// Register receiver for app wake-up events
		packageStateReceiver = new ServiceRefreshReceiver(this);
		registerReceiver(packageStateReceiver, new IntentFilter("com.rennotix.greenify.ACTION_APP_WAKEUP"));

		// These stores and the service flag are rebuilt on every resume, so refreshAppList and
		// onPrepareOptionsMenu read state as it stood when the screen came back.
		packageStateStore = new AppStateStore(this);
		reattachManager = new BlockedComponents(this);
		serviceEnabled = CleanerService.isEnabled(this);
		setTitle(serviceEnabled ? R.string.app_name : R.string.app_title_service_disabled);
		refreshAppList();

		DonationManager.showThanksDialog(this);
	}

	@Override
	protected void onPause() {
		final ListView list = getListView();
		// Single-choice selections are cleared when leaving the screen, and invalidateOptionsMenu
		// then hides the selection-dependent actions. A modal multi-choice session is kept.
		if (list.getChoiceMode() != AbsListView.CHOICE_MODE_MULTIPLE_MODAL) list.clearChoices();
		invalidateOptionsMenu();
		try {
			// The exception is ignored in case the wake-up receiver is not registered when pause
			// runs.
			unregisterReceiver(packageStateReceiver);
		} catch (final IllegalArgumentException ignored) {}
		super.onPause();
	}

	/** Checks requirement for greenifying the given package. */
	final boolean checkAndGreenify(final String packageName, final boolean showToastIfNoDialog) {
		// Checks run in a fixed order. Self, missing, already-greenified, system and launcher
		// packages return false. The system and launcher cases offer a dialog whose listener can
		// still greenify the package. The periodic-sync warning does not stop the flow. Only a
		// package that passes all of them reaches doGreenify.
		if (getPackageName().equals(packageName)) return false;			// Ignore self
		final PackageManager pm = getPackageManager();
		final ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(packageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			mAnalytics.sendAction(Ingreenifiable.NotFound, packageName, null);
			return false;
		}
		final CharSequence app = ai.loadLabel(pm);

		// Check if already greenified
		if (greenifier.contains(packageName)) {
			Toast.makeText(this,
					String.format(getString(R.string.toast_already_greenified), app), Toast.LENGTH_LONG).show();
			return false;
		}

		// System app check
		if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.dialog_ingreenfiable_title, ai.loadLabel(pm)))
					.setMessage(R.string.dialog_ingreenfiable_message_for_system_app)
					.setPositiveButton(R.string.dialog_button_cancel, null)
					.setNegativeButton(R.string.dialog_button_insist, new GreenifyDialogClickListener(this, packageName, app))
					.setCancelable(false).show();
			mAnalytics.sendAction(Ingreenifiable.SystemApp, packageName, null);
			return false;
		}

		// Warn about too frequent periodic sync
		try {
			Hibernator.SyncServiceInfo info = SyncAdapterDetector.findPeriodicSync(this, packageName);
			// The sync period is in seconds, so anything under 1800 (30 minutes) warns. For
			// example, a 900 second period is shown as 900 / 60 = 15. Any failure while analysing
			// is logged and the greenify continues.
			if (info != null && info.periodicSync.period < 1800)
				new AlertDialog.Builder(this).setTitle(R.string.dialog_warning_title)
						.setMessage(String.format(getString(R.string.dialog_warning_for_too_frequent_sync),
								(int) (info.periodicSync.period / 60L)))
						.setPositiveButton(R.string.dialog_button_yes, new DisableSyncClickListener(this, info))
						.setNegativeButton(R.string.dialog_button_no, null).setCancelable(false).show();
		} catch (final Exception e) {
			Log.e("Greenify", "Failed to analyze periodic sync for " + packageName, e);
		}

		// Check for launcher
		final ComponentName homeActivity =
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).resolveActivity(pm);
		// The package that resolves the HOME intent is the current default launcher. Greenifying
		// it needs explicit confirmation through HibernateClickListener.
		final boolean isLauncher = homeActivity != null && packageName.equals(homeActivity.getPackageName());
		if (isLauncher) {
			new AlertDialog.Builder(this).setTitle(R.string.dialog_warning_title)
					.setMessage(R.string.dialog_warning_for_greenifying_launcher)
					.setNegativeButton(R.string.dialog_button_continue, new HibernateClickListener(this, packageName, app))
					.setPositiveButton(R.string.dialog_button_cancel, null)
					.setCancelable(false).show();
			mAnalytics.sendAction(Ingreenifiable.Launcher, packageName, null);
			return false;
		}

		return doGreenify(packageName, app, showToastIfNoDialog);
	}

	/** Do greenify directly with no sanity check. */
	final boolean doGreenify(final String packageName, final CharSequence app, final boolean showToastIfNoDialog) {
		// Check if already greenified
		if (greenifier.contains(packageName)) {
			// The duplicate check is repeated here because the dialog listeners call doGreenify
			// directly and skip checkAndGreenify.
			Toast.makeText(this, String.format(getString(R.string.toast_already_greenified), app),
					Toast.LENGTH_LONG).show();
			return false;
		}

		try {
			// A RuntimeException from the store means nothing was added. The user gets a failure
			// toast and false is returned, so the caller will not hibernate this package.
			greenifier.add(packageName, app.toString());
		} catch (final RuntimeException e) {
			Toast.makeText(this, getString(R.string.toast_failed_to_greenify, app), Toast.LENGTH_LONG).show();
			mAnalytics.sendAction(Ingreenifiable.Failure, packageName, null);
			return false;
		}
		mAnalytics.sendAction(GreenifyState.Greenified, packageName, 1L);
		// On success the change is flagged for backup and the service is started. The first
		// greenify ever shows an explanation dialog; later ones show a toast only if the caller
		// asked for it.
		BackupManager.dataChanged(getPackageName());
		CleanerService.start(this, true);
		if (mConfig.isFirstTime("greenified"))
			new AlertDialog.Builder(this).setTitle(R.string.dialog_first_greenify_title)
					.setMessage(String.format(getString(R.string.dialog_first_greenify_message), app))
					.setPositiveButton(R.string.dialog_button_ok, new DismissClickListener(this))
					.setCancelable(false).show();
		else if (showToastIfNoDialog)
			Toast.makeText(this, R.string.toast_app_greenified, Toast.LENGTH_SHORT).show();
		return true;
	}

	final void refreshAppList() {
		// An empty store clears the list and returns early, which leaves it blank.
		// onWindowFocusChanged relies on that to show the add-app showcase.
		if (greenifier.isEmpty()) {
			adapter.clear();
			invalidateOptionsMenu();
			return;
		}

		// Change notifications are suspended while the list is rebuilt, and notifyDataSetChanged
		// fires once after sorting. The section sort keys 1, 2 and 3 give the postponed, pending
		// and hibernated order that onPrepareOptionsMenu tests against.
		adapter.setNotifyOnChange(false);
		adapter.clear();
		final AppListAdapter.SectionHeader allPostponed = new AppListAdapter.SectionHeader(1, R.string.section_postponed, new PostponedTipClickListener(this));
		final AppListAdapter.SectionHeader allPending = new AppListAdapter.SectionHeader(2, R.string.section_pending, new PendingTipClickListener(this));
		final AppListAdapter.SectionHeader allHibernated = new AppListAdapter.SectionHeader(3, R.string.section_hibernated, new HibernatedTipClickListener(this));

		// READ_LOGS not granted yet
		if (getPackageManager().checkPermission(Manifest.permission.READ_LOGS, getPackageName())
				!= PackageManager.PERMISSION_GRANTED) AsyncTask.execute(new GrantReadLogsRunnable(this));

		final Set<String> greenifiedPackageNames = greenifier.getPackageNames();
		// All foreground reasons are looked up in one pass for the whole greenified set, then
		// matched to each package in the loop.
		final Map<String, Hibernator.RunningProcessInfo> foregroundProcesses
				= Hibernator.findForegroundReasons(this, new HashSet<String>(greenifiedPackageNames));
		final PackageManager packageManager = getPackageManager();
		for (final Map.Entry<String, String> entry : greenifier.getEntries()) {
			final String packageName = entry.getKey();
			final ApplicationInfo applicationInfo;
			try {
				applicationInfo = packageManager.getApplicationInfo(packageName, 0);
			} catch (final PackageManager.NameNotFoundException e) {
				// Greenified packages that are no longer installed stay in the store but are left
				// out of the list.
				continue;
			}
			if (applicationInfo == null) continue;

			final Object extra = entry.getValue();
			// A stored String value is used as the display name. Otherwise the current label from
			// PackageManager is used.
			final String appName = extra instanceof String ? (String) extra : applicationInfo.loadLabel(packageManager).toString();
			final AppListAdapter.AppEntry ae;

			final boolean isHibernated = Hibernator.isHibernated(applicationInfo);
			if (isHibernated) {
				// Hibernated apps get no description and no wake-up info. Only the
				// blocked-component count below can be added to them.
				ae = new AppEntry(packageName, null, appName, allHibernated);
			} else {
				final Hibernator.RunningProcessInfo foregroundProcess
						= foregroundProcesses.get(packageName);
				final boolean isForeground = foregroundProcess != null;

				if (isForeground) {
					final StringBuilder desc = new StringBuilder();
					ae = new AppEntry(packageName, foregroundProcess.processName, appName, allPostponed);
					// A process kept alive by another app names that app. Otherwise importance
					// picks the label: at most 50 is persistent, at most 130 perceptible, at most
					// 170 unsaveable, and anything higher visible. For example, 150 gives
					// unsaveable.
					if (foregroundProcess.providerInUse || foregroundProcess.serviceInUse || foregroundProcess.reasonFromOther)
						try {
							final int resId = foregroundProcess.providerInUse? R.string.app_state_provider_in_use
									: foregroundProcess.serviceInUse ? R.string.app_state_service_in_use
									: foregroundProcess.reasonFromOther ? R.string.app_state_process_in_use
									: 0;
							if (resId == 0) throw new PackageManager.NameNotFoundException();
							final ApplicationInfo reasonApp = packageManager.getApplicationInfo(foregroundProcess.reasonProcessName, 0);
							desc.append(getString(resId, reasonApp.loadLabel(packageManager)));
						} catch (final PackageManager.NameNotFoundException e) {
							// If the other app's package cannot be resolved, the provider-in-use
							// text is used with an unknown-waker name.
							desc.append(getString(R.string.app_state_provider_in_use, getString(R.string.app_waker_unknown)));
						}
					else if (foregroundProcess.importance <= 50)
						desc.append(getString(R.string.app_state_persistent));
					else if (foregroundProcess.importance <= 130)
						desc.append(getString(R.string.app_state_perceptible));
					else if (foregroundProcess.importance <= 170)
						desc.append(getString(R.string.app_state_unsaveable));
					else desc.append(getString(R.string.app_state_visible));

					// Debug builds also append the component's label, or its simple class name,
					// along with the raw importance value.
					if (BuildFlags.DEBUG && foregroundProcess.reasonComponent != null) {
						CharSequence reason = null;
						try {
							ComponentInfo componentInfo;
							if (foregroundProcess.serviceInUse)
								componentInfo = packageManager.getServiceInfo(foregroundProcess.reasonComponent, 0);
							else if (foregroundProcess.providerInUse)
								componentInfo = packageManager.getProviderInfo(foregroundProcess.reasonComponent, 0);
							else throw new PackageManager.NameNotFoundException();
							if (componentInfo.nonLocalizedLabel != null) reason = componentInfo.nonLocalizedLabel;
							if (componentInfo.labelRes != 0) {
								final CharSequence label = packageManager.getText(foregroundProcess.reasonComponent.getPackageName(),
										componentInfo.labelRes, componentInfo.applicationInfo);
								if (label != null) reason = label;
							}
						} catch (final PackageManager.NameNotFoundException ignored) {}
						if (reason == null) {
							final String className = foregroundProcess.reasonComponent.getClassName();
							// For example, com.example.SyncService gives SyncService. A class name
							// with no dot gives index -1 + 1 = 0, so the whole name is kept.
							reason = className.substring(className.lastIndexOf('.') + 1);
						}
						desc.append(": [").append(reason).append("]");
					}
					if (BuildFlags.DEBUG) desc.append(" ").append(foregroundProcess.importance);

					ae.setInfo(desc.toString());
				} else ae = new AppEntry(packageName, null, appName, allPending);

				// The last recorded wake event is kept in extra for the cut-off action. A wake-up
				// caused by an auto-hibernation failure also gets a warning icon with a tip.
				final WakeEvent wakeup = WakeupReasons.toWakeEvent(packageStateStore, packageName);
				if (wakeup != null) {
					ae.extra = wakeup;
					ae.appendInfo(WakeupReasons.describeWakeup(this, wakeup));
					if (wakeup.source == WakeupReasons.WakeSource.HibernationFailure)
						ae.setIcon(getResources().getDrawable(R.drawable.ic_tip_warning), new AutoHibernationFailureTipClickListener(this));
				}
			}

			// Every entry, hibernated or not, shows how many of its components are currently
			// blocked.
			int blocks = reattachManager.getBlockedClasses(packageName).size();
			if (blocks > 0) ae.appendInfo(getString(R.string.app_state_comp_cutoff, blocks));
			adapter.add(ae);
		}
		adapter.sortEntries();

		adapter.notifyDataSetChanged();
		invalidateOptionsMenu();
	}

	/**
	 * Removes each package from the store, then updates backup and the service once for the whole
	 * batch. The service is stopped when the store becomes empty and restarted otherwise.
	 */
	void degreenifyPackages(final List<String> packageNames) {
		boolean hibernated = false, greenifiedChanged = false;
		for (final String packageName : packageNames) {
			// Packages that remove rejects are skipped entirely. The dialog is shown at most
			// once, if any removed package is hibernated.
			if (!greenifier.remove(packageName)) continue;
			greenifiedChanged = true;
			if (!hibernated && isHibernated(packageName)) hibernated = true;
			mAnalytics.sendAction(GreenifyState.Degreenified, packageName, -1L);
		}
		if (!greenifiedChanged) return;

		BackupManager.dataChanged(getPackageName());
		if (greenifier.isEmpty()) CleanerService.stop(this);
		else CleanerService.start(this, true);
		if (hibernated) new AlertDialog.Builder(this).setTitle(R.string.dialog_degreenified_title)
					.setMessage(R.string.dialog_degreenified_message)
					.setPositiveButton(R.string.dialog_button_later_by_oneself, null).show();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The analyzer returns the chosen package names as the intent's categories. A cancelled
		// result or a null set does nothing.
		if (resultCode == RESULT_CANCELED || data == null) return;

		final Set<String> packagesToGreenify = data.getCategories();
		if (packagesToGreenify == null) return;

		// Greenify all packages.
		final Set<String> packagesHibernatable = new HashSet<String>(packagesToGreenify);
		// Packages that checkAndGreenify rejects or defers to a dialog are removed here. That
		// leaves only those stored right away to be hibernated.
		final Iterator<String> itpkg = packagesHibernatable.iterator();
		boolean greenified = false;
		while (itpkg.hasNext()) {
			if (checkAndGreenify(itpkg.next(), false)) greenified = true;
			else itpkg.remove();	// No further operation if not greenifiable
		}

		// ... and then hibernate them
        new Handler().post(new HibernatePackagesRunnable(this, packagesHibernatable));

        if (greenified) Toast.makeText(this, R.string.toast_app_greenified, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.greenified_actions, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final AppListAdapter.AppEntry selected = getSelectedItem();
		// Sort key 3 is the hibernated section. Hibernate is hidden for entries already
		// hibernated, and Run is promoted to the action bar only for them.
		menu.findItem(R.id.action_rest).setVisible(selected != null && selected.section.sortKey != 3);
		menu.findItem(R.id.action_remove).setVisible(selected != null);
		menu.findItem(R.id.action_run).setVisible(selected != null)
				.setShowAsAction(selected == null || selected.section.sortKey != 3
						? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// Cut-off is offered only when the last wake event names a component and did not come from
		// an activity or a backup.
		menu.findItem(R.id.action_cutoff).setVisible(selected != null && ((selected.extra instanceof WakeEvent
				&& ((WakeEvent) selected.extra).component != null && ((WakeEvent) selected.extra).source != WakeupReasons.WakeSource.Activity
				&& ((WakeEvent) selected.extra).source != WakeupReasons.WakeSource.Backup)));
		menu.findItem(R.id.action_reattach).setVisible(selected != null && reattachManager.isBlocked(selected.packageName));
		final boolean hasApps = !adapter.isEmpty();
		menu.findItem(R.id.action_refresh).setVisible(hasApps);
		if (hasApps) {
			// The service toggles appear only when the list has entries, and just the one matching
			// the cached serviceEnabled is shown.
			menu.findItem(R.id.menu_disable_service).setVisible(serviceEnabled);
			menu.findItem(R.id.menu_enable_service).setVisible(!serviceEnabled);
		} else {
			menu.findItem(R.id.menu_disable_service).setVisible(false);
			menu.findItem(R.id.menu_enable_service).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	boolean isHibernated(final String packageName) {
		try {
			// An uninstalled package counts as not hibernated.
			return Hibernator.isHibernated(getPackageManager().getApplicationInfo(packageName, 0));
		} catch (final PackageManager.NameNotFoundException ignored) {}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
			case R.id.action_refresh:
				mAnalytics.sendAction(MenuAction.Refresh, (String) null, null);
				refreshAppList();
				break;
			case R.id.action_run: {
					final AppListAdapter.AppEntry entry = getSelectedItem();
					if (entry == null) break;
					mAnalytics.sendAction(MenuAction.Run, entry.packageName, null);
					Intent start = getPackageManager().getLaunchIntentForPackage(entry.packageName);
					if (start != null) startActivity(start);
					break;
				}
			case R.id.action_remove: {
					final AppListAdapter.AppEntry entry = getSelectedItem();
					if (entry == null) break;
					mAnalytics.sendAction(MenuAction.Remove, entry.packageName, null);
					// Removal also unblocks the package's components and drops the entry from the
					// adapter directly, with no full refresh.
					degreenifyPackages(Arrays.asList(entry.packageName));
					adapter.remove(entry);
					reattachManager.unblock(entry.packageName);
					getListView().clearChoices();
					invalidateOptionsMenu();
					break;
				}
			case R.id.action_rest: {
					final AppListAdapter.AppEntry entry = getSelectedItem();
					if (entry == null) break;
					mAnalytics.sendAction(MenuAction.Hibernatize, entry.packageName, null);
					hibernatePackages(Arrays.asList(entry.packageName));
					getListView().clearChoices();
					invalidateOptionsMenu();
					break;
				}
			case R.id.action_cutoff: {
					final AppListAdapter.AppEntry entry = getSelectedItem();
					if (entry == null || !(entry.extra instanceof WakeupReasons.WakeEvent)) break;
					final ComponentName component = ((WakeupReasons.WakeEvent) entry.extra).component;
					if (component == null) break;
					new AlertDialog.Builder(this).setTitle(R.string.dialog_cutoff_title)
							.setMessage(getString(R.string.dialog_cutoff_message, component.getShortClassName()))
							.setPositiveButton(R.string.dialog_button_continue, new CutoffClickListener(this, component, entry))
							.setNegativeButton(R.string.dialog_button_cancel, null).show();
					break;
				}
			case R.id.action_add:
				mAnalytics.sendAction(MenuAction.Add, (String) null, null);
				if (showcaseView != null) {
					showcaseView.hide();
					showcaseView = null;
				}
				startActivityForResult(new Intent(this, AppAnalyzerActivity.class), 0);
				break;
			case R.id.action_reattach: {
					final AppListAdapter.AppEntry entry = getSelectedItem();
					if (entry == null || !reattachManager.isBlocked(entry.packageName)) break;
					mAnalytics.sendAction(MenuAction.Reattach, entry.packageName, null);
					// A null result from unblock means the root operation failed, so the list is
					// left as it is and an error dialog is shown.
					if (reattachManager.unblock(entry.packageName) == null) {
						new AlertDialog.Builder(this).setTitle(R.string.dialog_title_error)
								.setMessage(R.string.dialog_root_operation_failure_message)
								.setPositiveButton(R.string.dialog_button_ok, null).show();
						break;
					}
					getListView().clearChoices();
					invalidateOptionsMenu();
					refreshAppList();
					break;
				}
			case R.id.menu_disable_service:
				mAnalytics.sendAction(MenuAction.Disable, (String) null, null);
				// The running service is stopped first, then disabled so that it stays off.
				// Enabling is refused in restricted mode, matching the precondition in onCreate.
				CleanerService.stop(this);
				CleanerService.disable(this);
				serviceEnabled = false;
				setTitle(R.string.app_title_service_disabled);
				Toast.makeText(this, R.string.toast_service_disabled, Toast.LENGTH_LONG).show();
				break;
			case R.id.menu_enable_service:
				if (WorkingModeDetector.isRestrictedMode(this)) {
					new AlertDialog.Builder(this).setTitle(R.string.dialog_root_only_feature_title)
							.setMessage(R.string.dialog_root_only_auto_hibernation_message)
							.setPositiveButton(android.R.string.cancel, null).show();
					break;
				}
				mAnalytics.sendAction(MenuAction.Enable, (String) null, null);
				CleanerService.enable(this);
				CleanerService.start(this, true);
				serviceEnabled = true;
				setTitle(R.string.app_name);
				Toast.makeText(this, R.string.toast_service_enabled, Toast.LENGTH_LONG).show();
				break;
			case R.id.menu_experimental_features:
				// Only for the primary user
				if (android.os.Process.myUid() < 100000)
					startActivity(new Intent(this, ExperimentalFeatureSetting.class));
				else new AlertDialog.Builder(this)
							.setTitle(android.R.string.dialog_alert_title)
							.setMessage(R.string.dialog_labs_not_owner_message)
							.setNegativeButton(android.R.string.cancel, null).show();
				break;
			case R.id.menu_about:
				mAnalytics.sendAction(MenuAction.About, (String) null, null);
				AboutDialog.show(this, R.xml.about, AboutDialog.class);
				break;
			default: return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Only show showcase for empty list case
		if (adapter.isEmpty()) {
			// Runs once per install, and only while the list is empty. The showcase points at the
			// add action, and HideShowcaseTask is posted 2000 ms later. action_add also hides it
			// early and clears the field.
			if (mConfig.isFirstTime("showcase-add-app")) {
				ShowcaseView.ConfigOptions config = new ShowcaseView.ConfigOptions();
				config.noButton = true;
				config.hideOnClickOutside = false;
				showcaseView = ShowcaseView.insertShowcaseViewWithType(3, R.id.action_add, this, null, null, config);
				new Handler().postDelayed(new HideShowcaseTask(this), 2000);
			}
		}
	}

	private AppListAdapter.AppEntry getSelectedItem() {
		final ListView list = getListView();
		final int selection = list.getCheckedItemPosition();
		// A checked position can outlive a refresh that shrank the adapter, so positions at or
		// past the count are treated as no selection.
		if (selection == AdapterView.INVALID_POSITION || selection >= adapter.getCount()) return null;
		return adapter.getItem(selection);
	}

	final List getCheckedItems() {
		final ListView list = getListView();
		final SparseBooleanArray selections = list.getCheckedItemPositions();
		final List items;
		if (selections != null) {
			items = new ArrayList(selections.size());
			final int count = adapter.getCount();
			for (int i = 0; i < selections.size(); i++) {
				final int position = selections.keyAt(i);
				// The array can hold positions that were unchecked, with value false, so only true
				// entries within the adapter's range are returned.
				if (selections.get(position) && position < count) items.add(adapter.getItem(position));
			}
		} else items = Collections.emptyList();
		return items;
	}

	void hibernatePackages(final Collection<String> packageNames) {
		// Restricted mode has no direct way to hibernate, so each package's app-details settings
		// screen is opened for the user. Already-hibernated and uninstalled packages are skipped.
		if (packageNames.isEmpty()) return;
		if (WorkingModeDetector.isRestrictedMode(this)) {
			final List<Intent> needForceStopApps = new ArrayList<Intent>(packageNames.size());
			final PackageManager pm = getPackageManager();
			String settingsPackageName = null;
			for (final String pkg : packageNames) {
				try {
					if (Hibernator.isHibernated(pm.getApplicationInfo(pkg, 0))) continue;
				} catch (final PackageManager.NameNotFoundException e) { continue; }
				final Intent appInfo = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
						.setData(Uri.fromParts("package", pkg, null))
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				// The settings package is resolved once, from the first remaining package. If no
				// activity handles app details, an incompatible-ROM dialog is shown and nothing is
				// started.
				if (settingsPackageName == null) {
					final ComponentName settingsActivity = appInfo.resolveActivity(pm);
					if (settingsActivity == null) {
						new AlertDialog.Builder(this).setTitle(R.string.dialog_incompatible_rom_title).setCancelable(false)
								.setMessage(R.string.dialog_non_root_incompatible_rom_message)
								.setPositiveButton(android.R.string.ok, null).show();
						return;
					}
					settingsPackageName = settingsActivity.getPackageName();
				}
				needForceStopApps.add(appInfo);
			}
			if (needForceStopApps.isEmpty()) return;		// All already hibernated
			// Only the first settings screen is opened here. The rest of the intents and the
			// settings package go to PackageRestartedReceiver, which is registered for
			// package-restarted broadcasts after any earlier one is removed.
			startActivity(needForceStopApps.get(0));
			if (mConfig.isFirstTime("showcase-force-stop")) startActivity(new Intent(this, ForceStopShowcaseActivity.class));
			final IntentFilter packageRestarted = new IntentFilter(Intent.ACTION_PACKAGE_RESTARTED);
			packageRestarted.addDataScheme("package");
			if (packageRestartedReceiver != null) unregisterReceiver(packageRestartedReceiver);
			registerReceiver(packageRestartedReceiver = new PackageRestartedReceiver(this, needForceStopApps, settingsPackageName), packageRestarted);
			return;
		}

		// Root'ed
		final ProgressDialog progress = new ProgressDialog(this);
		// With root, the ProgressDialog is handed to HibernateTask, which hibernates the whole
		// collection off the main thread.
		new HibernateTask(this, progress, packageNames).execute();
	}

	/**
	 * Package-private so that the listener and task classes, which receive this activity, can use
	 * them.
	 */
	AppListAdapter adapter;
	GreenifiedApps greenifier;
	AppStateStore packageStateStore;
	BlockedComponents reattachManager;
	/**
	 * Set only while a restricted-mode hibernation is waiting for force-stops. It is unregistered
	 * on the next resume or the next hibernation.
	 */
	BroadcastReceiver packageRestartedReceiver;
	/**
	 * Cached copy of CleanerService.isEnabled, refreshed on resume and updated by the menu
	 * toggles.
	 */
	private boolean serviceEnabled;
	private BroadcastReceiver packageStateReceiver;
	private ConfigStores.ConfigStore mConfig;
	ShowcaseView showcaseView;
	Analytics mAnalytics;
}
