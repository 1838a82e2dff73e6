package com.rennotix.xposed.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs ExampleModule.main() in Robolectric, since PatchModule logs through android.util.Log, with the
 * log on standard output. Not a test: surefire runs it only when named (README).
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		ExampleModule.main(new String[0]);
	}
}
