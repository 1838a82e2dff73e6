/*
 * When the current showcase is hidden, shows the next one, pointing at the R.id.action_hide menu
 * item with its own title and description strings, so the two showcases appear in sequence.
 */
package com.pelverix.yezi;

import com.github.drabedor.showcaseview.ShowcaseView;

class ShowcaseHideListener implements ShowcaseView.OnShowcaseEventListener {
    final AppAnalyzerActivity activity;

    ShowcaseHideListener(AppAnalyzerActivity activity) {
        this.activity = activity;
    }

    public void onShowcaseViewHide(final ShowcaseView sv) {
        ShowcaseView.insertShowcaseViewWithType(3, R.id.action_hide, activity, R.string.showcase_hide_title, R.string.showcase_hide_desc, null);
    }
}
