/*
 * Turns a stored wake-up event for a hibernated app into a short localized sentence saying how
 * long ago the app was woken and by what. createRecord builds a WakeupRecord from a
 * HibernationStore entry, and describeWakeup classifies it. A non-system app uid names the waking
 * app through getWakerLabel; otherwise the record type and its component's manifest metadata
 * choose the message. A missing component, or a case with no message, yields an empty string.
 */
package com.pelverix.yezi.core;

import android.accounts.AccountManager;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.pelverix.yezi.R;
import com.rennotix.common.util.TimeFormatter;

import java.util.Arrays;

public class WakeupReasons {

    public static String describeWakeup(final Context context, final WakeupRecord record) {
        if (record == null) return "";
        try {
            // The elapsed time is passed in seconds; a record from 90 000 ms ago gives 90.
            final String durationDesc = TimeFormatter.format(null, (System.currentTimeMillis() - record.time) / 1000);
            final PackageManager pm = context.getPackageManager();
            // A uid from the extra-string constructor is -1, and the system uid is excluded, so
            // those records are described by their type instead.
            if (record.uid >= 0 && record.uid != android.os.Process.SYSTEM_UID)
                return context.getString(R.string.app_state_woken_by_app, durationDesc, getWakerLabel(context, record.uid));
            else if (record.type != null) switch (record.type) {
                case Activity:
                    return context.getString(R.string.app_state_woken_by_activity, durationDesc);

                case Broadcast:
                    final ComponentName component = record.component;
                    if (component == null) return "";

                    final ActivityInfo receiverInfo = pm.getReceiverInfo(component, PackageManager.GET_META_DATA);
                    // Known push-message receiver class names are matched first, before the widget
                    // and generic broadcast checks.
                    if ("com.google.android.gcm.GCMBroadcastReceiver".equals(receiverInfo.name))
                        return context.getString(R.string.app_state_woken_by_push_msg, durationDesc);
                    if ("com.google.android.c2dm.C2DMBroadcastReceiver".equals(receiverInfo.name))
                        return context.getString(R.string.app_state_woken_by_push_msg, durationDesc);
                    if (receiverInfo.metaData != null && receiverInfo.metaData.containsKey("android.appwidget.provider"))
                        return context.getString(R.string.app_state_woken_by_widget, durationDesc);
                    // A receiver of C2DM push messages in its own package also counts as push.
                    final Intent intent = new Intent().setAction("com.google.android.c2dm.intent.RECEIVE")
                            .addCategory(component.getPackageName()).setPackage(component.getPackageName());
                    for (final ResolveInfo resolve : pm.queryBroadcastReceivers(intent, 0))
                        if (component.getClassName().equals(resolve.activityInfo.name))
                            return context.getString(R.string.app_state_woken_by_push_msg, durationDesc);

                    return context.getString(R.string.app_state_woken_by_broadcast, durationDesc)
                            + ": [" + getComponentLabel(pm, receiverInfo) + "]";

                case ContentProvider:
                    final ProviderInfo providerInfo = pm.getProviderInfo(record.component, 0);
                    // Only the content-provider fallback message gets the component label
                    // appended, because string concatenation binds tighter than the conditional.
                    return isSearchProvider(context, providerInfo) ? context.getString(R.string.app_state_woken_by_search, durationDesc)
                            : context.getString(R.string.app_state_woken_by_content_provider, durationDesc)
                                + ": [" + getComponentLabel(pm, providerInfo) + "]";

                case Backup:
                    return context.getString(R.string.app_state_woken_by_backup, durationDesc);

                case HibernationFailure:
                    return context.getString(R.string.app_state_hibernation_failed, durationDesc);

                case Service:
                    final ServiceInfo serviceInfo = pm.getServiceInfo(record.component, PackageManager.GET_META_DATA);
                    // Sync-adapter metadata takes precedence over authenticator metadata. As
                    // above, only the generic service message carries the component label.
                    return serviceInfo.metaData != null && serviceInfo.metaData.containsKey("android.content.SyncAdapter") ?
                                    context.getString(R.string.app_state_woken_by_sync, durationDesc)
                            : serviceInfo.metaData != null && serviceInfo.metaData.containsKey(AccountManager.AUTHENTICATOR_META_DATA_NAME) ?
                            context.getString(R.string.app_state_woken_by_authenticator, durationDesc)
                            : context.getString(R.string.app_state_woken_by_service, durationDesc)
                            + ": [" + getComponentLabel(pm, serviceInfo) + "]";
            }
        } catch (final NameNotFoundException e) { // Component might be gone.
        }
        // Reached for a null type, the Other type, or a missing component; each gives an empty
        // description.
        return "";
    }

    /**
     * Resolves a display label for a uid. The system uid, one specific shared uid name, and a uid
     * with no packages each get a fixed label. A uid with exactly one package gets that app's
     * label. Otherwise it gets the first shared-user label found among its packages, or else all
     * package labels joined with '/'.
     */
    public static CharSequence getWakerLabel(final Context context, final int uid) {
        final PackageManager pm = context.getPackageManager();
        if (uid == android.os.Process.SYSTEM_UID)
            return context.getString(R.string.app_waker_system);
        if ("com.google.uid.shared".equals(pm.getNameForUid(uid)))
            return context.getString(R.string.app_waker_google);
        final String[] packages = pm.getPackagesForUid(uid);
        CharSequence label;
        if (packages == null) return context.getString(R.string.app_waker_unknown);
        // If the single package cannot be found, control falls through to the shared-user loop and
        // then to the joined labels.
        if (packages.length == 1) try {
            return pm.getApplicationInfo(packages[0], 0).loadLabel(pm);
        } catch (final NameNotFoundException e) { /* Continue to alternative approach */ }
        for (final String pkg : packages) try {
            final PackageInfo pkgInfo = pm.getPackageInfo(pkg, 0);
            if (pkgInfo.sharedUserLabel != 0) {
                // A sharedUserLabel of 0 means none is declared. A null text from getText also
                // moves on to the next package.
                label = pm.getText(pkg, pkgInfo.sharedUserLabel, pkgInfo.applicationInfo);
                if (label != null) return label;
            }
        } catch (final NameNotFoundException e) { /* Continue to alternative approach */ }

        return Hibernation.joinAppLabels(context, Arrays.asList(packages), '/');
    }

    private static boolean isSearchProvider(final Context context, final ProviderInfo info) { // Must be in global search list.
        final SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
        // A provider counts only when its authority equals the suggest authority of a searchable
        // in the global search list; a null suggest authority never matches.
        for (final SearchableInfo searchableInfo : searchManager.getSearchablesInGlobalSearch())
            if (info.authority.equals(searchableInfo.getSuggestAuthority())) return true;
        return false;
    }

    private static CharSequence getComponentLabel(final PackageManager pm, final ComponentInfo info) {
        // For a name such as "a.b.SyncService" this yields "SyncService". A name with no dot is
        // kept whole, since lastIndexOf returns -1.
        return info.nonLocalizedLabel == null && info.labelRes == 0 ?  // No label, use the simple class name instead.
                info.name.substring(info.name.lastIndexOf('.') + 1) : info.loadLabel(pm);
    }

    /**
     * parseType never yields Other, and describeWakeup has no case for it, so such a record
     * describes as an empty string.
     */
    public enum WakeupType { HibernationFailure, Activity, Service, ContentProvider, Backup, Broadcast, Other }

    /**
     * One wake-up event. The uid constructor leaves extra null, and the extra-string constructor
     * sets uid to -1.
     */
    public static class WakeupRecord {
        /**
         * Milliseconds, compared against System.currentTimeMillis when describing.
         */
        public final long time;
        public final int uid;
        public final WakeupType type;
        public final ComponentName component;
        public final String extra;

        public WakeupRecord(final long time, final WakeupType type, final ComponentName component, final int uid) {
            this.time = time;
            this.uid = uid;
            this.type = type;
            this.component = component;
            this.extra = null;
        }

        public WakeupRecord(final long time, final WakeupType type, final ComponentName component, final String extra) {
            this.time = time;
            this.type = type;
            this.component = component;
            this.extra = extra;
            this.uid = -1;
        }
    }

    /**
     * Returns a failure record for a HibernationFailed entry and a typed record with the stored
     * component and uid for a Woken entry. A missing entry or any other state returns null.
     */
    public static WakeupRecord createRecord(final HibernationStore store, final String key) {
        final HibernationStore.HibernationRecord record = store.getRecord(key);
        if (record != null) {
            if (record.state == HibernationStore.HibernationState.HibernationFailed)
                return new WakeupRecord(record.timestamp,
                        WakeupType.HibernationFailure, null, (String) null);
            else if (record.state == HibernationStore.HibernationState.Woken)
                return new WakeupRecord(record.timestamp,
                        parseType(record.type), record.component, record.uid);
        }
        return null;
    }

    private static WakeupType parseType(final String s) {
        // Unrecognized strings, null included, map to a null type, which describeWakeup turns into
        // an empty description unless the uid names an app.
        return "activity".equals(s) ? WakeupType.Activity :
                "service".equals(s) ? WakeupType.Service :
                        "content provider".equals(s) ? WakeupType.ContentProvider :
                                "backup".equals(s) ? WakeupType.Backup :
                                        "broadcast".equals(s) ? WakeupType.Broadcast : null;
    }
}
