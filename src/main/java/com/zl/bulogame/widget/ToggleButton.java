/*
 * Draws a pill-shaped switch whose fill colour and knob side follow a boolean state, and flips
 * that state on each click while the view is clickable. setState stores the value and invalidates
 * so onDraw repaints, and onMeasure asks for a fixed density-scaled size that the parent's
 * constraints may override.
 */
package com.zl.bulogame.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Two-state switch: a rounded track with a knob on the left (false, grey) or on the right (true,
 * green). A click flips the state while the view is clickable.
 */
public class ToggleButton extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();
	private boolean state;

	public ToggleButton(Context context) {
		this(context, null);
	}

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Clickable by default so taps reach performClick.
		setClickable(true);
	}

	public void setState(boolean state) {
		this.state = state;
		invalidate();
	}

	public boolean getState() {
		return state;
	}

	@Override
	public boolean performClick() {
		// Flipped before super.performClick so a click listener reading getState sees the new
		// value.
		if (isClickable()) {
			setState(!state);
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 52 by 28 dp in pixels; resolveSize caps these under AT_MOST and replaces them under
		// EXACTLY.
		int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, getResources().getDisplayMetrics());
		int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		// Half the height makes the track's ends semicircles and centres the knob vertically.
		float radius = h / 2f;
		track.set(0, 0, w, h);
		paint.setColor(state ? Color.parseColor("#74a83c") : Color.parseColor("#bbbbbb"));
		canvas.drawRoundRect(track, radius, radius, paint);
		paint.setColor(Color.WHITE);
		float inset = h / 10f;
		// The knob sits one radius from the chosen end. Example: 28 px height gives radius 14,
		// inset 2.8 and knob radius 11.2.
		float cx = state ? w - radius : radius;
		canvas.drawCircle(cx, radius, radius - inset, paint);
	}
}
