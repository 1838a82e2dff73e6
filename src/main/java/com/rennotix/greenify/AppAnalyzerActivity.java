package com.rennotix.greenify;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.pelverix.yezi.R;
import com.pelverix.yezi.analytics.Analytics;
import com.pelverix.yezi.analytics.CategoriedActions;
import com.rennotix.common.util.BuildFlags;
import com.rennotix.common.util.ConfigStores;
import com.rennotix.greenify.analyzer.AnalyzerWhitelist;
import com.rennotix.greenify.analyzer.GreenifiedApps;
import com.rennotix.greenify.analyzer.Hibernator;
import com.rennotix.greenify.applist.AppListAdapter;
import com.rennotix.greenify.applist.AppListAdapter.AppEntry;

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

	/** The sections, in display order. description is the tip shown by the section's tip icon. */
	enum Type {
		Service(R.string.section_service, R.string.section_service_tip),
		Alarm(R.string.section_alarm, R.string.section_alarm_tip),
		Event(R.string.section_event, R.string.section_event_tip),
		Recent(R.string.section_recent, R.string.section_recent_tip),
		Hidden(R.string.section_hidden, R.string.showcase_hide_desc);

		Type(final int title, final int description) {
			this.title = title;
			this.description = description;
		}

		final int title;
		final int description;
	}

	/** What an analyzer found in one "package@process": the section, the summary and the process. */
	static class AnalyzerItem {

		AnalyzerItem(final Type type) {
			this.type = type;
		}

		AnalyzerItem withDetail(final String detail) {
			this.detail = detail;
			return this;
		}

		AnalyzerItem setPid(final int pid) {
			this.pid = pid;
			return this;
		}

		final Type type;
		String detail;
		int pid;
		/** Lower values sort first within the section. */
		int priority;
		/** Alarm: the package's wakeup count in the alarm stats, the threshold value. */
		int alarms;
		/** Alarm: the alarms counted on the package's detail lines. */
		int wakeups;
	}

	/**
	 * One source of the analysis, run on the background thread. It fills a map of "package@process"
	 * keys to the items it found.
	 */
	abstract class Analyzer {

		/**
		 * @param needsRoot its data comes through the root shell, so it is skipped in restricted mode.
		 * @param markListed the packages it lists are left out of the analyzers after it.
		 */
		Analyzer(final boolean needsRoot, final boolean markListed) {
			this.needsRoot = needsRoot;
			this.markListed = markListed;
		}

		protected abstract void analyze(final Map<String, AnalyzerItem> collector);

		/** Keeps the package of the "package@process" key out of the analyzers that follow. */
		protected void markScanned(final String key) {
			ignoredPackages.add(key.substring(0, key.indexOf('@')));
		}

		final boolean needsRoot;
		final boolean markListed;
	}

	/** The lines "dumpsys service" prints (it needs the DUMP permission, so it runs as root), or none if it failed. */
	static List<String> dumpService(final Context context, final String service) {
		final List<String> lines = RootChecker.RootStatus.execute("dumpsys " + service);
		return lines != null ? lines : Collections.<String>emptyList();
	}

	/**
	 * Adds an Event item for each package with a receiver of the broadcast. An app's events are
	 * joined in its summary; its priority is the lowest of them (frequent events have low numbers).
	 */
	void addEvent(final Intent intent, final int priority, final int labelRes, final Map<String, AnalyzerItem> collector) {
		final String label = getString(labelRes);
		for (final ResolveInfo receiver : getPackageManager().queryBroadcastReceivers(intent, 0)) {
			final String pkg = receiver.activityInfo.packageName;
			if (ignoredPackages.contains(pkg)) continue;
			AnalyzerItem item = collector.get(pkg + '@' + pkg);
			if (item == null) {
				collector.put(pkg + '@' + pkg, item = new AnalyzerItem(Type.Event).withDetail(label));
				item.priority = priority;
			} else if (! item.detail.contains(label)) item.withDetail(item.detail + ", " + label);
			item.priority = Math.min(item.priority, priority);
		}
	}

	/** Brings back the apps hidden from the section's type and analyzes again. */
	void clearType(final AppListAdapter.SectionHeader section) {
		whitelist.removeKey(Type.values()[section.sortKey].name());
		analyze();
	}

	/** Runs the analysis again. */
	static void restartAnalysis(final Activity activity) {
		((AppAnalyzerActivity) activity).analyze();
	}

	/** Updates the screen for the checked rows: their count, and once ever where to hide them. */
	void updateSelection() {
		final int count = getListView().getCheckedItemCount();
		final ActionBar bar = getActionBar();
		if (bar != null) bar.setSubtitle(count > 0 ? getString(R.string.app_analyzer_subtitle, count) : null);
		if (count > 0 && ConfigStores.get(this).isFirstTime("showcase-hide")) new HideShowcaseListener(this).onShowcaseViewHide(null);
	}

	private Set<String> getCheckedPackages() {
		final SparseBooleanArray positions = getListView().getCheckedItemPositions();
		final Set<String> pkgs = new HashSet<>();
		for (int i = 0; positions != null && i < positions.size(); i++)
			if (positions.valueAt(i) && positions.keyAt(i) < adapter.getCount()) {
				final String pkg = adapter.getItem(positions.keyAt(i)).packageName;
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
		restricted = WorkingModeDetector.isRestrictedMode(this);
		for (final Type type : Type.values())
			sections[type.ordinal()] = new AppListAdapter.SectionHeader(type.ordinal(), type.title, new TypeTipListener(this, type));
		analyzers = new Analyzer[] { new RunningServicesScanner(this, this, false, true), new AlarmStatsAnalyzer(this, true, true),
				new BroadcastAnalyzer(this, false, true), new RunningProcessAnalyzer(this, false, false) };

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
			case R.id.action_add: {
				// The checked packages go back as the result intent's categories.
				final Set<String> pkgs = getCheckedPackages();
				analytics.sendActions(CategoriedActions.MenuAction.Pick, pkgs, null);
				final Intent result = new Intent();
				for (final String pkg : pkgs) result.addCategory(pkg);
				setResult(RESULT_OK, result);
				finish();
				return true;
			}
			case R.id.action_hide:
				whitelist.addAllToSet(Type.Hidden.name(), getCheckedPackages());
				analyze();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Runs the analyzers in order and shows what they found, the hidden apps as one last row. */
	private class AnalysisTask extends AsyncTask<Void, Void, List<AppEntry>> {

		@Override protected List<AppEntry> doInBackground(final Void... params) {
			final PackageManager pm = getPackageManager();
			final List<AppEntry> found = new ArrayList<>();
			final Set<String> hidden = new HashSet<>();
			ignoredPackages.clear();
			ignoredPackages.add(getPackageName());
			ignoredPackages.addAll(new GreenifiedApps(AppAnalyzerActivity.this).getPackageNames());
			for (final Analyzer analyzer : analyzers) {
				if (analyzer.needsRoot && restricted) continue;
				final Map<String, AnalyzerItem> collector = new HashMap<>();
				analyzer.analyze(collector);
				for (final Map.Entry<String, AnalyzerItem> each : collector.entrySet()) {
					final String key = each.getKey();
					final String pkg = key.substring(0, key.indexOf('@'));
					final ApplicationInfo app;
					try {
						app = pm.getApplicationInfo(pkg, 0);
					} catch (final PackageManager.NameNotFoundException e) {
						continue;
					}
					if (! Hibernator.shouldHibernate(AppAnalyzerActivity.this, app, false)) continue;
					if (whitelist.isWhitelisted(Type.Hidden.name(), pkg)) {
						hidden.add(pkg);
						continue;
					}
					final AnalyzerItem item = each.getValue();
					final AppEntry entry = new AppEntry(pkg, key.substring(key.indexOf('@') + 1), app.loadLabel(pm).toString(),
							sections[item.type.ordinal()]).setInfo(item.detail).setPriority(item.priority);
					if (BuildFlags.DEBUG && item.pid != 0) entry.appendInfo("pid " + item.pid);
					// Push messages wake the app up even when it is greenified.
					if (! pm.queryBroadcastReceivers(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(pkg), 0).isEmpty())
						entry.setIcon(getResources().getDrawable(R.drawable.ic_tip_warning), new GcmTipListener(AppAnalyzerActivity.this));
					found.add(entry);
					if (analyzer.markListed) ignoredPackages.add(pkg);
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
			updateSelection();
			invalidateOptionsMenu();
		}
	}

	/** A package's line in "Alarm Stats"; group 1 is the package, group 2 its wakeup count where the line has it (Android 4.4 on). */
	final Pattern alarmPattern = Pattern.compile("^\\s*(?:\\*ACTIVE\\* )?(?:\\w+:)?([a-zA-Z][\\w.]*)(?: \\S+ running, (\\d+) wakeups:?)?$");
	/** The line after an older package line, "21567ms running, 112 wakeups"; group 1 is the wakeup count. */
	final Pattern wakeupPattern = Pattern.compile("running, (\\d+) wakeups");
	/** A detail line of a package, "112 alarms: act=..." or "+1s5ms 3 wakes 112 alarms, last ..."; group 1 is the alarm count. */
	final Pattern wakeupCountPattern = Pattern.compile("(\\d+) alarms");

	/** This app, the greenified ones and those listed or scanned earlier in this analysis: not listed. */
	final Set<String> ignoredPackages = Collections.synchronizedSet(new HashSet<String>());

	private final AppListAdapter.SectionHeader[] sections = new AppListAdapter.SectionHeader[Type.values().length];
	private Analyzer[] analyzers;
	private AppListAdapter adapter;
	private AnalyzerWhitelist whitelist;
	private Analytics analytics;
	private boolean restricted;
}
