// Stand-in for the Xposed framework (a host program, not served by any registry): what a module
// implements to be called when the host loads an app's package.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {

	void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
