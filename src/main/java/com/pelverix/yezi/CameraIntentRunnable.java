package com.pelverix.yezi;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;

import java.util.Map;

/**
 * Adds the camera actions available from API 14. It runs only through ApiCompat.runIfSdkAtLeast(14,
 * ...) and fills the registrar's entries map.
 */
class CameraIntentRunnable implements Runnable {

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override public void run() {
        owner.activity.addEvent(new Intent("android.hardware.action.NEW_VIDEO").setDataAndType(null, "video/mpeg4"), 23, R.string.event_capture_video, entries);
        owner.activity.addEvent(new Intent("android.hardware.action.NEW_PICTURE").setDataAndType(null, "image/jpeg"), 21, R.string.event_take_photo, entries);

    }

    CameraIntentRunnable(SystemEventRegistrar owner,
        final Map entries) {
        this.entries = entries;
        this.owner = owner;
    }

    final SystemEventRegistrar owner;
    private final Map entries;
}
