/*
 * Wraps the Google Analytics tracker: the constructor restores the stored opt-out flag and
 * installs an exception reporter, using ExceptionParser, as the default uncaught exception
 * handler. Custom dimensions and metrics go into the params map and are merged into every event
 * that reaches sendEventMap. Opt-out is kept both in the GoogleAnalytics singleton and as a
 * ConfigStores key, so a later construction restores it.
 */
package com.pelverix.yezi.analytics;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.rennotix.common.util.ConfigStores;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Analytics {

	/**
	 * Marker for event enums: sendActionEvent uses the implementing class's simple name as
	 * category and toString() as action, e.g. CategoriedActions.MenuAction.Run gives category
	 * "MenuAction" and action "Run".
	 */
	public interface Action {}

	public Analytics(final Context context) {
		analytics = GoogleAnalytics.getInstance(context);
		tracker = EasyTracker.getInstance(context);
		// Opt-out is only ever set to true here; the presence of the stored key alone means opted
		// out.
		if (ConfigStores.get(context).has(KEY_OPT_OUT_STATISTICS)) analytics.setAppOptOut(true);
		// The current default handler is handed to the reporter before being replaced, so
		// reporting chains to whatever was installed earlier; each new Analytics wraps the handler
		// again.
		final ExceptionReporter reporter = new ExceptionReporter(tracker, GAServiceManager.getInstance(), Thread.getDefaultUncaughtExceptionHandler(), context);
		exceptionParser = new ExceptionParser(context, Arrays.asList(additionalPackages));
		reporter.setExceptionParser(exceptionParser);
		Thread.setDefaultUncaughtExceptionHandler(reporter);
	}

	private static final String[] additionalPackages = { "com.rennotix", "com.stericson", "com.emilsjolander" };
	private final ExceptionParser exceptionParser;

	/**
	 * Stored in params, so it is attached to every later event from this instance, but not to
	 * exceptions, which sendException builds without params.
	 */
	public void setStringDimension(final int index, final String value) {		//noinspection NullableProblems
		params.put(Fields.customDimension(index), value);
	}

	public void setLongDimension(final int index, final long value) {
		//noinspection NullableProblems
		params.put(Fields.customMetric(index), String.valueOf(value));
	}

	/** @return this for chain calls */
	public Analytics sendException(final Throwable t) {
		tracker.send(MapBuilder.createException(exceptionParser.getDescription(Thread.currentThread().getName(), t), false).build());
		return this;
	}

	public Analytics sendActions(final Action action, final Collection labels, final Long value) {
		// limit is tested before it is incremented, so labels 1 to 101 are sent and the 102nd
		// breaks the loop: at most 101 events per call.
		int limit = 0;		// Avoid flooding GA if too many labels are provided.
		// labels is a raw Collection and each element is cast to String as it is reached, so a
		// non-String element throws ClassCastException after the earlier labels were already sent.
		for (final String label : (Collection<String>) labels)
			if (limit++ > 100) break; else sendActionEvent(action, label, value);
		return this;
	}

	public Analytics sendAction(final Action action, final String label, final Long value) {
		return sendActionEvent(action, label, value);
	}

	public Analytics sendEvent(final String category, final String action, final String label, final Long value) {
		return sendEventMap(category, action, label, value);
	}

	private Analytics sendActionEvent(final Action action, final String label, final Long value) {
		return sendEventMap(action.getClass().getSimpleName(), action.toString(), label, value);
	}

	private Analytics sendEventMap(final String category, final String action, final String label, final Long value) {
		final Map<String, String> eventMap = MapBuilder.createEvent(category, action, label, value).setAll(params).build();
		tracker.send(eventMap);
		return this;
	}

	public boolean isOptedOut() {
		return analytics.getAppOptOut();
	}

	public void optOut(final Context context) {
		// Sent before the opt-out flag is set, while hits are still accepted.
		sendAction(InternalAction.OptOut, null, null);
		ConfigStores.get(context).set(KEY_OPT_OUT_STATISTICS);
		analytics.setAppOptOut(true);
	}

	public void optIn(final Context context) {
		ConfigStores.get(context).remove(KEY_OPT_OUT_STATISTICS);
		analytics.setAppOptOut(false);
		// Sent after opting in, once hits are accepted again.
		sendAction(InternalAction.OptIn, null, null);
	}

	private enum InternalAction implements Action {
		OptOut, OptIn
	}

	private final Map params = Collections.synchronizedMap(new HashMap());
	private final GoogleAnalytics analytics;
	private final Tracker tracker;

	private static final String KEY_OPT_OUT_STATISTICS = "opt-out-analytics";
}
