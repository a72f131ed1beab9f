/*
 * Shows three full-screen introduction pages in a pager. Only the third page has a control;
 * tapping it opens the plaza screen and closes this one. Back presses are ignored, so that control
 * is the only way out.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用进入引导界面
 */
public class Guide extends BaseActivity implements View.OnClickListener {

	private ViewPager viewPager;
	/**
	 * Page views built once in onCreate; the adapter adds and removes these same objects by
	 * position.
	 */
	private List pageViews;
	private LayoutInflater inflater;
	private GuideAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		inflater = getLayoutInflater();
		pageViews = new ArrayList();
		adapter = new GuideAdapter();
		// The pages are built before the adapter is attached, so the pager sees all three when it
		// first lays out.
		initGuidePage(); // 初始化引导页面
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.guide, menu);
		return true;
	}
	
	@Override
	public void onClick(View v) {
		Intent in = new Intent();
		in.setClass(getApplicationContext(), Plaza.class);
		startActivity(in);
		finish();
	}
	
	private class GuideAdapter extends PagerAdapter {
		/**
		 * Removes the view from the pager but keeps it in pageViews, so instantiateItem can add
		 * the same view again when the user pages back.
		 */
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) pageViews.get(position));
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).addView((View) pageViews.get(position), 0);
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns each page view as its own key, so comparing identity is
			// enough.
			return arg0 == arg1;
		}
	}
	
	/**
	 * Empty override: the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
	}
	
	// 加载引导页
	private void initGuidePage() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		Logger.log("BaseActivity", "" + metrics.widthPixels + " " + metrics.heightPixels);
		
		// 加载辅助ImageView
		for (int i = 0; i < 3; i++) {
			// The last page (index 2) uses the layout with the open control and registers this
			// activity as its click listener. The first two pages are plain images that fill the
			// parent.
			if (i == 2) {
				View view = inflater.inflate(R.layout.guide_layout, null);
				ImageView iv = (ImageView) view.findViewById(R.id.iv_guide);
				iv.setBackgroundResource(getGuidePicture(i));
				view.findViewById(R.id.rl_open).setOnClickListener(this);
				pageViews.add(view);
			} else {
				ImageView imageView = new ImageView(this);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				imageView.setBackgroundResource(getGuidePicture(i));
				pageViews.add(imageView);
			}
		}
	}
	
	// 获得引导页图片的识别码
	@SuppressWarnings("deprecation")
	private int getGuidePicture(int index) {
		// Indexes outside 0 to 2 leave the result at 0.
		int identity = 0;
		switch (index) {
		case 0:
			identity = R.drawable.bg_guide_1;
			break;
		case 1:
			identity = R.drawable.bg_guide_2;
			break;
		case 2:
			identity = R.drawable.bg_guide_3;
			break;
		}
		return identity;
	}
}
