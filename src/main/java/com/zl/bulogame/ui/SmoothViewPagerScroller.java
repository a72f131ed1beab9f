/*
 * Scroller whose five-argument startScroll discards the caller's duration and uses its own 750 ms
 * field, so each such scroll runs at one fixed pace.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.widget.Scroller;

public class SmoothViewPagerScroller extends Scroller {
	// 控制view滚动速度
	private int duration = 750;

	public SmoothViewPagerScroller(Context context) {
		super(context);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// Ignore receive duration and use our own.
		super.startScroll(startX, startY, dx, dy, this.duration);
	}

}
