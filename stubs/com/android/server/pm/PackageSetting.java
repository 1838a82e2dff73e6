// Stand-in for the Android system server's com.android.server.pm.PackageSetting (runs only inside the
// system server; android-all's class lacks the `stopped` field of older releases): a package's stopped state.
package com.android.server.pm;

public class PackageSetting {

	/** Whether the package is stopped (the field older releases keep). */
	public boolean stopped;

	/** Whether the package is stopped for the user; this stand-in keeps one state for every user. */
	public boolean getStopped(final int userId) {
		return stopped;
	}
}
