/*
 * A GridView that measures itself tall enough for all of its rows instead of scrolling within a
 * limited height.
 */
package com.zl.bulogame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 *	A GridView that measures to the full height of its rows instead of scrolling.
 *
 */
public class ElasticGridView extends GridView {

	public ElasticGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public ElasticGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ElasticGridView(Context context) {
		super(context);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Integer.MAX_VALUE >> 2 is the largest size that fits in the MeasureSpec size bits, and
	    // with AT_MOST the grid takes as much height as its rows need.
	    int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);   
	    super.onMeasure(widthMeasureSpec, expandSpec);   
 
	}

}
