// Stand-in for the Xposed framework (a host program, not served by any registry): its helper in
// android.app. The library's patches live in the system server, whose package is "android".
package android.app;

public final class AndroidAppHelper {

	private AndroidAppHelper() {}

	public static String currentPackageName() {
		return "android";
	}
}
