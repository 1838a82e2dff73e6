package com.pelverix.yezi.background;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.pelverix.yezi.TestApps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Test helper for the background jobs: the screen, started services and the logs of the device stand-ins, beside the apps on the device (TestApps). */
public class Device extends TestApps {

	static void screenOn(final boolean on) {
		shadowOf(app().getSystemService(android.os.PowerManager.class)).setIsInteractive(on);
	}

	/** The intents of services started so far, of the given class. */
	static List<Intent> started(final Class<?> service) {
		final List<Intent> found = new ArrayList<>();
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; )
			if (new ComponentName(app(), service).equals(intent.getComponent())) found.add(intent);
		return found;
	}

	/** The commands that the am / pm stand-ins have logged; clearStubLog() empties the log. */
	static List<String> stubLog() throws Exception {
		final Path log = Paths.get(System.getenv("DEVICE_STUB_LOG"));
		return Files.exists(log) ? Files.readAllLines(log) : new ArrayList<String>();
	}

	static void clearStubLog() throws Exception {
		Files.deleteIfExists(Paths.get(System.getenv("DEVICE_STUB_LOG")));
	}

	/** The su stand-in denies root (exits with 1) while the file $DEVICE_STUB_LOG.deny exists. */
	static void denyRoot(final boolean deny) throws Exception {
		final Path flag = Paths.get(System.getenv("DEVICE_STUB_LOG") + ".deny");
		if (deny) Files.write(flag, new byte[0]); else Files.deleteIfExists(flag);
	}
}
