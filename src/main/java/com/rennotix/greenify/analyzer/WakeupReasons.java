/*
 * Turns the latest recorded wake-up of a package into a WakeEvent, then into a localized status
 * line. toWakeEvent reads the package's AppStateStore record and maps a hibernation failure, or a
 * woken state with its type string, to a WakeSource. describeWakeup picks a message from the
 * waking uid or the source, looking up the woken component's manifest info to tell apart the sync,
 * authenticator, search, push-message and widget cases. Each message embeds the time elapsed since
 * the event, and lookup failures give an empty string.
 */
package com.rennotix.greenify.analyzer;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Process;

import com.pelverix.yezi.R;
import com.rennotix.common.util.TimeFormatter;

import java.util.Arrays;
import java.util.List;

public class WakeupReasons {

	public static class WakeEvent {

		public final long timestamp;
		public final WakeSource source;						// May be null if not determined.
		public final ComponentName component;
		/**
		 * Set to -1 by the detail constructor, which describeWakeup treats as having no waker.
		 */
		public final int wakerUid;
		public final String detail;

		public WakeEvent(final long timestamp, final WakeSource source, final ComponentName component, final int wakerUid) {
			this.timestamp = timestamp;
			this.wakerUid = wakerUid;
			this.source = source;
			this.component = component;
			this.detail = null;
		}

		public WakeEvent(final long timestamp, final WakeSource source, final ComponentName component, final String detail) {
			this.timestamp = timestamp;
			this.source = source;
			this.component = component;
			this.detail = detail;
			this.wakerUid = -1;
		}
	}

	public enum WakeSource {
		HibernationFailure, Activity, Service, ContentProvider, Backup, Broadcast, Other
	}

	public static String describeWakeup(final Context context, final WakeEvent wake_event) {
		if (wake_event == null) return "";
		try {
			// Elapsed time is in whole seconds, so an event 90500 ms ago gives 90.
			final String elapsed = TimeFormatter.format(null, (System.currentTimeMillis() - wake_event.timestamp) / 1000);
			final PackageManager pm = context.getPackageManager();
			// A known non-system waker takes priority over the source; wakes by the system uid
			// fall through to the source-based messages.
			if (wake_event.wakerUid >= 0 && wake_event.wakerUid != Process.SYSTEM_UID)		// woken by another app
				return context.getString(R.string.app_state_woken_by_app, elapsed, getWakerLabel(context, wake_event.wakerUid));
				
			// wakeup reason known
			if (wake_event.source != null) switch (wake_event.source) {
			case HibernationFailure:
				return context.getString(R.string.app_state_hibernation_failed, elapsed);
			case Activity:
				return context.getString(R.string.app_state_woken_by_activity, elapsed);
			case Backup:
				return context.getString(R.string.app_state_woken_by_backup, elapsed);
			case Service: {
				// Meta-data is requested so that the sync-adapter and authenticator keys can be
				// checked.
				final ServiceInfo service = pm.getServiceInfo(wake_event.component, PackageManager.GET_META_DATA);
				if (service.metaData != null && service.metaData.containsKey("android.content.SyncAdapter"))
					return context.getString(R.string.app_state_woken_by_sync, elapsed);
				if (service.metaData != null && service.metaData.containsKey("android.accounts.AccountAuthenticator"))
					return context.getString(R.string.app_state_woken_by_authenticator, elapsed);
				// Other services get the generic message with the service's label in brackets.
				return context.getString(R.string.app_state_woken_by_service, elapsed)
						+ ": [" + getComponentLabel(pm, service) + "]";
			}
			case ContentProvider: {
				final ProviderInfo info = pm.getProviderInfo(wake_event.component, 0);
				if (isGlobalSearchProvider(context, info))
					return context.getString(R.string.app_state_woken_by_search, elapsed);
				return context.getString(R.string.app_state_woken_by_content_provider, elapsed)
						+ ": [" + getComponentLabel(pm, info) + "]";
			}
			case Broadcast:
				final ComponentName broadcast_receiver = wake_event.component;
				// A broadcast without a receiver component gets no description.
				if (broadcast_receiver == null) return "";
				final ActivityInfo receiver = pm.getReceiverInfo(broadcast_receiver, PackageManager.GET_META_DATA);
				if ("com.google.android.gcm.GCMBroadcastReceiver".equals(receiver.name))		// Google Cloud Message (New)
					return context.getString(R.string.app_state_woken_by_push_msg, elapsed);
				if ("com.google.android.c2dm.C2DMBroadcastReceiver".equals(receiver.name))		// Google Cloud Message (Old)
					return context.getString(R.string.app_state_woken_by_push_msg, elapsed);
				if (receiver.metaData != null && receiver.metaData.containsKey("android.appwidget.provider"))
					return context.getString(R.string.app_state_woken_by_widget, elapsed);
				// A receiver registered for the push RECEIVE action, with the package's own name
				// as its category, also counts as a push message even under another class name.
				final Intent gcm = new Intent().setAction("com.google.android.c2dm.intent.RECEIVE")
						.addCategory(broadcast_receiver.getPackageName()).setPackage(broadcast_receiver.getPackageName());
				final List<ResolveInfo> gcm_receivers = pm.queryBroadcastReceivers(gcm, 0);
				for (final ResolveInfo r : gcm_receivers)
					if (broadcast_receiver.getClassName().equals(r.activityInfo.name))
						return context.getString(R.string.app_state_woken_by_push_msg, elapsed);
				return context.getString(R.string.app_state_woken_by_broadcast, elapsed)
						+ ": [" + getComponentLabel(pm, receiver) + "]";
			case Other:
				break;		// Ignore.
			}
		} catch (final PackageManager.NameNotFoundException ignored) {}
		return "";
	}

	/** Get the label of waker identified by uid, including user-friendly labels of known UIDs (system, google, ...) */
	public static CharSequence getWakerLabel(final Context context, final int uid) {
		final PackageManager pm = context.getPackageManager();
		if (uid == Process.SYSTEM_UID) return context.getString(R.string.app_waker_system);
		final String uid_name = pm.getNameForUid(uid);
		if ("com.google.uid.shared".equals(uid_name)) return context.getString(R.string.app_waker_google);
		final String[] packages = pm.getPackagesForUid(uid);
		if (packages != null) {
			// A uid with a single package uses that app's label. When there are several packages,
			// or that lookup fails, the first declared shared-user label wins, and otherwise all
			// the app labels are joined by '/'.
			if (packages.length == 1) {
				try { return pm.getApplicationInfo(packages[0], 0).loadLabel(pm); }
				catch (final PackageManager.NameNotFoundException ignored) {}
			}
			for (final String pkg : packages) {
				try {
					final PackageInfo pkg_info = pm.getPackageInfo(pkg, 0);
					if (pkg_info.sharedUserLabel != 0) {
						final CharSequence shared_user_label = pm.getText(pkg, pkg_info.sharedUserLabel, pkg_info.applicationInfo);
						if (shared_user_label != null) return shared_user_label;
					}
				} catch (final PackageManager.NameNotFoundException ignored) {}
			}
			return Hibernator.getAppLabels(context, Arrays.asList(packages), '/');
		}
		// A uid with no packages yields the unknown-waker string.
		return context.getString(R.string.app_waker_unknown);
	}

	private static boolean isGlobalSearchProvider(final Context context, final ProviderInfo info) {
		final SearchManager sm = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
		// Matches when the provider's authority equals the suggestion authority of any globally
		// searchable source.
		final List<SearchableInfo> searchables = sm.getSearchablesInGlobalSearch();
		for (final SearchableInfo searchable : searchables)
			if (info.authority.equals(searchable.getSuggestAuthority())) return true;
		return false;
	}

	private static CharSequence getComponentLabel(final PackageManager pm, final ComponentInfo component) {
		// Without a label, the text after the last dot of the class name is used, so
		// a.b.SyncService gives SyncService, and a name with no dot is kept whole.
		if (component.nonLocalizedLabel == null && component.labelRes == 0)	// The case that name(label) is missing.
			return component.name.substring(component.name.lastIndexOf('.') + 1);
		return component.loadLabel(pm);
	}

	public static WakeEvent toWakeEvent(final AppStateStore wakeups_store, final String packageName) {
		final AppStateStore.AppStateRecord latest_wakeup = wakeups_store.getRecord(packageName);
		if (latest_wakeup == null) return null;
		// A hibernation failure carries no component or uid. Its null detail selects the detail
		// constructor, so wakerUid is -1.
		if (latest_wakeup.state == AppStateStore.AppState.HibernationFailed)
			return new WakeEvent(latest_wakeup.timestamp, WakeSource.HibernationFailure, null, null);
		if (latest_wakeup.state == AppStateStore.AppState.Woken) {
			return new WakeEvent(latest_wakeup.timestamp, parseWakeSource(latest_wakeup.type), latest_wakeup.component, latest_wakeup.uid);
		}
		// Records in any other state give no event.
		return null;
	}

	private static WakeSource parseWakeSource(final String type) {
		if ("activity".equals(type)) return WakeSource.Activity;
		if ("service".equals(type)) return WakeSource.Service;
		if ("content provider".equals(type)) return WakeSource.ContentProvider;
		if ("backup".equals(type)) return WakeSource.Backup;
		if ("broadcast".equals(type)) return WakeSource.Broadcast;
		// Unrecognized types, including null, give a null source, which describeWakeup leaves
		// undescribed unless a waker uid is set.
		return null;
	}
}
