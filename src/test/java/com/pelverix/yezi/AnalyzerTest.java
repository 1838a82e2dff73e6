/*
 * Robolectric tests of AppAnalyzerActivity over a faked device. Before each test five packages are
 * installed, DONE is greenified, SVC and DONE get running services, all of them and this app get
 * processes, EVENT and DONE get USER_PRESENT receivers, and an alarm dump is written to the file
 * named by the DUMPSYS_ALARM environment variable. One test checks that each candidate lands in
 * its section and that the rows picked travel back to the main screen as intent categories and get
 * stored; the other hides an app and brings it back through the hidden-apps row.
 */
package com.pelverix.yezi;

import static com.pelverix.yezi.TestApps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.widget.ListView;

import com.pelverix.yezi.adapter.AppListAdapter.AppEntry;
import com.pelverix.yezi.core.GreenifiedApps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyzerTest {

	/**
	 * Each package is named for the only reason it should be listed; DONE is the already
	 * greenified app that every section must leave out.
	 */
	static final String SVC = "com.ex.svc", ALARM = "com.ex.alarm", EVENT = "com.ex.event", PROC = "com.ex.proc", DONE = "com.ex.done";
	final Application app = RuntimeEnvironment.getApplication();

	@Before public void device() throws Exception {
		// AsyncTasks run inline, so the analysis finishes before the list is read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		for (final String pkg : new String[] { SVC, ALARM, EVENT, PROC, DONE }) TestApps.install(app, pkg, 0);
		// DONE has a service, a receiver and alarms, yet as a greenified app it must not appear in
		// any section.
		TestApps.greenify(app, DONE);
		final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setServices(Arrays.asList(service(SVC), service(DONE)));
		final List<RunningAppProcessInfo> processes = new ArrayList<>();
		// Each package gets a process whose pid is 100 plus its index, giving pids 100 to 105,
		// with this app's own process last.
		for (final String pkg : new String[] { SVC, ALARM, EVENT, PROC, DONE, app.getPackageName() })
			processes.add(new RunningAppProcessInfo(pkg, 100 + processes.size(), new String[] { pkg }));
		shadowOf(am).setProcesses(processes);
		// USER_PRESENT receivers make EVENT a candidate for the Event section; DONE has one too
		// but stays out as greenified.
		for (final String pkg : new String[] { EVENT, DONE }) {
			final ComponentName receiver = new ComponentName(pkg, pkg + ".Unlock");
			shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
			shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
		}
		// ALARM has 3 wakeups from 4 alarms and DONE has 9 from 9, listed after it, so a correct
		// count for ALARM stays at 4 alarms and 3 wakeups.
		Files.write(Paths.get(System.getenv("DUMPSYS_ALARM")), Arrays.asList("Alarm Stats:",
				"  u0a12:" + ALARM + " +5s running, 3 wakeups:", "    +5s 3 wakes 4 alarms, last -1s:",
				"  u0a13:" + DONE + " +5s running, 9 wakeups:", "    +5s 9 wakes 9 alarms, last -1s:"));
	}

	@After public void noAlarms() throws Exception {
		// The dump file is removed so a later test never reads stale alarms.
		Files.deleteIfExists(Paths.get(System.getenv("DUMPSYS_ALARM")));
	}

	/** A service started two minutes ago, in the background, that nothing is bound to. */
	static RunningServiceInfo service(final String pkg) {
		final RunningServiceInfo service = new RunningServiceInfo();
		service.service = new ComponentName(pkg, pkg + ".Sync");
		service.process = pkg;
		service.started = true;
		// activeSince uses the elapsedRealtime clock, so this places the start 120000 ms, two
		// minutes, before now.
		service.activeSince = SystemClock.elapsedRealtime() - 120_000;
		return service;
	}

	static AppAnalyzerActivity analyzer(final Intent intent) {
		// setup() takes the activity through create, start and resume, and idle() then lets the
		// analysis post its results.
		final AppAnalyzerActivity analyzer = Robolectric.buildActivity(AppAnalyzerActivity.class, intent).setup().get();
		idle();
		return analyzer;
	}

	/** Package (or the label of a package-less row) to its section. */
	static Map<String, AppAnalyzerActivity.Type> listed(final Activity analyzer) {
		final ListView list = ((AppAnalyzerActivity) analyzer).getListView();
		final Map<String, AppAnalyzerActivity.Type> rows = new HashMap<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			final AppEntry entry = (AppEntry) list.getAdapter().getItem(i);
			// Rows without a package, such as the hidden-apps row, are keyed by label; the section
			// id indexes Type.values(), so the enum order must match the section ids.
			rows.put(entry.pkg != null ? entry.pkg : entry.label, AppAnalyzerActivity.Type.values()[entry.section.id]);
		}
		return rows;
	}

	static int position(final AppAnalyzerActivity analyzer, final String pkg) {
		for (int i = 0; i < analyzer.getListAdapter().getCount(); i++)
			if (pkg.equals(((AppEntry) analyzer.getListAdapter().getItem(i)).pkg)) return i;
		// Throwing rather than returning -1 makes a missing row fail with the package name.
		throw new AssertionError(pkg + " not listed");
	}

	static void click(final AppAnalyzerActivity analyzer, final int position) {
		// A click with a null view toggles the row's selection in the list.
		analyzer.getListView().performItemClick(null, position, 0);
	}

	@Test public void listsCandidatesInTheirSectionsAndThePickedOnesGetGreenified() {
		final GreenifyActivity main = Robolectric.buildActivity(GreenifyActivity.class).setup().get();
		// The main screen's add action starts the analyzer for a result, and the analyzer is built
		// from that same intent.
		shadowOf(main).clickMenuItem(R.id.action_add);
		final IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		final AppAnalyzerActivity analyzer = analyzer(started.intent);

		final Map<String, AppAnalyzerActivity.Type> expected = new HashMap<>();
		expected.put(SVC, AppAnalyzerActivity.Type.Service);
		expected.put(ALARM, AppAnalyzerActivity.Type.Alarm);
		expected.put(EVENT, AppAnalyzerActivity.Type.Event);
		expected.put(PROC, AppAnalyzerActivity.Type.Recent);
		// PROC has only a process and lands under Recent; DONE and this app are absent from all
		// sections.
		assertEquals(expected, listed(analyzer));
		// The ignored app's alarms that follow in the dump are not counted in.
		assertEquals(analyzer.getString(R.string.analysis_detail_alarm_with_wakeup, 4, 3),
				((AppEntry) analyzer.getListAdapter().getItem(position(analyzer, ALARM))).info);

		click(analyzer, position(analyzer, SVC));
		click(analyzer, position(analyzer, ALARM));
		shadowOf(analyzer).clickMenuItem(R.id.action_add);
		final Intent result = shadowOf(analyzer).getResultIntent();
		// The picked packages come back as the result intent's categories, and picking finishes
		// the analyzer.
		assertEquals(new HashSet<>(Arrays.asList(SVC, ALARM)), result.getCategories());
		assertTrue(analyzer.isFinishing());

		// Handing the result back to the main screen stores SVC and ALARM next to the DONE already
		// there.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
		idle();
		assertEquals(new HashSet<>(Arrays.asList(SVC, ALARM, DONE)), new GreenifiedApps(app).getPackageNames());
	}

	@Test public void hiddenAppStaysOutUntilTheLastRowBringsItBack() {
		// An empty intent opens the analyzer on its own, without the main screen.
		final AppAnalyzerActivity first = analyzer(new Intent());
		click(first, position(first, PROC));
		shadowOf(first).clickMenuItem(R.id.action_hide);
		idle();

		// A new analyzer instance must read the hidden state the first one saved.
		final AppAnalyzerActivity next = analyzer(new Intent());
		final Map<String, AppAnalyzerActivity.Type> rows = listed(next);
		assertNull(rows.get(PROC));
		// The hidden-apps row's label carries the count of hidden apps, here 1.
		final String hiddenRow = next.getString(R.string.analysis_hidden_apps, 1);
		assertEquals(AppAnalyzerActivity.Type.Hidden, rows.get(hiddenRow));

		// The hidden-apps row is the last in the list, and clicking it lists the hidden app again
		// in its own section.
		click(next, next.getListAdapter().getCount() - 1);
		idle();
		assertEquals(AppAnalyzerActivity.Type.Recent, listed(next).get(PROC));
		assertNull(listed(next).get(hiddenRow));
	}
}
