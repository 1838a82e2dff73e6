/*
 * Adds the video-capture and new-picture hardware broadcast actions through the
 * BroadcastAnalyzer's activity, writing into the collector it was given. It holds that map from
 * construction on, so it must run while BroadcastAnalyzer is still filling it. BroadcastAnalyzer
 * hands it to ApiCompat with the ICE_CREAM_SANDWICH level.
 */
package com.rennotix.greenify;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;

import com.pelverix.yezi.R;

import java.util.Map;

class DelayedIntentRunnable implements Runnable {

	DelayedIntentRunnable(final BroadcastAnalyzer analyzer, final Map<String, AppAnalyzerActivity.AnalyzerItem> collector) {
		this.analyzer = analyzer;
		this.collector = collector;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) @Override public void run() {
		analyzer.activity.addEvent(new Intent("android.hardware.action.NEW_VIDEO").setDataAndType(null, "video/mpeg4"), 0x17,
				R.string.event_capture_video, collector);
		analyzer.activity.addEvent(new Intent("android.hardware.action.NEW_PICTURE").setDataAndType(null, "image/jpeg"), 0x15,
				R.string.event_take_photo, collector);
	}

	final BroadcastAnalyzer analyzer;
	private final Map<String, AppAnalyzerActivity.AnalyzerItem> collector;
}
