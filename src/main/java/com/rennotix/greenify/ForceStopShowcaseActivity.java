/*
 * Shows the app-details layout with a showcase overlay pointing at its left button, explaining
 * manual hibernation with a title and description from string resources; overlay events go to a
 * ForceStopShowcaseListener built with this activity.
 */
package com.rennotix.greenify;

import android.app.Activity;
import android.os.Bundle;

import com.github.drabedor.showcaseview.ShowcaseView;
import com.pelverix.yezi.R;

public class ForceStopShowcaseActivity extends Activity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.installed_app_details);

		// Insert the ShowcaseView
		final String title = getString(R.string.showcase_manual_hibernation_title);
		final String desc = getString(R.string.showcase_manual_hibernation_desc);
		final ShowcaseView showcaseView = ShowcaseView.insertShowcaseView(findViewById(R.id.left_button), this, title, desc, null);
		showcaseView.setOnShowcaseEventListener(new ForceStopShowcaseListener(this));
	}
}
