/*
 * Shows the installed-app details layout with a showcase overlay on its left button that explains
 * manual hibernation. A finisher listener, given this activity, receives the showcase events.
 */
package com.pelverix.yezi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.github.drabedor.showcaseview.ShowcaseView;

public class ForceStopShowcaseActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installed_app_details);
        final View button = findViewById(R.id.left_button);
        final ShowcaseView showcaseView = ShowcaseView.insertShowcaseView(button, this,
                getString(R.string.showcase_manual_hibernation_title), getString(R.string.showcase_manual_hibernation_desc), null);
        showcaseView.setOnShowcaseEventListener(new ForceStopShowcaseFinisher(this));
    }
}
