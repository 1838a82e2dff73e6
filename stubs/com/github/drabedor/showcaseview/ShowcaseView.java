// Stand-in for the ShowcaseView library (com.github.drabedor.showcaseview, not served by any registry here;
// its anim.AnimationFactory fade helper is in src/main): an overlay over the activity's window that rings a target view
// or action-bar item, shows a title and a text below it, and fades out on hide().
package com.github.drabedor.showcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.drabedor.showcaseview.anim.AnimationFactory;

public class ShowcaseView extends FrameLayout {

	/** Told when the showcase has been hidden (after its fade-out). */
	public interface OnShowcaseEventListener {
		void onShowcaseViewHide(ShowcaseView showcaseView);
	}

	/** Options of a showcase. */
	public static class ConfigOptions {
		/** No OK button; the showcase is then hidden by hide() or, if set, a touch. */
		public boolean noButton;
		/** A touch on the showcase hides it. */
		public boolean hideOnClickOutside;
	}

	private final Activity activity;
	private final ConfigOptions options;
	private final int itemId;
	private final View target;
	private final LinearLayout textBlock;
	private final int[] location = new int[2];
	private final int[] ownLocation = new int[2];
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean hiding;
	private OnShowcaseEventListener listener;

	private ShowcaseView(final Activity activity, final View target, final int itemId, final String title, final String text,
			final ConfigOptions options) {
		super(activity);
		this.activity = activity;
		this.target = target;
		this.itemId = itemId;
		this.options = options != null ? options : new ConfigOptions();
		setClickable(true);
		setWillNotDraw(false);
		ringPaint.setColor(0xFF33B5E5);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(6);

		textBlock = new LinearLayout(activity);
		textBlock.setOrientation(LinearLayout.VERTICAL);
		textBlock.setBackgroundColor(0xE0000000);	// white text on a dark card stays readable on any screen
		textBlock.setPadding(32, 32, 32, 32);
		for (final String line : new String[] { title, text }) {
			if (line == null) continue;
			final TextView view = new TextView(activity);
			view.setTextColor(0xFFFFFFFF);
			view.setText(line);
			textBlock.addView(view);
		}
		addView(textBlock, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

		if (! this.options.noButton) {
			final Button button = new Button(activity);
			button.setText(android.R.string.ok);
			button.setOnClickListener(new OnClickListener() {
				@Override public void onClick(final View v) {
					hide();
				}
			});
			textBlock.addView(button);
		}
		if (textBlock.getChildCount() == 0) textBlock.setVisibility(View.GONE);
	}

	/** Shows a showcase over target (may be null: then the text stays at the top) in the activity's window. */
	public static ShowcaseView insertShowcaseView(final View target, final Activity activity, final String title,
			final String text, final ConfigOptions options) {
		return insert(new ShowcaseView(activity, target, View.NO_ID, title, text, options), activity);
	}

	/**
	 * Shows a showcase over an action-bar item of the given type (3 = an action item), found by its id
	 * in the activity's window once it is laid out; title and text may be null.
	 */
	public static ShowcaseView insertShowcaseViewWithType(final int type, final int itemId, final Activity activity,
			final String title, final String text, final ConfigOptions options) {
		return insert(new ShowcaseView(activity, null, itemId, title, text, options), activity);
	}

	/** As above, with the title and text given as string resources. */
	public static ShowcaseView insertShowcaseViewWithType(final int type, final int itemId, final Activity activity,
			final int titleRes, final int textRes, final ConfigOptions options) {
		return insertShowcaseViewWithType(type, itemId, activity, activity.getString(titleRes), activity.getString(textRes), options);
	}

	public void setOnShowcaseEventListener(final OnShowcaseEventListener listener) {
		this.listener = listener;
	}

	/** Fades the showcase out, removes it from the window and then tells the listener. */
	public void hide() {
		if (hiding) return;
		hiding = true;
		AnimationFactory.fadeOut(this, 300, new AnimationFactory.AnimationEndListener() {
			@Override public void onAnimationEnd() {
				setVisibility(View.GONE);
				final ViewGroup parent = (ViewGroup) getParent();
				if (parent != null) parent.removeView(ShowcaseView.this);
				if (listener != null) listener.onShowcaseViewHide(ShowcaseView.this);
			}
		}).start();
	}

	private static ShowcaseView insert(final ShowcaseView showcase, final Activity activity) {
		((ViewGroup) activity.getWindow().getDecorView()).addView(showcase,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return showcase;
	}

	/** The target once it is laid out, else null; location then holds its top left corner in this view. */
	private View locateTarget() {
		final View shown = target != null ? target : activity.findViewById(itemId);
		if (shown == null || shown.getHeight() == 0) return null;
		shown.getLocationInWindow(location);
		getLocationInWindow(ownLocation);
		location[0] -= ownLocation[0];
		location[1] -= ownLocation[1];
		return shown;
	}

	/** The text goes just below the target. */
	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		final View shown = locateTarget();
		if (shown != null) ((LayoutParams) textBlock.getLayoutParams()).topMargin = location[1] + shown.getHeight();
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final View shown = locateTarget();
		if (shown != null) canvas.drawCircle(location[0] + shown.getWidth() / 2f, location[1] + shown.getHeight() / 2f,
				Math.max(shown.getWidth(), shown.getHeight()) / 2f + 8, ringPaint);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (options.hideOnClickOutside && event.getAction() == MotionEvent.ACTION_UP) hide();
		return true;
	}
}
