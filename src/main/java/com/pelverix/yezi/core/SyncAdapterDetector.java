/*
 * Finds the enabled sync adapter of an app whose auto-synced account has the shortest periodic
 * sync, so that automatic sync can then be turned off. For each enabled service with sync-adapter
 * metadata, its XML resource gives an account type and a content authority. Every account of that
 * type with auto-sync on is then scanned for periodic syncs. The result pairs the chosen
 * PeriodicSync with its service, and disableAutoSync takes that PeriodicSync to switch off
 * automatic sync for its account and authority.
 */
package com.pelverix.yezi.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SyncAdapterDetector {
    /**
     * Returns null when the app is disabled, declares no services, or has no enabled sync adapter
     * with an auto-synced periodic sync. NameNotFoundException escapes when the package is not
     * installed.
     */
    public static Hibernation.SyncServiceInfo detectSyncAdapter(final Context context, final String packageName) throws NameNotFoundException {
        final PackageManager pm = context.getPackageManager();
        final PackageInfo pkg = pm.getPackageInfo(packageName, PackageManager.GET_SERVICES | PackageManager.GET_META_DATA);
        if (! pkg.applicationInfo.enabled) return null;
        /* <meta-data android:name="android.content.SyncAdapter" android:resource="@xml/syncadapter" /> */
        if (pkg.services != null) {
            final Hibernation.SyncServiceInfo syncInfo = new Hibernation.SyncServiceInfo();
            AccountManager am = null;
            Resources resources = null;
            for (final ServiceInfo service : pkg.services) if (service.metaData != null && service.isEnabled()) {
                // getInt yields 0 when the key is missing, so services without sync-adapter
                // metadata are skipped by the next check.
                final int syncAdapterResId = service.metaData.getInt("android.content.SyncAdapter");
                if (syncAdapterResId != 0) {
                    final String serviceName = packageName + " / " + service.name;
                    Log.v("SyncDetector", "SyncAdapter: " + serviceName);
                    // Resources and the AccountManager are fetched lazily, at most once per call,
                    // and only once a sync adapter is found.
                    if (resources == null) resources = pm.getResourcesForApplication(pkg.applicationInfo);
                    final XmlResourceParser xml = resources.getXml(syncAdapterResId);
                    try {
                        if (! matchesStartTag(xml, "sync-adapter")) {
                            Log.w("SyncDetector", "Bad sync adapter xml for " + serviceName);
                            xml.close();
                            continue;
                        }
                    } catch (final Exception e) {
                        // An xml that fails to parse skips the service, as a bad one does.
                        Log.e("SyncDetector", "Failed to parse xml of sync adapter: " + serviceName, e);
                        xml.close();
                        continue;
                    }
                    // The attributes are read from the root tag, where matchesStartTag left the
                    // parser, before the parser is closed.
                    final String accountType = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
                    final String authority = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "contentAuthority");
                    xml.close();
                    Log.v("SyncDetector", "Account authority: " + accountType + " / " + authority);
                    // An adapter missing either attribute names no account or authority to check,
                    // so it is skipped.
                    if (TextUtils.isEmpty(accountType) || TextUtils.isEmpty(authority)) continue;
                    if (am == null) am = AccountManager.get(context);
                    for (final Account account : am.getAccountsByType(accountType))
                        if (ContentResolver.getSyncAutomatically(account, authority))
                            for (final PeriodicSync periodicSync : ContentResolver.getPeriodicSyncs(account, authority))
                                if (syncInfo.periodicSync == null || (periodicSync.period < syncInfo.periodicSync.period)) {
                                    syncInfo.periodicSync = periodicSync;
                                    syncInfo.serviceInfo = service;
                                }
                }
            }
            return syncInfo.periodicSync == null ? null : syncInfo;
        }
        return null;
    }

    public static void disableAutoSync(final PeriodicSync sync) {
        ContentResolver.setSyncAutomatically(sync.account, sync.authority, false);
    }

    private static boolean matchesStartTag(XmlPullParser parser, String name)
            throws IOException, XmlPullParserException {
        // Look for the root node.
        // Advances to the first start tag, which is the document root, and leaves the parser
        // positioned on it.
        while (parser.getEventType() != XmlPullParser.START_TAG) {
            parser.next();
        }

        return name.equals(parser.getName());
    }
}
