/*
 * setViewPager wires the strip to a pager: it watches the adapter, which rebuilds one tab per
 * page, and installs PageListener on the pager. PageListener stores the page position and scroll
 * fraction, and onDraw uses them to slide the indicator between neighbouring tabs.
 * notifyDataSetChanged and getSelectTabView read the pager and adapter, so setViewPager must be
 * called before them.
 */
package com.zl.bulogame.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs for a ViewPager, one TextView per page title, with a line under the current one.
 * Tapping a tab shows its page. setViewPager makes the strip the pager's page change listener and
 * passes each event on to the listener given by setOnPageChangeListener, after the strip has
 * followed the page, so getSelectTabView() there already gives the new page's tab.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * Tab i in this container belongs to page i.
	 */
	private final LinearLayout tabsContainer;
	private final Paint indicatorPaint;
	private final int indicatorHeight;
	private final int tabPadding;

	private ViewPager pager;
	private PagerAdapter adapter;
	private ViewPager.OnPageChangeListener delegatePageListener;
	/**
	 * The page the indicator starts from; during a scroll it is the page on the left.
	 */
	private int currentPosition;
	/**
	 * Fraction from 0 to 1 of the way to the next tab.
	 */
	private float currentOffset;
	/**
	 * Stored in pixels; 14sp by default.
	 */
	private int textSize;
	private int textColor = Color.parseColor("#666666");

	/**
	 * Rebuilds the tabs whenever the adapter reports a change.
	 */
	private final DataSetObserver adapterObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
	};

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fills the viewport, so weighted tabs stretch across the strip when they are narrower
		// than it.
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		// Without this, the ViewGroup would skip onDraw and the indicator would never be drawn.
		setWillNotDraw(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		indicatorPaint.setColor(Color.parseColor("#74a83c"));
		indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
				getResources().getDisplayMetrics());
		tabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				getResources().getDisplayMetrics());
		textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				getResources().getDisplayMetrics());
	}

	@SuppressWarnings("deprecation")
	public void setViewPager(ViewPager pager) {
		if (adapter != null) {
			// Stops watching the old adapter before switching pagers.
			adapter.unregisterDataSetObserver(adapterObserver);
		}
		this.pager = pager;
		this.adapter = pager.getAdapter();
		if (adapter == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		adapter.registerDataSetObserver(adapterObserver);
		// Replaces any listener already set on the pager; outside listeners are reached through
		// setOnPageChangeListener.
		pager.setOnPageChangeListener(new PageListener());
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.delegatePageListener = listener;
	}

	/** Text size in pixels. */
	public void setTextSize(int textSizePx) {
		this.textSize = textSizePx;
		// Existing tabs are restyled at once, and later tabs get the style when they are built.
		updateTabStyles();
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		updateTabStyles();
	}

	/** The tab of the pager's current page, or null without tabs. */
	public View getSelectTabView() {
		if (pager == null) {
			return null;
		}
		// getChildAt gives null when the index has no tab, for example with an empty adapter.
		return tabsContainer.getChildAt(pager.getCurrentItem());
	}

	/** Rebuilds the tabs from the adapter's page titles. */
	public void notifyDataSetChanged() {
		// Uses adapter and pager, so it depends on setViewPager having been called.
		tabsContainer.removeAllViews();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);
			// A null title gives an empty tab rather than failing.
			addTab(i, title == null ? "" : title);
		}
		updateTabStyles();
		// Resyncs the indicator with the pager and drops any partial scroll.
		currentPosition = pager.getCurrentItem();
		currentOffset = 0;
		invalidate();
	}

	private void addTab(final int position, CharSequence title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setPadding(tabPadding, 0, tabPadding, 0);
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is captured for each tab, so a tap always selects its own page.
				pager.setCurrentItem(position);
			}
		});
		// Weight 1 shares any spare width equally among the tabs.
		tabsContainer.addView(tab, position, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			// COMPLEX_UNIT_PX because textSize is already in pixels.
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tab.setTextColor(textColor);
		}
	}

	private void scrollToChild(int position) {
		View tab = tabsContainer.getChildAt(position);
		if (tab != null) {
			// Centres the tab in the strip, never scrolling below 0. For example, left 500, width
			// 100 and strip 400 give 500-150=350.
			smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View current = tabsContainer.getChildAt(currentPosition);
		if (current == null) {
			return;
		}
		float left = current.getLeft();
		float right = current.getRight();
		View next = tabsContainer.getChildAt(currentPosition + 1);
		if (currentOffset > 0f && next != null) {
			// Blends linearly towards the next tab. For example, offset 0.25 from left 0 to left
			// 200 gives 50.
			left = currentOffset * next.getLeft() + (1f - currentOffset) * left;
			right = currentOffset * next.getRight() + (1f - currentOffset) * right;
		}
		int height = getHeight();
		// The indicator is indicatorHeight tall along the bottom edge of the strip.
		canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// The strip's state is updated before the delegate runs, so the delegate sees the
			// strip already moved.
			currentPosition = position;
			currentOffset = positionOffset;
			invalidate();
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			currentPosition = position;
			currentOffset = 0;
			// Scrolls the strip so that the newly selected tab comes into the middle.
			scrollToChild(position);
			invalidate();
			if (delegatePageListener != null) {
				delegatePageListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// The strip itself has no use for scroll state changes and only passes them on.
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrollStateChanged(state);
			}
		}
	}
}
