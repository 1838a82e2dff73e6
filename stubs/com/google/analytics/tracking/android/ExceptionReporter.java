// Stand-in for the Google Analytics v3 library (com.google.analytics.tracking.android, not served by any
// registry here): an uncaught-exception handler that sends a fatal exception hit through the tracker,
// then hands the exception to the handler it replaced.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

	private final Tracker tracker;
	private final GAServiceManager serviceManager;
	private final Thread.UncaughtExceptionHandler previousHandler;
	private ExceptionParser parser;	// set by setExceptionParser

	public ExceptionReporter(final Tracker tracker, final GAServiceManager serviceManager,
			final Thread.UncaughtExceptionHandler previousHandler, final Context context) {
		this.tracker = tracker;
		this.serviceManager = serviceManager;
		this.previousHandler = previousHandler;
	}

	public void setExceptionParser(final ExceptionParser parser) {
		this.parser = parser;
	}

	@Override
	public void uncaughtException(final Thread thread, final Throwable t) {
		try {
			final String threadName = thread == null ? null : thread.getName();
			tracker.send(MapBuilder.createException(parser.getDescription(threadName, t), true).build());
			if (serviceManager != null) serviceManager.dispatchLocalHits();
		} catch (final RuntimeException e) {
			Log.w(Tracker.TAG, "could not report the uncaught exception", e);
		}
		if (previousHandler != null) previousHandler.uncaughtException(thread, t);
	}
}
