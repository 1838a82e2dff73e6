/*
 * When its showcase is hidden, finishes the ForceStopShowcaseActivity and passes zero to
 * overridePendingTransition, so no transition animation plays.
 */
package com.rennotix.greenify;

import com.github.drabedor.showcaseview.ShowcaseView;

class ForceStopShowcaseListener implements ShowcaseView.OnShowcaseEventListener {

	ForceStopShowcaseListener(final ForceStopShowcaseActivity activity) {
		this.activity = activity;
	}

	@Override public void onShowcaseViewHide(final ShowcaseView showcase_view) {
		activity.finish();
		activity.overridePendingTransition(0, 0);
	}

	final ForceStopShowcaseActivity activity;
}
