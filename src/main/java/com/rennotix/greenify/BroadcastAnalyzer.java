/*
 * Passes a fixed set of broadcast intents to AppAnalyzerActivity.addEvent, each with a numeric
 * value, a label resource and the shared collector map. Package, storage, camera and power events
 * are added only on low-RAM or low-end devices. Connectivity changes and keyguard unlock are added
 * on every device, after any of those.
 */
package com.rennotix.greenify;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.pelverix.yezi.R;
import com.rennotix.common.compat.ApiCompat;
import com.rennotix.greenify.analyzer.DeviceSpec;

import java.util.Map;

class BroadcastAnalyzer extends AppAnalyzerActivity.Analyzer {

	BroadcastAnalyzer(final AppAnalyzerActivity activity, final boolean needs_root, final boolean mark_listed) {
		// The analyzer is an inner class of AppAnalyzerActivity, so the qualified super call binds
		// it to this activity instance. The same instance is kept in the field for analyze and for
		// DelayedIntentRunnable.
		activity.super(needs_root, mark_listed);
		this.activity = activity;
	}

	@Override protected void analyze(final Map<String, AppAnalyzerActivity.AnalyzerItem> collector) {

		// Package-change intents carry this package: scheme URI as data, because platform intent
		// matching also checks the data scheme against the receiver's filter.
		final Uri data = Uri.parse("package:x.y.z");

		/*
		 *  Broadcasts
		 */
		final boolean low_end_device = DeviceSpec.isLowRamDevice(activity) || DeviceSpec.isLowEndDevice();
		if (low_end_device) {		// These events are only checked on low-RAM or low-end devices
			// Removal and replacement share the event_update_apps label but are passed different
			// values.
			activity.addEvent(new Intent(Intent.ACTION_PACKAGE_REMOVED).setData(data), 0x35, R.string.event_update_apps, collector);
			activity.addEvent(new Intent(Intent.ACTION_PACKAGE_REPLACED).setData(data), 0x33, R.string.event_update_apps, collector);

			// External storage
			final Uri media = Uri.fromFile(Environment.getExternalStorageDirectory());
			// Storage events use the external storage directory as a file URI. The two UMS actions
			// are given as raw strings and carry no data.
			activity.addEvent(new Intent("android.intent.action.UMS_CONNECTED"), 0x21, R.string.event_media_connect, collector);
			activity.addEvent(new Intent(Intent.ACTION_MEDIA_MOUNTED).setData(media), 0x21, R.string.event_media_connect, collector);
			activity.addEvent(new Intent("android.intent.action.UMS_DISCONNECTED"), 0x20, R.string.event_media_eject, collector);
			activity.addEvent(new Intent(Intent.ACTION_MEDIA_REMOVED).setData(media), 0x20, R.string.event_media_eject, collector);
			activity.addEvent(new Intent(Intent.ACTION_MEDIA_UNMOUNTED).setData(media), 0x20, R.string.event_media_eject, collector);
			activity.addEvent(new Intent(Intent.ACTION_MEDIA_EJECT).setData(media), 0x20, R.string.event_media_eject, collector);
			activity.addEvent(new Intent(Intent.ACTION_MEDIA_SHARED).setData(media), 0x20, R.string.event_media_eject, collector);
			activity.addEvent(new Intent(Intent.ACTION_MEDIA_BAD_REMOVAL).setData(media), 0x20, R.string.event_media_eject, collector);
			activity.addEvent(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED).setData(media), 0x1f, R.string.event_media_scan, collector);
			activity.addEvent(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED).setData(media), 0x1f, R.string.event_media_scan, collector);

			// The two hardware capture actions are added through DelayedIntentRunnable, handed to
			// ApiCompat with the ICE_CREAM_SANDWICH level, and written into this same collector.
			// The camera NEW_PICTURE action below shares the label and value of its picture event.
			ApiCompat.runIfSdkAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH, new DelayedIntentRunnable(this, collector));
			activity.addEvent(new Intent("com.android.camera.NEW_PICTURE").setDataAndType(null, "image/jpeg"), 0x15, R.string.event_take_photo, collector);

			activity.addEvent(new Intent(Intent.ACTION_POWER_DISCONNECTED), 0xb, R.string.event_power_disconnected, collector);
			activity.addEvent(new Intent(Intent.ACTION_POWER_CONNECTED), 0xb, R.string.event_power_connected, collector);
		}
		activity.addEvent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION), 2, R.string.event_connectivity_changes, collector);
		activity.addEvent(new Intent(Intent.ACTION_USER_PRESENT), 1, R.string.event_unlock_keyguard, collector);
	}

	final AppAnalyzerActivity activity;
}
