// Stand-in for the Xposed framework (a host program, not served by any registry): the package being
// loaded, as the host hands it to IXposedHookLoadPackage.handleLoadPackage.
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {

	public static class LoadPackageParam {
		/** "android" for the system framework (system server). */
		public String packageName;
		public ClassLoader classLoader;
	}
}
