package com.zl.bulogame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import antistatic.spinnerwheel.AbstractWheel;

/**
 * Horizontal number wheel: the items run left to right with the current one in the middle. Besides
 * tapping an item, dragging sideways moves the current item one step for each item width dragged
 * (to the left for later items), while the wheel is enabled.
 */
public class HWheelView extends AbstractWheel {

	private final int touchSlop;
	private float lastX;
	private boolean dragging;

	public HWheelView(Context context) {
		this(context, null);
	}

	public HWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - lastX) > touchSlop) {
				dragging = true;
			}
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			float step = getWidth() / (float) Math.max(visibleItems, 1);
			if (step <= 0) {
				return true;
			}
			float dx = ev.getX() - lastX;
			while (Math.abs(dx) >= step) {
				int direction = dx > 0 ? -1 : 1;
				setCurrentItem(getCurrentItem() + direction);
				lastX += -direction * step;
				dx = ev.getX() - lastX;
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		}
		return true;
	}
}
