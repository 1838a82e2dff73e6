// Stand-in for the Google Analytics v3 library (com.google.analytics.tracking.android, not served by any
// registry here): turns an uncaught exception into the description of an exception hit.
package com.google.analytics.tracking.android;

public interface ExceptionParser {

	String getDescription(String threadName, Throwable t);
}
