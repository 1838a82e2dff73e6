/*
 * Chains showcases: when the current one is hidden, a new showcase of type 3 is inserted on the
 * action_hide menu item, with the hide title and description and no listener.
 */
package com.rennotix.greenify;

import com.github.drabedor.showcaseview.ShowcaseView;
import com.pelverix.yezi.R;

class HideShowcaseListener implements ShowcaseView.OnShowcaseEventListener {

	HideShowcaseListener(final AppAnalyzerActivity activity) {
		this.activity = activity;
	}

	@Override public void onShowcaseViewHide(final ShowcaseView showcase) {
		ShowcaseView.insertShowcaseViewWithType(3, R.id.action_hide, activity, R.string.showcase_hide_title, R.string.showcase_hide_desc, null);
	}

	final AppAnalyzerActivity activity;
}
