/*
 * A GridView that measures itself at the full height of all its rows, so its parent sees the whole
 * content height.
 */
package com.zl.bulogame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewAutoHeight extends GridView {
	public GridViewAutoHeight(Context context) {
		super(context);
	}

	public GridViewAutoHeight(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridViewAutoHeight(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Largest measurable size so the grid shows all rows
		int expandSpec = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

		// The right shift keeps the size within the bits MeasureSpec leaves free below its mode
		// bits, and AT_MOST lets the grid report its real content height up to that limit.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
