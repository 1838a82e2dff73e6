/*
 * Hides the activity's current showcase overlay and clears the field. Running it again, or with no
 * showcase shown, does nothing.
 */
package com.pelverix.yezi;

import com.github.drabedor.showcaseview.ShowcaseView;

class HideShowcaseRunnable implements Runnable {

    final GreenifyActivity activity;

    HideShowcaseRunnable(GreenifyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final ShowcaseView showcase = activity.mShowcase;
        if (showcase != null) {
            showcase.hide();
            activity.mShowcase = null;
        }
    }
}
