/*
 * Scans an enabled package's enabled services for sync adapters and reads each adapter's account
 * type and content authority from its XML meta-data. Among accounts of that type with automatic
 * sync on, it finds the shortest periodic sync. The winner and its service come back in a
 * SyncServiceInfo, or null if there is none. disableAutoSync turns off automatic sync for such a
 * sync's account and authority.
 */
package com.rennotix.greenify.analyzer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SyncAdapterDetector {

	public static Hibernator.SyncServiceInfo findPeriodicSync(final Context context, final String pkg) throws PackageManager.NameNotFoundException {
		final PackageManager pm = context.getPackageManager();
		final PackageInfo pkgInfo = pm.getPackageInfo(pkg, PackageManager.GET_SERVICES | PackageManager.GET_META_DATA);
		// A disabled app reports no sync, as does an app without services.
		if (! pkgInfo.applicationInfo.enabled) return null;

		// Resources and the AccountManager are fetched lazily, only once a service with
		// sync-adapter meta-data turns up.
		Resources appResources = null;
		if (pkgInfo.services == null) return null;

		final Hibernator.SyncServiceInfo result = new Hibernator.SyncServiceInfo();
		AccountManager accMgr = null;
		for (final ServiceInfo svc : pkgInfo.services) {
			if (svc.metaData == null || !svc.isEnabled()) continue;
			// getInt yields 0 when the key is missing, and the next line skips that case.
			final int xmlId = svc.metaData.getInt("android.content.SyncAdapter");
			if (xmlId == 0) continue;
			final String fullSvcName = pkg + " / " + svc.name;
			Log.v(TAG, "SyncAdapter: " + fullSvcName);
			if (appResources == null)
				appResources = pm.getResourcesForApplication(pkgInfo.applicationInfo);

			final XmlResourceParser xml = appResources.getXml(xmlId);
			try {
				if (!isTagNamed(xml, "sync-adapter")) {
					Log.w(TAG, "Bad sync adapter xml for " + fullSvcName);
					// Every exit from this iteration closes the parser.
					xml.close();
					continue;
				}
			} catch (final Exception e) {
				// An xml that fails to parse skips the service, as a bad one does.
				Log.e(TAG, "Failed to parse xml of sync adapter: " + fullSvcName, e);
				xml.close();
				continue;
			}
			// The attributes are read from the sync-adapter start tag where isTagNamed left the
			// parser, before the parser is closed.
			final String accType = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
			final String authority = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "contentAuthority");
			xml.close();
			Log.v(TAG, "Account authority: " + accType + " / " + authority);
			if (TextUtils.isEmpty(accType) || TextUtils.isEmpty(authority)) continue;

			if (accMgr == null) accMgr = AccountManager.get(context);
			final Account[] accounts = accMgr.getAccountsByType(accType);
			for (final Account account : accounts) {
				if (!ContentResolver.getSyncAutomatically(account, authority))
					continue;
				final List<PeriodicSync> periodic_syncs = ContentResolver.getPeriodicSyncs(account, authority);
				for (final PeriodicSync sync : periodic_syncs) {
					// Keeps the strictly shortest period across all services and accounts, and on
					// a tie the first one found stays. For example, periods 3600, then 900, then
					// 900 leave the first 900 sync.
					if (result.periodicSync != null && sync.period >= result.periodicSync.period) continue;
					result.periodicSync = sync;
					result.serviceInfo = svc;
				}
			}
		}
		return result.periodicSync == null ? null : result;
	}

	public static void disableAutoSync(final PeriodicSync sync) {
		ContentResolver.setSyncAutomatically(sync.account, sync.authority, false);
	}

	private static final String TAG = "SyncDetector";

	/** Skip to the first start tag and check its name. */
	private static boolean isTagNamed(final XmlPullParser xml, final String name) throws IOException, XmlPullParserException {
		while (xml.getEventType() != XmlPullParser.START_TAG) xml.next();
		return name.equals(xml.getName());
	}
}
