/*
 * Shows a row of page dots for an emoji bar by drawing them into a screen-wide bitmap and setting
 * that bitmap as this image. initView decodes the selected and normal dot images, scales both to
 * 7dp squares and records the screen width and dot height. drawPageIndicator then redraws the
 * whole row each time the page changes, using those values.
 */
package com.zl.bulogame.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.ViewUtil;

/**
 * This class is used to show indicator of emoji bar.
 *
 */
public class EmojiPageIndicator extends ImageView {
	private Context context = null;
	private int screenWidth = 0;
	private int indicatorHeight = 0;
	private Bitmap indicatorBitmap = null; // bitmap to draw indicator.
	private Bitmap selectedBitmap = null; // bitmap used to draw selected state.
	private Bitmap normalBitmap = null; // bitmap used to draw normal(unselected) state.
	/**
	 * Measured in raw pixels, not dp.
	 */
	private int dotSpacing = 5; // spacing between dots
	
	public EmojiPageIndicator(Context context) {
		super(context);
		initView(context);
	}
	
	public EmojiPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public EmojiPageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	private void initView(Context context){
		this.context = context;
		Resources resource = this.getResources();
		Bitmap temp = null;

		temp = BitmapFactory.decodeResource(resource, R.drawable.circle_select);
		selectedBitmap = ViewUtil.scaleBitmap(temp,AppUtil.dipToPx(context, 7),AppUtil.dipToPx(context, 7));
		
		temp = BitmapFactory.decodeResource(resource, R.drawable.circle_normal);
		normalBitmap = ViewUtil.scaleBitmap(temp,AppUtil.dipToPx(context, 7),AppUtil.dipToPx(context, 7));
		
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

		indicatorHeight =AppUtil.dipToPx(context, 7);
		screenWidth = dm.widthPixels;
	}
	
	public void drawPageIndicator(int postion,int pageNum){

		// A new bitmap the full screen width and 7dp tall is created on every call, replacing the
		// previous one.
		indicatorBitmap = Bitmap.createBitmap(screenWidth, indicatorHeight , Bitmap.Config.ARGB_8888);	
		int normalWidth = normalBitmap.getWidth();
		int selectWidth = selectedBitmap.getWidth();
		
		// Total row width, used to centre the dots; for example 14px dots, 5 pages and 5px spacing
		// give 70 + 20 = 90px, so on a 720px screen the first dot starts at 360 - 45 = 315.
		int indicatorWidth = selectWidth*pageNum+(pageNum-1)*dotSpacing;
		int startX = (screenWidth/2) - indicatorWidth/2;
		
		Canvas canvas = new Canvas(indicatorBitmap);
		for(int i=0;i<pageNum;i++){
			// A position outside 0 to pageNum - 1 draws every dot as normal, and a pageNum of 0
			// draws no dots.
			if(postion==i){
				canvas.drawBitmap(selectedBitmap, startX, 0, null);
			}else{ 
				canvas.drawBitmap(normalBitmap, startX, 0, null);
			}
			  // Steps by the normal dot's width; this matches the width used above because both
			  // bitmaps are scaled to the same 7dp size.
			  startX=startX + normalWidth + dotSpacing; 
			 }
		this.setImageBitmap(indicatorBitmap);
	}

}
