// Stand-in for the ShowcaseView library (com.github.drabedor.showcaseview, not served by any registry here;
// its anim.a_2 fade helper is in src/main): an overlay over the activity's window that dims everything but a
// circle around a target view or action-bar item, shows a title and a text, and fades out on hide().
package com.github.drabedor.showcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShowcaseView extends FrameLayout {

	/** Told when the showcase has been hidden (after its fade-out). */
	public interface a_2 {
		void a(ShowcaseView showcaseView);
	}

	/** Options of a showcase. */
	public static class ConfigOptions {
		/** No OK button; the showcase is then hidden by hide() or, if set, a touch outside. */
		public boolean noButton;
		/** A touch outside the highlighted circle hides the showcase. */
		public boolean hideOnClickOutside;
	}

	private static final int FADE_MILLIS = 300;
	private static final int DIM_COLOR = 0xCC000000;
	private static final int RING_COLOR = 0xFF33B5E5;

	private final Activity activity;
	private final ConfigOptions options;
	private final int itemId;
	private View target;
	private final LinearLayout textBlock;
	private final TextView titleView;
	private final TextView textView;
	private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path dimPath = new Path();
	private final int[] location = new int[2];
	private final int[] ownLocation = new int[2];
	private float centerX, centerY, radius;
	private boolean hasHighlight;
	private boolean hiding;
	private a_2 listener;

	private ShowcaseView(final Activity activity, final View target, final int itemId, final String title, final String text,
			final ConfigOptions options) {
		super(activity);
		this.activity = activity;
		this.target = target;
		this.itemId = itemId;
		this.options = options != null ? options : new ConfigOptions();
		setWillNotDraw(false);
		setClickable(true);
		dimPaint.setColor(DIM_COLOR);
		ringPaint.setColor(RING_COLOR);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(dp(4));

		textBlock = new LinearLayout(activity);
		textBlock.setOrientation(LinearLayout.VERTICAL);
		final int pad = (int) dp(24);
		textBlock.setPadding(pad, pad, pad, pad);
		titleView = new TextView(activity);
		titleView.setTextColor(0xFFFFFFFF);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		setText(titleView, title);
		textView = new TextView(activity);
		textView.setTextColor(0xFFFFFFFF);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		setText(textView, text);
		textBlock.addView(titleView);
		textBlock.addView(textView);
		addView(textBlock, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		if (! this.options.noButton) {
			final Button button = new Button(activity);
			button.setText(android.R.string.ok);
			button.setOnClickListener(new OnClickListener() {
				@Override public void onClick(final View v) {
					hide();
				}
			});
			final LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM | Gravity.RIGHT);
			lp.setMargins(pad, pad, pad, pad);
			addView(button, lp);
		}
	}

	/** Shows a showcase over target (may be null: then nothing is highlighted) in the activity's window. */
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

	public void setOnShowcaseEventListener(final a_2 listener) {
		this.listener = listener;
	}

	/** Fades the showcase out, removes it from the window and then tells the listener. */
	public void hide() {
		if (hiding) return;
		hiding = true;
		com.github.drabedor.showcaseview.anim.a_2.a(this, FADE_MILLIS, new com.github.drabedor.showcaseview.anim.a_2.a_3() {
			private boolean done;

			@Override public void onAnimationEnd() {
				if (done) return;
				done = true;
				setVisibility(View.GONE);
				final ViewGroup parent = (ViewGroup) getParent();
				if (parent != null) parent.removeView(ShowcaseView.this);
				if (listener != null) listener.a(ShowcaseView.this);
			}
		}).start();
	}

	private static ShowcaseView insert(final ShowcaseView showcase, final Activity activity) {
		((ViewGroup) activity.getWindow().getDecorView()).addView(showcase,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return showcase;
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		updateHighlight();
		// The text goes to the half of the screen away from the highlight.
		final LayoutParams lp = (LayoutParams) textBlock.getLayoutParams();
		lp.gravity = ! hasHighlight ? Gravity.CENTER : centerY < (bottom - top) / 2f ? Gravity.BOTTOM : Gravity.TOP;
		final int margin = hasHighlight ? (int) dp(72) : 0;
		lp.setMargins(0, margin, 0, margin);
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		updateHighlight();
		dimPath.reset();
		if (hasHighlight) {
			dimPath.addCircle(centerX, centerY, radius, Path.Direction.CW);
			dimPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
			canvas.drawPath(dimPath, dimPaint);
			canvas.drawCircle(centerX, centerY, radius, ringPaint);
		} else {
			canvas.drawColor(DIM_COLOR);
		}
	}

	/** Touches inside the highlight reach the target; the others stop here (and may hide the showcase). */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (hasHighlight && isInHighlight(event.getX(), event.getY())) return false;
		if (options.hideOnClickOutside && event.getAction() == MotionEvent.ACTION_UP) hide();
		return true;
	}

	private boolean isInHighlight(final float x, final float y) {
		final float dx = x - centerX, dy = y - centerY;
		return dx * dx + dy * dy <= radius * radius;
	}

	private void updateHighlight() {
		if (target == null && itemId != View.NO_ID) target = activity.findViewById(itemId);
		if (target == null || target.getWidth() == 0 || target.getHeight() == 0) {
			hasHighlight = false;
			return;
		}
		target.getLocationInWindow(location);
		getLocationInWindow(ownLocation);
		centerX = location[0] - ownLocation[0] + target.getWidth() / 2f;
		centerY = location[1] - ownLocation[1] + target.getHeight() / 2f;
		radius = Math.max(target.getWidth(), target.getHeight()) / 2f + dp(16);
		hasHighlight = true;
	}

	private float dp(final float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	private static void setText(final TextView view, final String text) {
		view.setText(text);
		view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}
}
