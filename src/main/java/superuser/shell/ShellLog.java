package superuser.shell;

import android.os.Looper;
import android.util.Log;

/**
 * Logging class for libsuperuser library.
 *
 * <p>This class redirects all logging to the default <code>logcat</code> interface, unless a {@link LogHandler} is provided, in which case logging will be re-directed to that instead.</p>
 */
public class ShellLog {
/**
 * Interface for external log handlers.
 */

	public interface LogHandler {
		/**
		 * Called when something needs to be logged.
		 *
		 * @param type  the type of event
		 * @param prefix prefix used to identify the event in the log
		 * @param msg   the message to log
		 */
		void onLog(int type, String prefix, String msg);
	}

	/**
	 * Bit flags per log type: 0x1 general, 0x2 command, 0x4 output. The default mask passes all
	 * three.
	 */
	private static boolean enabled = true;
	private static int mask = 0xFFFF;
	private static LogHandler handler = null;
	private static boolean logcatEnabled = true;

	/**
	 * Is verbose general logging on?
	 *
	 * @return boolean indicating whether verbose general logging is enabled
	 */
	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Helper function for all the other log functions (internal use only)
	 */
	private static void log(int type, String prefix, String msg) {
		// A message is emitted only when every bit of its type is set in the mask. A handler, when
		// set, replaces logcat output entirely.
		if (isEnabled() && ((mask & type) == type)) {
			if (handler != null) {
				handler.onLog(type, prefix, msg);
			} else {
				// msg must not be null. A space follows the prefix unless msg starts with '[' or '
				// '. For example, "[sh] ls" becomes "[libsuperuser][O][sh] ls".
				Log.d("libsuperuser", "[libsuperuser][" + prefix + "]" + (
						msg.startsWith("[") || msg.startsWith(" ") ? "" : " ")
						+ msg);
			}
		}
	}

	/**
	 * Log a general debug message for logging purposes
	 *
	 * @param msg the message to log
	 */
	public static void logGeneral(String msg) {
		log(0x1, "G", msg);
	}

	/**
	 * Log a command message
	 *
	 * @param msg the message to log
	 */
	public static void logCommand(String msg) {
		log(0x2, "C", msg);
	}

	/**
	 * Log a line of output read from a stream
	 *
	 * @param msg the message to log
	 */
	public static void logOutput(String msg) {
		log(0x4, "O", msg);
	}

	/**
	 * Is logging to <code>logcat</code> enabled?
	 *
	 * @return boolean indicating whether logging to <code>logcat</code> is enabled
	 */
	public static boolean isLogcatEnabled() {
		return logcatEnabled;
	}

	/**
	 * Checks whether both general logging and logging to <code>logcat</code> are enabled.
	 *
	 * @return boolean true if both flags are enabled
	 */
	public static boolean isActive() {
		return isEnabled() && isLogcatEnabled();
	}

	/**
	 * Check if current thread is the main (UI) thread.
	 *
	 * @return True if this is the UI thread, otherwise false
	 */
	public static boolean isMainThread() {
		// Threads without a looper get null from myLooper, so they count as not the main thread.
		return (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper());
	}

}
