/*
 * Two-tab consultation screen: a ViewPager holds the expert directory (FragmentDietitian, tab 0)
 * and the user's own consultations (FragmentSeekRecord, tab 1). refreshView builds a row of two
 * indicators tagged with their index; tapping one moves the pager, and onPageSelected moves the
 * underline to match. The "index" extra selects the opening tab, defaulting to 0, and time on the
 * page is tracked with StatService.
 */
package com.zl.bulogame.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.stat.StatService;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.util.AppUtil;

/**
 * 我的咨询
 */
public class MySeekActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private String TAG = MySeekActivity.class.getSimpleName();
	private ViewPager viewPager;
	/**
	 * Opening tab read from the "index" extra.
	 */
	private int startIndex;
	private LinearLayout indicatorLayout;
	private FragmentAdapter adapter;
	/**
	 * Index of the selected page; starts at 0 and is updated only by onPageSelected.
	 */
	private int currentPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setTitle("专业咨询区");
		setContentView(R.layout.activity_myseek);

		indicatorLayout = (LinearLayout) findViewById(R.id.layout_indicator);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setOnPageChangeListener(this);
		adapter = new FragmentAdapter(getSupportFragmentManager());

		viewPager.setAdapter(adapter);
		refreshView();
		// Read after refreshView has underlined tab 0; setCurrentItem then fires onPageSelected
		// for a different tab, and that moves the underline.
		startIndex = getIntent().getIntExtra("index", 0);
		viewPager.setCurrentItem(startIndex);
	}

	/**
	 * Rebuilds both indicators with equal weight and underlines only the one matching currentPage.
	 */
	private void refreshView() {
		indicatorLayout.removeAllViews();
		for (int i = 0; i < 2; i++) {
			FrameLayout indicator = (FrameLayout) getLayoutInflater().inflate(R.layout.myseek_indicator, indicatorLayout, false);
			TextView indicatorView = (TextView) indicator.findViewById(R.id.tv_indicator);
			View line = indicator.findViewById(R.id.v_indicator);
			indicator.setTag(i);
			indicator.setOnClickListener(this);
			if (i == 1) {
				indicatorView.setText("我的咨询");
			} else {
				indicatorView.setText("专家通讯录");
			}

			// Both branches use the same text color, so the selected tab is marked only by its
			// underline.
			if (i == currentPage) {
				indicatorView.setTextColor(getResources().getColor(R.color.RGB_444444));
				line.setVisibility(View.VISIBLE);
			} else {

				indicatorView.setTextColor(getResources().getColor(R.color.RGB_444444));
				line.setVisibility(View.GONE);
			}
			((LinearLayout.LayoutParams) indicator.getLayoutParams()).weight = 1.0F;
			indicatorLayout.addView(indicator);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		this.currentPage = position;
		// Toggles the second child of each indicator frame, so exactly one of the two frames shows
		// it.
		if (currentPage == 0) {
			((FrameLayout) indicatorLayout.getChildAt(0)).getChildAt(1).setVisibility(View.VISIBLE);
			((FrameLayout) indicatorLayout.getChildAt(1)).getChildAt(1).setVisibility(View.GONE);
		} else {
			((FrameLayout) indicatorLayout.getChildAt(1)).getChildAt(1).setVisibility(View.VISIBLE);
			((FrameLayout) indicatorLayout.getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// The tag holds the tab index as an Integer; a tap on the tab already shown does nothing.
		if (currentPage != (Integer) v.getTag()) {
			viewPager.setCurrentItem((Integer) v.getTag());
		}
	}

	private class FragmentAdapter extends FragmentStatePagerAdapter {
		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Only positions 0 and 1 are requested because getCount returns 2; any other position
			// would return null.
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new FragmentDietitian();
				break;
			case 1:
				fragment = new FragmentSeekRecord();
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// trackBeginPage here pairs with trackEndPage in onPause under the same "SeekPage" name.
		StatService.trackBeginPage(getApplicationContext(), "SeekPage");
		AppUtil.executeAsync(getApplicationContext(), TAG, "resume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.trackEndPage(getApplicationContext(), "SeekPage");
		AppUtil.executeAsync(getApplicationContext(), TAG, "pause");
	}
}
