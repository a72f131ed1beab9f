/*
 * Draws one dot per ViewPager page and highlights the dot of the current page. setViewPage puts an
 * inner listener on the pager, which moves the highlight when a page is selected and forwards
 * every event to the listener given to setOnPageChangeListener. notifyDataSetChanged rebuilds the
 * dots from the adapter's count and must run after setViewPage. onPageSelected relies on a dot
 * that notifyDataSetChanged has already highlighted.
 */
package com.zl.bulogame.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.util.Logger;

public class PageIndicator extends LinearLayout {
    private static final String TAG = PageIndicator.class.getSimpleName();
    /**
     * Sizes in pixels. They default to 9dp and 5dp, and layout attributes can override them.
     */
    private int mIndicatorHeight;
    private int mIndicatorWidth;
    private int mIndicatorMargin;
    private int mIndicatorSelected;
    private int mIndicatorUnselected;
    /**
     * A single LayoutParams object shared by every dot, so the margins written in the loop apply
     * to all dots alike.
     */
    private LayoutParams mIndicatorParams;
    private ViewPager mViewPager;
    /**
     * The dot that currently shows the selected drawable. It stays null until notifyDataSetChanged
     * finds at least one page.
     */
    private ImageView mCurrentSelected;
    private ViewPager.OnPageChangeListener mDelegatePageListener;
    private PageListener mPageListener;

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        mIndicatorSelected = R.drawable.advert_indicator_selected;
        mIndicatorUnselected = R.drawable.advert_indicator_unselected;
        // Converts dp to pixels using display density; for example, 9dp at density 2.0 gives 18px.
        mIndicatorWidth = mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, dm);
        mIndicatorMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);

        // Attributes are read by index: 0 width, 1 height, 2 margin, 3 unselected drawable, 4
        // selected drawable. Any attribute that is absent keeps its default, and the finally block
        // recycles the TypedArray even if a read throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator);
        try {
            mIndicatorWidth = (int) a.getDimension(0, mIndicatorWidth);
            mIndicatorHeight = (int) a.getDimension(1, mIndicatorHeight);
            mIndicatorMargin = (int) a.getDimension(2, mIndicatorMargin);
            mIndicatorSelected = a.getResourceId(4, mIndicatorSelected);
            mIndicatorUnselected = a.getResourceId(3, mIndicatorUnselected);
        } finally {
            a.recycle();
        }
        mIndicatorParams = new LayoutParams(mIndicatorWidth, mIndicatorHeight);

        mPageListener = new PageListener();

        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void notifyDataSetChanged() {
        // Without an adapter the existing dots are left as they are. mViewPager must already be
        // set by setViewPage.
        if (mViewPager.getAdapter() == null) {
            return;
        }
        // Old dots are cleared first, so repeated calls leave exactly count dots rather than
        // adding to them.
        removeAllViews();
        int count = mViewPager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            ImageView img = new ImageView(getContext());
            img.setLayoutParams(mIndicatorParams);
            img.setImageResource(mIndicatorUnselected);
            LayoutParams lp = (LayoutParams) img.getLayoutParams();
            lp.leftMargin = lp.rightMargin = mIndicatorMargin;
            addView(img);
        }

        if (count > 0) {
            // The child index equals the pager's current item; for example, item 2 of 5 highlights
            // the third dot.
            mCurrentSelected = (ImageView) getChildAt(mViewPager.getCurrentItem());
            mCurrentSelected.setImageResource(mIndicatorSelected);
            Logger.log(TAG, "current item " + mViewPager.getCurrentItem());
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegatePageListener = listener;
    }

    public void setViewPage(ViewPager vp) {
        mViewPager = vp;
        // Takes the pager's page-change listener slot, so other code should register through
        // setOnPageChangeListener, which this class forwards to.
        mViewPager.setOnPageChangeListener(mPageListener);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            if (null != mDelegatePageListener) {
                mDelegatePageListener.onPageScrolled(arg0, arg1, arg2);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (null != mDelegatePageListener) {
                mDelegatePageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Dims the previous dot and lights the dot at position. A dot must exist for that
            // position, which holds once notifyDataSetChanged has run after the adapter's count
            // last changed.
            mCurrentSelected.setImageResource(mIndicatorUnselected);
            ImageView img = (ImageView) getChildAt(position);
            img.setImageResource(mIndicatorSelected);
            mCurrentSelected = img;

            // The delegate is called only after the dots are updated, so it sees the new highlight
            // in place.
            if (null != mDelegatePageListener) {
                mDelegatePageListener.onPageSelected(position);
            }
        }
    }
}
