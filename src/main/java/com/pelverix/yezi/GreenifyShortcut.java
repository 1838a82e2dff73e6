/*
 * One activity serves three entry points, chosen by the intent action. A create-shortcut request
 * returns a shortcut that reopens this component with the no-op toast flag set. A plug-in
 * edit-setting request opens an activity picker with an extra 'all greenified apps' entry, and
 * onActivityResult turns the pick into a blurb and a bundle. Any other action hibernates either
 * the package named in the intent or every eligible greenified app. Every path finishes the
 * activity, except the picker path, which first waits for its result.
 */
package com.pelverix.yezi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.pelverix.yezi.core.GreenifiedApps;
import com.pelverix.yezi.core.Hibernation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * Activity for hibernation shortcuts and for Locale settings.
 */
public class GreenifyShortcut extends Activity {

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String action = getIntent().getAction();
        if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            final ComponentName my_component = getIntent().getComponent();
            // The shortcut reopens the same component with noop-toast set, so launching it when
            // nothing is eligible still shows a toast.
            final Intent shortcut = new Intent(this, getClass()).putExtra("noop-toast", true).setComponent(my_component);
            final Intent result = new Intent();
            result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);

            // The shortcut is accepted only when the requested component is this class itself; any
            // other class name gets RESULT_CANCELED.
            final boolean is_all_shortcut = getClass().getName().equals(my_component.getClassName());
            if (is_all_shortcut) {
                final Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_shortcut_hibernate);
                result.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_shortcut_hibernate));
                result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
                setResult(RESULT_OK, result);
            } else
                setResult(RESULT_CANCELED, result);
        } else if ("com.twofortyfouram.locale.intent.action.EDIT_SETTING".equals(action)) {    // Locale Plug-in
            // Extra picker entry listed beside the launcher activities. Picking it comes back with
            // the create-shortcut action, which onActivityResult checks first.
            final ArrayList<String> localized_names = new ArrayList<String>();
            localized_names.add("All greenified apps");
            final ArrayList<Intent.ShortcutIconResource> icons = new ArrayList<Intent.ShortcutIconResource>();
            icons.add(Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_shortcut_hibernate));

            // The picker lists activities that match a main launcher intent.
            final Intent all_option = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            final Intent select_intent = new Intent(Intent.ACTION_PICK_ACTIVITY)
                    .putExtra(Intent.EXTRA_INTENT, all_option)
                    .putExtra(Intent.EXTRA_TITLE, "Pick application")
                    .putStringArrayListExtra(Intent.EXTRA_SHORTCUT_NAME, localized_names)
                    .putParcelableArrayListExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icons);
            // The indeterminate dialog covers the picker's loading time. onStop dismisses it once
            // the picker hides this activity.
            progressDialog = ProgressDialog.show(this, "", "Loading app list\u2026", true);
            startActivityForResult(select_intent, 0);
            // Returns without finishing, so this activity stays alive to receive the pick in
            // onActivityResult.
            return;
        } else {
            final ComponentName component = getIntent().getComponent();
            // Hibernates only when launched with no component or as this class.
            if (component == null || getClass().getName().equals(component.getClassName()))
                hibernateFromIntent(this, getIntent());
        }
        finish();
    }

    @Override protected void onStop() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    /**
     * If a package extra is present, only that package is hibernated, with no postponement filter
     * and no no-op toast. Otherwise the greenified policy is loaded and filtered by the
     * postponement check. The rest is hibernated, with the no-op toast only if the intent asks for
     * it.
     */
    public static void hibernateFromIntent(final Context context, final Intent intent) {
        String pkg = intent.getStringExtra("package");
        if (pkg != null) {
            hibernateAndToast(context, Arrays.asList(pkg), false);
            return;
        }
        GreenifiedApps policy = new GreenifiedApps(context);
        Set<String> targets = policy.getPackageNames();
        Hibernation.getPostponementReasons(context, targets);  // Filter out ineligible package
        hibernateAndToast(context, targets, intent.getBooleanExtra("noop-toast", false));
    }

    private ProgressDialog progressDialog;

    /**
     * Converts the pick into the plug-in result. The all-apps entry gives an empty bundle with no
     * package. An app that is a hibernation candidate gives its label and its package under
     * 'package', the key hibernateFromIntent reads. Any other app shows a toast, and the result is
     * cancelled.
     */
    @Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        final Intent result = new Intent();
        if (resultCode != RESULT_CANCELED && data != null) {
            if (Intent.ACTION_CREATE_SHORTCUT.equals(data.getAction())) {
                result.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
                result.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", Bundle.EMPTY);
                setResult(RESULT_OK, result);
                finish();
                return;
            }
            final PackageManager pm = getPackageManager();
            // A pick that does not resolve, or whose package is not found, falls through to the
            // cancelled result below.
            final ResolveInfo resolved_info = pm.resolveActivity(data, 0);
            if (resolved_info != null) try {
                CharSequence label = resolved_info.loadLabel(pm);
                final ApplicationInfo info = pm.getApplicationInfo(resolved_info.activityInfo.packageName, 0);
                if (Hibernation.isHibernationCandidate(this, info, true)) {
                    result.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", label);
                    final Bundle option = new Bundle();
                    option.putString("package", resolved_info.activityInfo.packageName);
                    result.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", option);
                    setResult(RESULT_OK, result);
                    finish();
                    return;
                } else Toast.makeText(this, label + " is ingreenifiable.", Toast.LENGTH_LONG).show();
            } catch (final PackageManager.NameNotFoundException ignored) {}
        }
        // Every path that did not return above ends here as cancelled.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Empty targets start no task, and the toast appears only when noopToast is set. Otherwise the
     * targets go to a new HibernationResultTask through execute().
     */
    private static void hibernateAndToast(final Context context, final Collection<String> targets, final boolean noopToast) {
        if (targets.isEmpty()) {
            if (noopToast) Toast.makeText(context, R.string.toast_none_hibernated, Toast.LENGTH_LONG).show();
            return;
        }
        new HibernationResultTask(context, targets).execute();
    }
}
