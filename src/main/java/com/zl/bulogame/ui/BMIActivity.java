/*
 * Shows the user's BMI records as pages in a ViewPager, page p showing the record with id p+1.
 * There is one page per stored record, plus one more when the latest record is not from today, or
 * a single page when none exist. Fragments are cached by position in a SparseArray and call
 * previous/next to move between pages. The action bar's recalculate button forwards to the current
 * fragment's onOptionsItemSelected, and fragments show or hide it through setMenuItemState.
 */
package com.zl.bulogame.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.BMIRecord;
import com.zl.bulogame.po.BMIRecordDao;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 我的BMI
 */
public class BMIActivity extends BaseActionBarActivity implements View.OnClickListener, BMIFragment.DMIChangeListener {

	private ViewPager viewPager;
	/** 数据库 */
	BMIRecordDao recordDao;
	/** ViewPager的页数 */
	int pageCount;
	/** ActionBar中 重新计算 菜单项 */
	private MenuItem recalcMenuItem;
	/** Activity中的Fragment */
	SparseArray fragments;
	/** ActionBar中 重新计算 按钮 */
	public TextView recalcButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bmi);

		actionBar.setTitle("我的 BMI");

		recordDao = new BMIRecordDao(this);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		recalcButton = new TextView(this);
		recalcButton.setText("重新计算  ");
		recalcButton.setTextColor(Color.WHITE);
		recalcButton.setOnClickListener(this);
		recalcButton.setVisibility(View.GONE);
		initData();

	}

	private void initData() {
		// Uses the count as the id of the latest record, which assumes ids run from 1 to the
		// count.
		pageCount = recordDao.getCount();
		if (pageCount > 0) {
			isToday(recordDao.findById(pageCount));
			initDataFinish();
		} else {
			// With no records, one page is still shown.
			pageCount = 1;
			initDataFinish();
		}
	}

	/**
	 * 判断记录是否是今天的, 不是则多加一页
	 */
	private void isToday(BMIRecord bmiRecord) {
		// Compares calendar dates in the default time zone: a record saved yesterday at 23:59
		// gives a different date string from today, so an extra page is added.
		long time = bmiRecord.getUtime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date d1 = new Date(time);
		Date d2 = new Date(System.currentTimeMillis());
		String today = sdf.format(d2);
		String tittle = sdf.format(d1);
		if (!tittle.equals(today)) {
			this.pageCount++;
		}
	}

	private void initDataFinish() {
		fragments = new SparseArray();

		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return BMIActivity.this.pageCount;
			}

			@Override
			public Fragment getItem(int position) {
				if (fragments.get(position, null) == null) {
					// Fragments are built lazily, and only the last position is flagged as the
					// newest page.
					BMIFragment ebf = BMIFragment.getInstance(position + 1, BMIActivity.this, recordDao.findById(position + 1), position == pageCount - 1);
					fragments.put(position, ebf);
				}
				return (Fragment) fragments.get(position);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Caches whichever fragment the FragmentManager actually returns; after recreation
				// this can be a restored instance that getItem never built, so fragments.get
				// always finds the visible page.
				Fragment f = (Fragment) super.instantiateItem(container, position);
				fragments.put(position, f);
				return f;
			}
		});
		// Opens on the last page, the newest or today's.
		this.viewPager.setCurrentItem(pageCount - 1);
	}

	@Override
	public void previous() {
		int i = this.viewPager.getCurrentItem();
		if (i > 0) {
			viewPager.setCurrentItem(i - 1);
		}
	}

	@Override
	public void next() {
		int i = this.viewPager.getCurrentItem();
		// Moves forward only up to the adapter's last page.
		if (i < (viewPager.getAdapter().getCount() - 1)) {
			viewPager.setCurrentItem(i + 1);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		recalcMenuItem = menu.add("重新计算");
		MenuItemCompat.setActionView(recalcMenuItem, recalcButton);
		MenuItemCompat.setShowAsAction(recalcMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		// The menu can be created after a fragment has already hidden the button, so the item
		// copies the button's current visibility.
		if (recalcButton.getVisibility() == View.GONE) {
			recalcMenuItem.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 设置menuItem和actionView是否可以显示
	 * */
	public void setMenuItemState(boolean visible) {
		// If the menu doesn't exist yet, hiding can stop here, since onCreateOptionsMenu hides the
		// item while the button is gone. Showing still sets the button visible so the menu shows
		// it once created.
		if (recalcMenuItem != null)
			recalcMenuItem.setVisible(visible);
		else if (!visible)
			return;
		recalcButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else { // 处理fragment里面的事件
			((Fragment) fragments.get(viewPager.getCurrentItem())).onOptionsItemSelected(item);
			// Other items go to the current page's fragment first, then to the base class.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * The action-view button does not fire onOptionsItemSelected, so its click is passed to the
	 * current page's fragment as the recalculate item.
	 */
	@Override
	public void onClick(View v) {
		((Fragment) fragments.get(viewPager.getCurrentItem())).onOptionsItemSelected(recalcMenuItem);
	}

}
