/*
 * Activity behind the hibernate shortcut and the Locale plug-in, choosing its work by the
 * launching action. CREATE_SHORTCUT returns a shortcut intent that relaunches this component with
 * "noop-toast" set. The Locale EDIT_SETTING action opens an activity picker, and onActivityResult
 * turns the choice into a blurb and a bundle that may carry one "package". Any other launch counts
 * as a shortcut click and goes to handleIntent, which hibernates either that one package or every
 * greenified app without a foreground reason in a HibernateInBackgroundTask.
 */
package com.rennotix.greenify;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.pelverix.yezi.R;
import com.rennotix.greenify.analyzer.GreenifiedApps;
import com.rennotix.greenify.analyzer.Hibernator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/** Hibernation shortcut, also serving as a Locale plug-in. */
public class GreenifyShortcut extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String launchedAction = getIntent().getAction();
		if ("android.intent.action.CREATE_SHORTCUT".equals(launchedAction)) {
			final ComponentName myComponent = getIntent().getComponent();
			final Intent shortcutIntent = new Intent(GreenifyShortcut.this, getClass())
				.putExtra("noop-toast", true).setComponent(myComponent);
			final Intent createIntent = new Intent();
			createIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

			// Only a launch under this exact class name gets the static label and icon with
			// RESULT_OK; under any other component class name the request is answered with
			// RESULT_CANCELED.
			if (getClass().getName().equals(myComponent.getClassName())) {
				// Set static icon and label here.
				final Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(GreenifyShortcut.this, R.drawable.ic_shortcut_hibernate);
				createIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_shortcut_hibernate));
				createIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
				setResult(RESULT_OK, createIntent);
			} else setResult(RESULT_CANCELED, createIntent);
		} else if ("com.twofortyfouram.locale.intent.action.EDIT_SETTING".equals(launchedAction)) {	// Tasker configuration page
			final ArrayList<String> names = new ArrayList<>();
			// This extra entry is listed in the picker ahead of the apps; picking it returns an
			// intent with the CREATE_SHORTCUT action, which onActivityResult treats as the
			// all-apps choice.
			names.add("All greenified apps");
			final ArrayList<Intent.ShortcutIconResource> icons = new ArrayList<>();
			icons.add(Intent.ShortcutIconResource.fromContext(GreenifyShortcut.this, R.drawable.ic_shortcut_hibernate));
			final Intent base = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			final Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY)
					.putExtra(Intent.EXTRA_INTENT, base)
					.putExtra(Intent.EXTRA_TITLE, "Pick application")
					.putStringArrayListExtra(Intent.EXTRA_SHORTCUT_NAME, names)
					.putParcelableArrayListExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icons);
			// The dialog is dismissed in onStop, and the return skips finish() so the activity
			// stays alive for the picker's result.
			progressDialog = ProgressDialog.show(GreenifyShortcut.this, "", "Loading app list\u2026", true);
			startActivityForResult(pickIntent, 0);
			return;
		} else {			// Shortcut clicked
			final ComponentName component = getIntent().getComponent();	// No-op if component doesn't match this activity class
			// A null component, or one naming this class, is handled; any other component makes
			// the click a no-op.
			if (component == null || getClass().getName().equals(component.getClassName()))
				handleIntent(GreenifyShortcut.this, getIntent());
		}
		// Every branch except the picker finishes right away, because the work runs in the
		// background task.
		finish();
	}

	@Override
	protected void onStop() {
		// Dismissing here keeps the dialog from outliving the activity's window.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onStop();
	}

	/**
	 * With a "package" extra only that app is hibernated, with no foreground check and no no-op
	 * toast. Without it, every greenified app is loaded, those with a foreground reason are
	 * filtered out, and the toast depends on "noop-toast".
	 */
	public static void handleIntent(final Context context, final Intent intent) {
		final String packageName = intent.getStringExtra("package");
		final Set<String> apps;
		if (packageName == null) {
			apps = new GreenifiedApps(context).getPackageNames();
			Hibernator.findForegroundReasons(context, apps);
			hibernate(context, apps, intent.getBooleanExtra("noop-toast", false));
		} else hibernate(context, Arrays.asList(packageName), false);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent pickResult) {
		final Intent returnIntent = new Intent();
		// A cancelled or empty pick cancels the whole plug-in edit.
		if (resultCode == RESULT_CANCELED || pickResult == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		if ("android.intent.action.CREATE_SHORTCUT".equals(pickResult.getAction())) {
			returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", pickResult.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
			// The empty bundle carries no "package" key, the case that handleIntent treats as all
			// greenified apps.
			returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", Bundle.EMPTY);
			setResult(RESULT_OK, returnIntent);
			finish();
			return;
		}
		final PackageManager pm = getPackageManager();
		final ResolveInfo resolveInfo = pm.resolveActivity(pickResult, 0);
		if (resolveInfo != null) {
			try {
				final CharSequence label = resolveInfo.loadLabel(pm);
				// The picked app is accepted only when Hibernator.shouldHibernate agrees;
				// otherwise a toast names it and the edit is cancelled.
				if (Hibernator.shouldHibernate(GreenifyShortcut.this, pm.getApplicationInfo(resolveInfo.activityInfo.packageName, 0), true)) {
					returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", label);
					final Bundle bundle = new Bundle();
					bundle.putString("package", resolveInfo.activityInfo.packageName);
					returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);

					setResult(RESULT_OK, returnIntent);
					finish();
					return;
				} else Toast.makeText(GreenifyShortcut.this, label + " is ingreenifiable.", Toast.LENGTH_LONG).show();
			} catch (final PackageManager.NameNotFoundException e) {}
		}
		setResult(RESULT_CANCELED);
		finish();
	}

	private static void hibernate(final Context context, final Collection<String> packages, final boolean showNoopToast) {
		// An empty collection starts no task and only shows a toast when the caller asked for one.
		if (packages.isEmpty()) {
			if (showNoopToast) Toast.makeText(context, R.string.toast_none_hibernated, Toast.LENGTH_LONG).show();
			return;
		}
		new HibernateInBackgroundTask(context, packages).execute();
	}

	/**
	 * Set only while the picker is open, and cleared in onStop.
	 */
	private ProgressDialog progressDialog;
}
