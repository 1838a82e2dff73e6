package com.rennotix.greenify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.pelverix.yezi.TestApps;

import org.robolectric.fakes.RoboMenu;

/** Test helper for this copy: menus and started activities, beside the apps on the device (TestApps). */
public class GreenifyDevice extends TestApps {

	/** Builds the activity's options menu as the action bar would, and selects the item. */
	static boolean select(final Activity activity, final int itemId) {
		final Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		final MenuItem item = menu.findItem(itemId);
		return item.isVisible() && activity.onOptionsItemSelected(item);
	}

	/** The intent of the next activity the app started. */
	static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}
}
