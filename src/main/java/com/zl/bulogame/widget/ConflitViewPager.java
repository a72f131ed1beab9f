/*
 * A ViewPager that, during each gesture, sums absolute horizontal and vertical travel since the
 * press and, on every move, tells its parent whether it may intercept the touch stream. Every
 * event still goes on to the normal ViewPager dispatch.
 */
package com.zl.bulogame.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ConflitViewPager extends ViewPager {
	private float lastX;
	private float lastY;
	private float sumDeltaX;
	private float sumDeltaY;

	public ConflitViewPager(Context context) {
		super(context);
	}

	public ConflitViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Totals restart on each press so one gesture's direction does not carry into the
			// next.
			sumDeltaX = 0;
			sumDeltaY = 0;
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float curX = ev.getX();
			float curY = ev.getY();
			sumDeltaX += Math.abs(curX - lastX);
			sumDeltaY += Math.abs(curY - lastY);
			lastX = curX;
			lastY = curY;
			// 纵向滑动为主时允许父控件拦截，否则由自身处理横向滑动
			if(sumDeltaY > sumDeltaX){
				getParent().requestDisallowInterceptTouchEvent(false);
			}else{
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

}
