/*
 * Robolectric tests of the main screen's list and its menu and action-mode jobs, each run through
 * a freshly launched GreenifyActivity with AsyncTasks running inline. Helpers build a fresh
 * options menu on every query, so the visibility of an item reflects the current selection, and
 * dialogs are read through the latest AlertDialog. WorkingModeDetector.rootState is static: null
 * lets detection run, while false and true force restricted or root mode, and it is reset before
 * and after each test. Storage is checked through new GreenifiedApps and HibernationStore objects,
 * and force stops through the shadow ActivityManager.
 */
package com.pelverix.yezi;

import static com.pelverix.yezi.TestApps.idle;
import static com.pelverix.yezi.TestApps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.Menu;
import android.widget.ListView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.pelverix.yezi.adapter.AppListAdapter.AppEntry;
import com.pelverix.yezi.core.DonationManager;
import com.pelverix.yezi.core.GreenifiedApps;
import com.pelverix.yezi.core.HibernationStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/** The main screen's list and menu jobs, driven through the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final PackageManager pm = app.getPackageManager();
	private final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

	@Before public void setUp() {
		// AsyncTasks run inline, so the work started by a click is done before the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		WorkingModeDetector.rootState = null;      // detected afresh: here it is not restricted
	}

	@After public void tearDown() {
		// Reset again so a mode forced by one test does not carry into the next.
		WorkingModeDetector.rootState = null;
		// Test purchases live in static state and are cleared for the same reason.
		PurchasingManager.setPurchasedSkusForTest(null);
	}

	// --- setup and screen helpers

	private void addActivity(final ComponentName component, final String action, final String category, final String scheme) throws Exception {
		final IntentFilter filter = new IntentFilter(action);
		// Implicit startActivity only resolves to activities whose filters carry CATEGORY_DEFAULT,
		// so every filter gets it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (category != null) filter.addCategory(category);
		if (scheme != null) filter.addDataScheme(scheme);
		shadowOf(pm).addActivityIfNotPresent(component);
		shadowOf(pm).addIntentFilterForActivity(component, filter);
	}

	private GreenifyActivity launch() {
		// Launching through the launcher intent starts the screen the way a home screen tap would.
		return start(pm.getLaunchIntentForPackage(app.getPackageName()));
	}

	private static GreenifyActivity start(final Intent intent) {
		final GreenifyActivity activity = Robolectric.buildActivity(GreenifyActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static Menu menu(final GreenifyActivity activity) {
		// Creating and then preparing the menu each time makes its visibility follow the current
		// selection and mode.
		final RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static boolean shown(final GreenifyActivity activity, final int id) {
		return menu(activity).findItem(id).isVisible();
	}

	private static void click(final GreenifyActivity activity, final int id) {
		// The click goes through a fresh menu's item, and idle() lets the resulting work finish.
		activity.onOptionsItemSelected(menu(activity).findItem(id));
		idle();
	}

	private static int position(final GreenifyActivity activity, final String pkg) {
		for (int i = 0; i < activity.getListAdapter().getCount(); i++)
			if (entry(activity, i).pkg.equals(pkg)) return i;
		// -1 stands for not listed; removal tests assert it directly.
		return -1;
	}

	private static AppEntry entry(final GreenifyActivity activity, final int position) {
		return (AppEntry) activity.getListAdapter().getItem(position);
	}

	private static int section(final GreenifyActivity activity, final String pkg) {
		// The section is identified by its title resource.
		return entry(activity, position(activity, pkg)).section.titleRes;
	}

	private static void select(final GreenifyActivity activity, final String pkg) {
		// A click with a null view toggles the row's selection.
		activity.getListView().performItemClick(null, position(activity, pkg), 0);
	}

	/** Long-presses the first app into multi-select mode, taps the others, then taps the action mode's item. */
	private static void multiSelect(final GreenifyActivity activity, final int action, final String... pkgs) {
		final ListView list = activity.getListView();
		// A long click on the first package switches the list into multi-select mode, where later
		// clicks add to the selection.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position(activity, pkgs[0]), 0);
		for (int i = 1; i < pkgs.length; i++) select(activity, pkgs[i]);
		// The ListView keeps its choice action mode in the private field mChoiceActionMode, read
		// by reflection to reach that mode's menu.
		ReflectionHelpers.<ActionMode>getField(list, "mChoiceActionMode").getMenu().performIdentifierAction(action, 0);
		idle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	private boolean stored(final String pkg) {
		// A new GreenifiedApps reads the stored state, not the screen's copy of it.
		return new GreenifiedApps(app).isGreenified(pkg);
	}

	private String nextStarted(final Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	// The list

	@Test public void listShowsInstalledAppsInTheirSectionsWithReasons() {
		// Mail and music are running, chat is stopped, gone is greenified but not installed, and
		// player is installed but not greenified.
		TestApps.greenify(0, "com.example.mail", "com.example.music");
		TestApps.greenify(ApplicationInfo.FLAG_STOPPED, "com.example.chat");
		TestApps.greenify(app, "com.example.gone");
		TestApps.install(app, "com.example.player", 0);
		final RunningAppProcessInfo music = new RunningAppProcessInfo("com.example.music", 11, new String[] { "com.example.music" });
		// Music is visible because a service of its own is in use by pid 12, which is player's
		// process, so its reason names player.
		music.importance = RunningAppProcessInfo.IMPORTANCE_VISIBLE;
		music.importanceReasonCode = RunningAppProcessInfo.REASON_SERVICE_IN_USE;
		music.importanceReasonComponent = new ComponentName("com.example.music", "com.example.music.PlayService");
		music.importanceReasonPid = 12;
		final RunningAppProcessInfo player = new RunningAppProcessInfo("com.example.player", 12, new String[] { "com.example.player" });
		player.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(am).setProcesses(Arrays.asList(music, player));
		new HibernationStore(app).recordHibernationFailed("com.example.mail");

		final GreenifyActivity activity = launch();
		// Three rows: the uninstalled app is left out.
		assertEquals(3, activity.getListAdapter().getCount());
		assertEquals("music", entry(activity, 0).label);
		// Music is postponed because another app is using it.
		assertEquals(R.string.section_postponed, entry(activity, 0).section.titleRes);
		assertEquals(activity.getString(R.string.app_state_service_in_use, "player"), entry(activity, 0).info);
		assertEquals("mail", entry(activity, 1).label);
		assertEquals(R.string.section_pending, entry(activity, 1).section.titleRes);
		// Mail stays pending, and its reason carries the time of the recorded failed hibernation,
		// written as digits followed by s.
		assertTrue(entry(activity, 1).info.matches(activity.getString(R.string.app_state_hibernation_failed, "\\d+s")));
		assertNotNull(entry(activity, 1).icon);
		assertEquals("chat", entry(activity, 2).label);
		assertEquals(R.string.section_hibernated, entry(activity, 2).section.titleRes);
		// Tapping the postponed header's tip shows that section's tip as a toast.
		TestApps.header(activity.getListView(), activity.getString(R.string.section_postponed)).findViewById(R.id.header_tip).performClick();
		assertEquals(activity.getString(R.string.section_postponed_tip), ShadowToast.getTextOfLatestToast());
	}

	// Greenifying picked apps

	@Test public void pickedAppIsStoredListedAndHibernatedButThisAppAndUnknownOnesAreRefused() {
		TestApps.install(app, "com.example.mail", 0);
		final GreenifyActivity activity = launch();
		click(activity, R.id.action_add);
		final Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(AppAnalyzerActivity.class.getName(), picker.getComponent().getClassName());
		// The picker returns three packages, but only mail is accepted: this app's own package and
		// the uninstalled one are refused.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().addCategory("com.example.mail").addCategory(app.getPackageName()).addCategory("com.example.unknown"));
		idle();

		assertTrue(stored("com.example.mail"));
		assertEquals(1, activity.getListAdapter().getCount());
		assertEquals("mail", entry(activity, 0).label);
		// Greenifying mail also hibernates it at once by force-stopping it.
		assertTrue(shadowOf(am).isPackageForceStopped("com.example.mail"));
	}

	@Test public void systemAppIsGreenifiedOnlyBehindTheDonationCheck() {
		TestApps.install(app, "com.example.system", ApplicationInfo.FLAG_SYSTEM);
		// The system feature com.pelverix.yezi.system_apps is turned on before the main screen
		// launches.
		shadowOf(pm).setSystemFeature("com.pelverix.yezi.system_apps", true);
		final GreenifyActivity activity = launch();
		// The result is delivered directly, as the analyzer would return it.
		activity.onActivityResult(0, Activity.RESULT_OK, new Intent().addCategory("com.example.system"));
		// This dialog is kept so its button can be pressed again once the donation is recorded.
		final AlertDialog ingreenifiable = dialog();
		assertEquals(activity.getString(R.string.dialog_ingreenfiable_message_for_system_app), dialogMessage());
		press(AlertDialog.BUTTON_NEGATIVE);      // insist, unpaid
		assertEquals(activity.getString(R.string.dialog_greenifying_system_apps), dialogMessage());
		// Unpaid, the second dialog stands in for greenifying, and the app is not stored.
		assertFalse(activity.mManager.isGreenified("com.example.system"));

		// Paid: the store's purchase updates report the donation, which the app records.
		TestApps.install(app, "com.amazon.venezia", 0);
		PurchasingManager.setPurchasedSkusForTest(Collections.singleton("donation"));
		// verifyDonation reads the store's purchase updates and records the donation.
		new DonationManager(app, null).verifyDonation();
		idle();
		// Insisting on the same dialog again now goes through: the app is stored, listed and
		// force-stopped.
		ingreenifiable.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(stored("com.example.system"));
		assertNotNull(entry(activity, position(activity, "com.example.system")));
		assertTrue(shadowOf(am).isPackageForceStopped("com.example.system"));
	}

	@Test public void homeAppIsGreenifiedOnlyAfterTheLauncherWarning() throws Exception {
		TestApps.install(app, "com.example.home", 0);
		// A HOME filter makes com.example.home count as a launcher.
		addActivity(new ComponentName("com.example.home", "com.example.home.Home"), Intent.ACTION_MAIN, Intent.CATEGORY_HOME, null);
		final GreenifyActivity activity = launch();
		activity.onActivityResult(0, Activity.RESULT_OK, new Intent().addCategory("com.example.home"));
		// A launcher is not stored until the warning is answered.
		assertEquals(activity.getString(R.string.dialog_warning_for_greenifying_launcher), dialogMessage());
		assertFalse(stored("com.example.home"));
		press(AlertDialog.BUTTON_NEGATIVE);      // continue
		assertTrue(stored("com.example.home"));
		assertTrue(shadowOf(am).isPackageForceStopped("com.example.home"));
	}

	// The GREENIFY intent

	@Test public void greenifyIntentAsksThenGreenifiesAndHibernates() {
		TestApps.install(app, "com.example.mail", 0);
		// The GREENIFY action carries the target as a package: URI.
		final Intent intent = new Intent("com.pelverix.yezi.action.GREENIFY", Uri.parse("package:com.example.mail"));
		// The component is resolved from the action and data, the way the system would route the
		// intent.
		final GreenifyActivity activity = start(intent.setComponent(intent.resolveActivity(pm)));
		// The confirmation names the app by its label.
		assertEquals(activity.getString(R.string.dialog_greenify_confirmation_message, "mail"), dialogMessage());
		assertFalse(stored("com.example.mail"));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(stored("com.example.mail"));
		assertTrue(shadowOf(am).isPackageForceStopped("com.example.mail"));
		// Mail is running, so after the force stop it is listed as pending until its state is read
		// again.
		assertEquals(R.string.section_pending, section(activity, "com.example.mail"));
	}

	// Remove

	@Test public void removeTakesAppsOutOfStoreAndListAndWarnsForAHibernatedOne() {
		TestApps.greenify(0, "com.example.mail");
		TestApps.greenify(ApplicationInfo.FLAG_STOPPED, "com.example.chat");
		final GreenifyActivity activity = launch();

		// A single selection of a running app removes it without any dialog.
		select(activity, "com.example.mail");
		click(activity, R.id.action_remove);
		assertFalse(stored("com.example.mail"));
		assertEquals(-1, position(activity, "com.example.mail"));
		assertNull(dialog());

		// Removing the hibernated chat, here through multi-select, shows the degreenified message.
		multiSelect(activity, R.id.action_remove, "com.example.chat");
		assertFalse(stored("com.example.chat"));
		assertEquals(0, activity.getListAdapter().getCount());
		assertEquals(activity.getString(R.string.dialog_degreenified_message), dialogMessage());
	}

	// Hibernate now

	@Test public void hibernateNowForceStopsTheAppOutsideRestrictedMode() {
		TestApps.greenify(0, "com.example.mail");
		final GreenifyActivity activity = launch();
		select(activity, "com.example.mail");
		// Hibernate now is offered once an app is selected.
		assertTrue(shown(activity, R.id.action_rest));
		// The system marks a force-stopped app as stopped.
		shadowOf(pm).getInternalMutablePackageInfo("com.example.mail").applicationInfo.flags |= ApplicationInfo.FLAG_STOPPED;
		click(activity, R.id.action_rest);
		assertTrue(shadowOf(am).isPackageForceStopped("com.example.mail"));
		assertEquals(R.string.section_hibernated, section(activity, "com.example.mail"));
	}

	@Test public void hibernateNowWalksTheAppInfoScreensInRestrictedMode() throws Exception {
		WorkingModeDetector.rootState = false;      // root was probed and denied
		// A settings activity for the App Info intent with a package: scheme is registered so that
		// intent resolves.
		addActivity(new ComponentName("com.android.settings", "com.android.settings.InstalledAppDetails"),
				Settings.ACTION_APPLICATION_DETAILS_SETTINGS, null, "package");
		TestApps.greenify(0, "com.example.mail", "com.example.chat");
		final GreenifyActivity activity = launch();
		// Chat and mail are both picked for hibernation in restricted mode, where the user stops
		// each app by hand.
		multiSelect(activity, R.id.action_rest, "com.example.chat", "com.example.mail");

		// A showcase screen comes first, then one App Info screen per app.
		assertEquals(ForceStopShowcaseActivity.class.getName(), nextStarted(activity));
		String pkg = null;
		// The first two slots are filled with the packages shown, and the third is an app outside
		// the walk.
		final String[] restarts = { null, null, "com.example.music" };
		for (int i = 0; i < 2; i++) {
			final Intent details = shadowOf(activity).getNextStartedActivity();
			assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
			// Each App Info screen is for a different app than the one before it.
			assertFalse(details.getData().getSchemeSpecificPart().equals(pkg));
			pkg = restarts[i] = details.getData().getSchemeSpecificPart();
			// Reporting a restart of the shown app moves the walk on to the next screen.
			app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_RESTARTED, Uri.fromParts("package", pkg, null)));
			idle();
		}
		// Once every app has been restarted, the walk returns to the main screen.
		assertEquals(GreenifyActivity.class.getName(), nextStarted(activity));
		// In this mode the app does not force-stop anything itself.
		assertFalse(shadowOf(am).isPackageForceStopped("com.example.mail"));

		// The user leaves the App Info screens: both restarts stop at the top-task check, and a later
		// restart of another app ends the walk.
		final ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
		// With the home app as top task the walk's top-task check fails, so the first two restarts
		// leave the receiver in place.
		home.topActivity = home.baseActivity = new ComponentName("com.example.home", "com.example.home.Home");
		shadowOf(am).setTasks(Collections.singletonList(home));
		multiSelect(activity, R.id.action_rest, "com.example.chat", "com.example.mail");
		for (final String restarted : restarts) {
			app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_RESTARTED, Uri.fromParts("package", restarted, null)));
			idle();
		}
		// The restart of com.example.music, outside the walk, drops the receiver.
		assertNull(activity.restartReceiver);
	}

	// Run, Refresh, Cutoff and Reattach

	@Test public void runAndRefreshAreShownWhenTheirConditionsHold() throws Exception {
		TestApps.greenify(0, "com.example.mail");
		final ComponentName main = new ComponentName("com.example.mail", "com.example.mail.Main");
		addActivity(main, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
		final GreenifyActivity activity = launch();
		// Run needs a selected app, while Refresh is shown without one.
		assertFalse(shown(activity, R.id.action_run));
		assertTrue(shown(activity, R.id.action_refresh));

		select(activity, "com.example.mail");
		// Mail has a launcher activity, so Run is offered and starts it.
		assertTrue(shown(activity, R.id.action_run));
		click(activity, R.id.action_run);
		assertEquals(main.getClassName(), nextStarted(activity));

		// After the app stops, Refresh reads the new state and moves it to the hibernated section.
		shadowOf(pm).getInternalMutablePackageInfo("com.example.mail").applicationInfo.flags |= ApplicationInfo.FLAG_STOPPED;
		click(activity, R.id.action_refresh);
		assertEquals(R.string.section_hibernated, section(activity, "com.example.mail"));
	}

	@Test public void cutoffBlocksTheWakingComponentAndReattachUnblocksIt() {
		TestApps.greenify(0, "com.example.mail", "com.example.chat");
		final ComponentName waker = new ComponentName("com.example.mail", "com.example.mail.SyncService");
		// A recorded wake of mail by its sync service gives Cutoff a component to block; chat has
		// no such record.
		new HibernationStore(app).recordWoken("com.example.mail", "service", waker.flattenToString(), 0, -1);
		final GreenifyActivity activity = launch();
		select(activity, "com.example.chat");
		assertFalse(shown(activity, R.id.action_cutoff));
		select(activity, "com.example.mail");
		assertTrue(shown(activity, R.id.action_cutoff));
		assertFalse(shown(activity, R.id.action_reattach));

		click(activity, R.id.action_cutoff);
		// Cutoff asks first, and on confirmation the waking component is disabled.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(waker));
		// Mail is selected again before each menu check.
		select(activity, "com.example.mail");
		assertTrue(shown(activity, R.id.action_reattach));

		click(activity, R.id.action_reattach);
		// Reattach sets the component back to its default state, and after that only Cutoff is
		// offered again.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(waker));
		select(activity, "com.example.mail");
		assertFalse(shown(activity, R.id.action_reattach));
	}

	// The auto-hibernation service

	@Test public void serviceCanBeDisabledAndEnabledButEnabledOnlyOutsideRestrictedMode() {
		TestApps.greenify(0, "com.example.mail");
		final ComponentName service = new ComponentName(app, CleanerService.class);
		final GreenifyActivity activity = launch();
		// Only the disable item is shown while the service runs.
		assertFalse(shown(activity, R.id.menu_enable_service));
		click(activity, R.id.menu_disable_service);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(service));
		// A disabled service shows in the title and in a toast, and the enable item appears.
		assertEquals(activity.getString(R.string.app_title_service_disabled), activity.getTitle().toString());
		assertEquals(activity.getString(R.string.toast_service_disabled), ShadowToast.getTextOfLatestToast());
		assertTrue(shown(activity, R.id.menu_enable_service));

		// In restricted mode enabling is refused with a root-only message, and the component stays
		// disabled.
		WorkingModeDetector.rootState = false;
		click(activity, R.id.menu_enable_service);
		assertEquals(activity.getString(R.string.dialog_root_only_auto_hibernation_message), dialogMessage());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(service));

		// With root, enabling goes through, and the title and toast switch back.
		WorkingModeDetector.rootState = true;
		click(activity, R.id.menu_enable_service);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(service));
		assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
		assertEquals(activity.getString(R.string.toast_service_enabled), ShadowToast.getTextOfLatestToast());
	}
}
