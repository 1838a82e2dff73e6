/*
 * Scanner that fills the entries map with system broadcast events through activity.addEvent,
 * passing each one an Intent, a number and a string resource. Connectivity changes and keyguard
 * unlock are added on every device. Package update, storage, camera and power events are added
 * only when DeviceSpec reports a low-RAM or low-end device. The camera actions that need API 14
 * are handed to CameraIntentRunnable, which writes into the same map through this registrar's
 * activity.
 */
package com.pelverix.yezi;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.util.Map;

/** System Event Menu Registrar */
class SystemEventRegistrar extends AppAnalyzerActivity.AppScanner {
    final AppAnalyzerActivity activity;

    /**
     * outer is the AppAnalyzerActivity this inner AppScanner is bound to; every addEvent call goes
     * to activity instead.
     */
    SystemEventRegistrar(AppAnalyzerActivity outer, AppAnalyzerActivity activity, boolean needsRoot, boolean markListed) {
        outer.super(needsRoot, markListed);
        this.activity = activity;
    }

    @Override protected void scan(final Map entries) {
        // One Uri with the "package" scheme is shared as data by both the removal and the
        // replacement intents.
        final Uri data = Uri.parse("package:x.y.z");
        // Either check alone is enough to add the extended list of events.
        if (com.pelverix.yezi.core.DeviceSpec.isLowRamDevice(activity) || com.pelverix.yezi.core.DeviceSpec.isLowEndDevice()) {
            // Removal and replacement both use the update-apps string, with the numbers 53 and 51.
            activity.addEvent(new Intent(Intent.ACTION_PACKAGE_REMOVED).setData(data), 53, R.string.event_update_apps, entries);
            activity.addEvent(new Intent(Intent.ACTION_PACKAGE_REPLACED).setData(data), 51, R.string.event_update_apps, entries);

            // The external storage root as a file Uri. The storage intents below carry it as data,
            // while the two UMS intents carry no data.
            final Uri external_storage = Uri.fromFile(Environment.getExternalStorageDirectory());
            activity.addEvent(new Intent("android.intent.action.UMS_CONNECTED"), 33, R.string.event_media_connect, entries);
            activity.addEvent(new Intent(Intent.ACTION_MEDIA_MOUNTED).setData(external_storage), 33, R.string.event_media_connect, entries);
            activity.addEvent(new Intent("android.intent.action.UMS_DISCONNECTED"), 32, R.string.event_media_eject, entries);
            activity.addEvent(new Intent(Intent.ACTION_MEDIA_REMOVED).setData(external_storage), 32, R.string.event_media_eject, entries);
            activity.addEvent(new Intent(Intent.ACTION_MEDIA_UNMOUNTED).setData(external_storage), 32, R.string.event_media_eject, entries);
            activity.addEvent(new Intent("android.intent.action.MEDIA_EJECT").setData(external_storage), 32, R.string.event_media_eject, entries);
            activity.addEvent(new Intent(Intent.ACTION_MEDIA_SHARED).setData(external_storage), 32, R.string.event_media_eject, entries);
            activity.addEvent(new Intent(Intent.ACTION_MEDIA_BAD_REMOVAL).setData(external_storage), 32, R.string.event_media_eject, entries);
            activity.addEvent(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED).setData(external_storage), 31, R.string.event_media_scan, entries);
            activity.addEvent(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED).setData(external_storage), 31, R.string.event_media_scan, entries);

            // Camera events of API level 14 and above
            com.rennotix.common.compat.ApiCompat.runIfSdkAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH, new CameraIntentRunnable(this, entries));
            // The older camera action is added at every API level inside this branch, alongside
            // the ones CameraIntentRunnable adds when the SDK is at least 14.
            activity.addEvent(new Intent("com.android.camera.NEW_PICTURE").setDataAndType(null, "image/jpeg"), 21, R.string.event_take_photo, entries);

            activity.addEvent(new Intent(Intent.ACTION_POWER_DISCONNECTED), 11, R.string.event_power_disconnected, entries);
            activity.addEvent(new Intent(Intent.ACTION_POWER_CONNECTED), 11, R.string.event_power_connected, entries);
        }

        // These two sit outside the device check, so every scan adds them, after any conditional
        // events.
        activity.addEvent(new Intent("android.net.conn.CONNECTIVITY_CHANGE"), 2, R.string.event_connectivity_changes, entries);
        activity.addEvent(new Intent(Intent.ACTION_USER_PRESENT), 1, R.string.event_unlock_keyguard, entries);
    }
}
