/*
 * Shows BMI records as ViewPager pages using BMIFragment2: one page per stored record, one more
 * when the latest record is not from today, or a single page when none exist. Fragments are built
 * lazily and cached by position. Changing page rebuilds the options menu so the new page's
 * fragment can supply its items. Resume and pause are each reported to AppUtil.executeAsync with
 * this class's tag.
 */
package com.zl.bulogame.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.BMIRecord;
import com.zl.bulogame.po.BMIRecordDao;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 我的BMI
 */
public class BMIActivity2 extends BaseActionBarActivity implements BMIFragment.DMIChangeListener {

	private String TAG = BMIActivity2.class.getSimpleName();
	private ViewPager viewPager;
	/** 数据库 */
	BMIRecordDao recordDao;
	/** ViewPager的页数 */
	int pageCount;
	/** Activity中的Fragment */
	SparseArray fragments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bmi);
		actionBar.setTitle("我的 BMI");
		recordDao = new BMIRecordDao(this);
		viewPager = (ViewPager) findViewById(R.id.viewpager);

		initData();

	}

	private void initData() {
		// The count doubles as the id of the latest record.
		pageCount = recordDao.getCount();
		if (pageCount > 0) {
			isToday(recordDao.findById(pageCount));
		} else {
			// With no records, one page is still shown.
			pageCount = 1;
		}
		initDataFinish();
	}

	/**
	 * 判断记录是否是今天的, 不是则多加一页
	 */
	private void isToday(BMIRecord bmiRecord) {
		// Dates are compared as yyyy-MM-dd strings in the default time zone, so a record from any
		// earlier day adds a page for today.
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
				return BMIActivity2.this.pageCount;
			}

			@Override
			public Fragment getItem(int position) {
				if (fragments.get(position, null) == null) {
					// Position p shows record id p+1, and only the last position is flagged as
					// newest. Without an instantiateItem override, the cache holds only fragments
					// built here.
					BMIFragment2 ebf = BMIFragment2.getInstance(position + 1, BMIActivity2.this, recordDao.findById(position + 1), position == pageCount - 1);
					fragments.put(position, ebf);
				}
				return (Fragment) fragments.get(position);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Rebuilds the action bar for the page just selected.
				supportInvalidateOptionsMenu();
			}

		});
		// Opens on the last page.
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
		if (i < (viewPager.getAdapter().getCount() - 1)) {
			viewPager.setCurrentItem(i + 1);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports this screen's resume, paired with the pause call below.
		AppUtil.executeAsync(getApplicationContext(), TAG, "resume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppUtil.executeAsync(getApplicationContext(), TAG, "pause");
	}

}
