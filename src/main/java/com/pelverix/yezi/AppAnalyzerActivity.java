package com.pelverix.yezi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.pelverix.yezi.adapter.AppListAdapter;
import com.pelverix.yezi.adapter.AppListAdapter.AppEntry;
import com.pelverix.yezi.adapter.AppListAdapter.HeaderSection;
import com.pelverix.yezi.analytics.Analytics;
import com.pelverix.yezi.analytics.CategoriedActions;
import com.pelverix.yezi.core.AnalyzerWhitelist;
import com.pelverix.yezi.core.GreenifiedApps;
import com.pelverix.yezi.core.Hibernation;
import com.rennotix.common.util.BuildFlags;
import com.rennotix.common.util.ConfigStores;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import superuser.shell.RootChecker;

/**
 * The app analyzer that "Add" starts for a result: it lists the apps worth greenifying, one section
 * per Type, lets the user check several and returns their package names as the result intent's
 * categories. Apps hidden with action_hide stay out of the analysis until the last row brings them
 * back.
 */
public class AppAnalyzerActivity extends ListActivity {

	/** The sections, in display order. messageId is the tip shown by the section's tip icon. */
	enum Type {
		Service(R.string.section_service, R.string.section_service_tip),
		Alarm(R.string.section_alarm, R.string.section_alarm_tip),
		Event(R.string.section_event, R.string.section_event_tip),
		Recent(R.string.section_recent, R.string.section_recent_tip),
		Hidden(R.string.section_hidden, R.string.showcase_hide_desc);

		Type(final int titleId, final int messageId) {
			this.titleId = titleId;
			this.messageId = messageId;
		}

		final int titleId;
		final int messageId;
	}

	/** What a scanner found in one "package@process": the section, the summary and the process. */
	static class ProcessEntry {

		ProcessEntry(final Type type) {
			this.type = type;
		}

		ProcessEntry setDetail(final String detail) {
			this.detail = detail;
			return this;
		}

		ProcessEntry setPid(final int pid) {
			this.pid = pid;
			return this;
		}

		final Type type;
		String detail;
		int pid;
		/** Lower values sort first within the section. */
		int priority;
		/** Alarm: the package's wakeup count in the alarm stats, the threshold value. */
		int alarmTime;
		/** Alarm: the alarms counted on the package's detail lines. */
		int wakeups;
	}

	/**
	 * One source of the analysis, run on the background thread. It fills a map of "package@process"
	 * keys to the entries it found.
	 */
	abstract class AppScanner {

		/**
		 * @param needsRoot its data comes through the root shell, so it is skipped in restricted mode.
		 * @param markListed the packages it lists are left out of the scanners after it.
		 */
		AppScanner(final boolean needsRoot, final boolean markListed) {
			this.needsRoot = needsRoot;
			this.markListed = markListed;
		}

		protected abstract void scan(final Map<String, ProcessEntry> entries);

		/** Keeps the package of the "package@process" key out of the scanners that follow. */
		protected void markSeen(final String key) {
			listedPackages.add(key.substring(0, key.indexOf('@')));
		}

		final boolean needsRoot;
		final boolean markListed;
	}

	/** The lines "dumpsys service" prints (it needs the DUMP permission, so it runs as root), or none if it failed. */
	static List<String> dumpLines(final Context context, final String service) {
		final List<String> lines = RootChecker.RootStatus.execute("dumpsys " + service);
		return lines != null ? lines : Collections.<String>emptyList();
	}

	/**
	 * Adds an Event entry for each package with a receiver of the broadcast. An app's events are
	 * joined in its summary; its priority is the lowest of them (frequent events have low numbers).
	 */
	void addEvent(final Intent intent, final int priority, final int labelRes, final Map<String, ProcessEntry> entries) {
		final String label = getString(labelRes);
		for (final ResolveInfo receiver : getPackageManager().queryBroadcastReceivers(intent, 0)) {
			final String pkg = receiver.activityInfo.packageName;
			if (ignoredPackages.contains(pkg)) continue;
			ProcessEntry entry = entries.get(pkg + '@' + pkg);
			if (entry == null) {
				entries.put(pkg + '@' + pkg, entry = new ProcessEntry(Type.Event).setDetail(label));
				entry.priority = priority;
			} else if (! entry.detail.contains(label)) entry.setDetail(entry.detail + ", " + label);
			entry.priority = Math.min(entry.priority, priority);
		}
	}

	/** Brings back the apps hidden from the section's type and analyzes again. */
	static void clearType(final AppAnalyzerActivity activity, final HeaderSection section) {
		activity.whitelist.removeFromWhitelist(Type.values()[section.id].name());
		activity.analyze();
	}

	/** Returns the checked packages as the result intent's categories and closes the analyzer. */
	static void confirmAction(final Activity activity) {
		final AppAnalyzerActivity analyzer = (AppAnalyzerActivity) activity;
		final Set<String> pkgs = analyzer.getCheckedPackages();
		analyzer.analytics.sendActions(CategoriedActions.MenuAction.Pick, pkgs, null);
		final Intent result = new Intent();
		for (final String pkg : pkgs) result.addCategory(pkg);
		analyzer.setResult(RESULT_OK, result);
		analyzer.finish();
	}

	/** Updates the screen for the checked rows: their count, and once ever where to hide them. */
	void reload() {
		final int count = getListView().getCheckedItemCount();
		final ActionBar bar = getActionBar();
		if (bar != null) bar.setSubtitle(count > 0 ? getString(R.string.app_analyzer_subtitle, count) : null);
		if (count > 0 && ConfigStores.get(this).isFirstTime("showcase-hide")) new ShowcaseHideListener(this).onShowcaseViewHide(null);
	}

	private Set<String> getCheckedPackages() {
		final SparseBooleanArray positions = getListView().getCheckedItemPositions();
		final Set<String> pkgs = new HashSet<>();
		for (int i = 0; positions != null && i < positions.size(); i++)
			if (positions.valueAt(i) && positions.keyAt(i) < adapter.getCount()) {
				final String pkg = adapter.getItem(positions.keyAt(i)).pkg;
				if (pkg != null) pkgs.add(pkg);
			}
		return pkgs;
	}

	private void analyze() {
		new AnalysisTask().execute();
	}

	@Override protected void onCreate(final Bundle state) {
		super.onCreate(state);
		analytics = new Analytics(this);
		whitelist = new AnalyzerWhitelist(this, new String[0]);
		ignoredPackages.add(getPackageName());
		ignoredPackages.addAll(new GreenifiedApps(this).getPackageNames());
		restricted = WorkingModeDetector.isRestricted(this);
		for (final Type type : Type.values())
			sections[type.ordinal()] = new HeaderSection(type.ordinal(), type.titleId, new TypeTipClickListener(this, type));
		scanners = new AppScanner[] { new RunningServicesAnalyzer(this, this, false, true), new AlarmStatsAnalyzer(this, this, true, true),
				new SystemEventRegistrar(this, this, false, true), new RunningProcessScanner(this, this, false, false) };

		setContentView(R.layout.app_list);
		setListAdapter(adapter = new AppListAdapter(this, false));
		final ListView list = getListView();
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setOnItemClickListener(new AnalyzerItemClickListener(this));
		analyze();
	}

	@Override public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.app_analyzer, menu);
		return true;
	}

	@Override public boolean onPrepareOptionsMenu(final Menu menu) {
		final boolean checked = getListView().getCheckedItemCount() > 0;
		menu.findItem(R.id.action_add).setVisible(checked);
		menu.findItem(R.id.action_hide).setVisible(checked);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_add:
				confirmAction(this);
				return true;
			case R.id.action_hide:
				whitelist.addAllToWhitelist(Type.Hidden.name(), getCheckedPackages());
				analyze();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Runs the scanners in order and shows what they found, the hidden apps as one last row. */
	private class AnalysisTask extends AsyncTask<Void, Void, List<AppEntry>> {

		@Override protected List<AppEntry> doInBackground(final Void... params) {
			final PackageManager pm = getPackageManager();
			final List<AppEntry> found = new ArrayList<>();
			final Set<String> hidden = new HashSet<>();
			listedPackages.clear();
			listedPackages.addAll(ignoredPackages);
			for (final AppScanner scanner : scanners) {
				if (scanner.needsRoot && restricted) continue;
				final Map<String, ProcessEntry> entries = new HashMap<>();
				scanner.scan(entries);
				for (final Map.Entry<String, ProcessEntry> each : entries.entrySet()) {
					final String key = each.getKey();
					final String pkg = key.substring(0, key.indexOf('@'));
					final ApplicationInfo app;
					try {
						app = pm.getApplicationInfo(pkg, 0);
					} catch (final NameNotFoundException e) {
						continue;
					}
					if (! Hibernation.isHibernationCandidate(AppAnalyzerActivity.this, app, false)) continue;
					if (whitelist.isWhitelisted(Type.Hidden.name(), pkg)) {
						hidden.add(pkg);
						continue;
					}
					final ProcessEntry process = each.getValue();
					final AppEntry entry = new AppEntry(pkg, key.substring(key.indexOf('@') + 1), app.loadLabel(pm).toString(),
							sections[process.type.ordinal()]).setInfo(process.detail).setPriority(process.priority);
					if (BuildFlags.DEBUG && process.pid != 0) entry.appendInfo("pid " + process.pid);
					// Push messages wake the app up even when it is greenified.
					if (! pm.queryBroadcastReceivers(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(pkg), 0).isEmpty())
						entry.setIcon(getResources().getDrawable(R.drawable.ic_tip_warning), new GcmTipClickListener(AppAnalyzerActivity.this));
					found.add(entry);
					if (scanner.markListed) listedPackages.add(pkg);
				}
			}
			if (! hidden.isEmpty())
				found.add(new AppEntry(null, null, getString(R.string.analysis_hidden_apps, hidden.size()), sections[Type.Hidden.ordinal()]));
			return found;
		}

		@Override protected void onPostExecute(final List<AppEntry> found) {
			adapter.setNotifyOnChange(false);
			adapter.clear();
			adapter.addAll(found);
			adapter.sortEntries();
			adapter.notifyDataSetChanged();
			getListView().clearChoices();
			reload();
			invalidateOptionsMenu();
		}
	}

	/** A package's line in "Alarm Stats"; group 1 is the package, group 2 its wakeup count where the line has it (Android 4.4 on). */
	final Pattern alarmPattern = Pattern.compile("^\\s*(?:\\*ACTIVE\\* )?(?:\\w+:)?([a-zA-Z][\\w.]*)(?: \\S+ running, (\\d+) wakeups:?)?$");
	/** The line after an older package line, "21567ms running, 112 wakeups"; group 1 is the wakeup count. */
	final Pattern alarmTimePattern = Pattern.compile("running, (\\d+) wakeups");
	/** A detail line of a package, "112 alarms: act=..." or "+1s5ms 3 wakes 112 alarms, last ..."; group 1 is the alarm count. */
	final Pattern wakeupPattern = Pattern.compile("(\\d+) alarms");

	/** This app and the greenified ones: never listed. */
	final Set<String> ignoredPackages = new HashSet<>();
	/** The packages already listed (or ignored) in this analysis, left out of the scanners that follow. */
	final Set<String> listedPackages = new HashSet<>();

	private final HeaderSection[] sections = new HeaderSection[Type.values().length];
	private AppScanner[] scanners;
	private AppListAdapter adapter;
	private AnalyzerWhitelist whitelist;
	private Analytics analytics;
	private boolean restricted;
}
