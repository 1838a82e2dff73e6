/*
 * Showcase listener that closes ForceStopShowcaseActivity once its showcase is hidden.
 */
package com.pelverix.yezi;

import com.github.drabedor.showcaseview.ShowcaseView;

class ForceStopShowcaseFinisher implements ShowcaseView.OnShowcaseEventListener {
    final ForceStopShowcaseActivity activity;

    ForceStopShowcaseFinisher(ForceStopShowcaseActivity activity) {
        this.activity = activity;
    }

    public void onShowcaseViewHide(final ShowcaseView sv) {
        activity.finish();
        // Passing 0 for both animations closes the activity without a transition.
        activity.overridePendingTransition(0, 0);
    }
}
