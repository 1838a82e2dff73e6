package superuser.shell;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs commands in a root shell ("su"). */
public class RootChecker {

	/** Whether root is available, and running commands as root. */
	public static class RootStatus {

		public static List<String> execute(final String... commands) {
			return execute(Arrays.asList(commands));
		}

		/**
		 * Runs the commands in one su shell, blocking until it exits. Returns its output lines, or
		 * null if su could not be run, was interrupted or exited with a non-zero value.
		 */
		public static List<String> execute(final List<String> commands) {
			final List<String> output = new ArrayList<>();
			try {
				final Process process = Runtime.getRuntime().exec("su");
				final StreamGobbler stdout = new StreamGobbler("su-O", process.getInputStream(), output);
				final StreamGobbler stderr = new StreamGobbler("su-E", process.getErrorStream(), null);
				stdout.start();
				stderr.start();
				final OutputStream stdin = process.getOutputStream();
				try {
					for (final String command : commands) {
						ShellLog.logCommand("[su+] " + command);
						stdin.write((command + "\n").getBytes("UTF-8"));
					}
					stdin.write("exit\n".getBytes("UTF-8"));
					stdin.close();
				} catch (final IOException e) {
					// su may exit before reading everything, e.g. when root is denied.
				}
				final int exit = process.waitFor();
				stdout.join();
				stderr.join();
				return exit == 0 ? output : null;
			} catch (final IOException e) {
				return null;
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}

		/** True if "id" run through su reports uid 0. */
		public static boolean detect() {
			final List<String> output = execute("id");
			if (output != null) for (final String line : output)
				if (line.contains("uid=0")) return true;
			return false;
		}
	}
}
