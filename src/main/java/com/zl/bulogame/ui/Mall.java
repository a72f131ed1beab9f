/*
 * Shopping screen with a tabbed ViewPager and an action bar holding a cart item and an overflow
 * item that opens a popup menu. The pager adapter reads pages from the fragments list and tab
 * labels from titles by the same index. Three titles are added, but fragments starts empty, so
 * getCount is 0 until fragments are added. onCreateOptionsMenu builds the popup and forces its
 * icons on through reflection. The popup opens from the overflow view's click or from the
 * action_my_manifest options item.
 */
package com.zl.bulogame.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.widget.PagerSlidingTabStrip;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class Mall extends BaseActionBarActivity implements ViewPager.OnPageChangeListener,
        PopupMenu.OnMenuItemClickListener, View.OnClickListener {

    private final static String logTag = Mall.class.getSimpleName();

    private ViewPager viewPager;
    private ArrayList fragments;
    private FragmentAdapter pagerAdapter;
    private	ArrayList titles;
    private PagerSlidingTabStrip tabStrip;
    private PopupMenu overflowMenu;
    private MyHandler handler;

    /**
     * Static nested class, so it holds no implicit outer reference; the activity is passed in and
     * kept in mActivity.
     */
    private static class MyHandler extends Handler {
        private Mall mActivity;

        public MyHandler(Mall activity) {
            mActivity = activity;
        }

        public void release() {
            new WeakReference<Mall>(mActivity);
        }

        @Override
        public void handleMessage(Message msg) {

            // Returns early when no activity is held.
            if (mActivity == null) {
                return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall);

        actionBar.setTitle("购健康");

        pagerAdapter = new FragmentAdapter(getSupportFragmentManager());
        handler = new MyHandler(this);

        // fragments and titles are filled before setAdapter below, because the adapter reads these
        // outer fields as soon as the pager queries it.
        fragments = new ArrayList();
        titles = new ArrayList();
        titles.add("热销");
        titles.add("品牌");
        titles.add("类别");

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab_indicator);
        tabStrip.setOnPageChangeListener(this);
        tabStrip.setViewPager(viewPager);
        tabStrip.setTextSize(this.getResources().getDimensionPixelSize(R.dimen.text_size_34_px));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.release();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mall, menu);

        MenuItem cart = menu.findItem(R.id.action_shopping_cart);
        MenuItemCompat.setShowAsAction(cart, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItem overflow = menu.findItem(R.id.action_overflow);
        MenuItemCompat.setShowAsAction(overflow, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        // The popup is anchored to the overflow item's action view. Its clicks go to onClick,
        // which opens the popup only when the view's id is action_view_overflow.
        View overflowView = MenuItemCompat.getActionView(overflow);
        overflowView.setOnClickListener(this);

        // The popup must exist before popupMenuWithIcon reads its field, and onClick and
        // onOptionsItemSelected also call show on it, so both rely on the menu having been created
        // first.
        overflowMenu = new PopupMenu(this, overflowView);
        overflowMenu.getMenuInflater().inflate(R.menu.mall_overflow, overflowMenu.getMenu());
        overflowMenu.setOnMenuItemClickListener(this);

        popupMenuWithIcon();
        return true;
    }

    /**
     * 利用反射机制设置menu的图标显示在UI上
     */
    private void popupMenuWithIcon() {
        try {
            // Reflection uses the private field named "mPopup". If that field is absent or of another
            // type, the exception is only logged and the popup still opens without this setting.
            Field mPopup = PopupMenu.class.getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            MenuPopupHelper mMenuHelper = (MenuPopupHelper) mPopup.get(overflowMenu);
            mMenuHelper.setForceShowIcon(true);
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Selecting the cart is consumed without further action, action_my_manifest opens the
        // popup, and any other item goes to the superclass, whose return value is passed through.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_shopping_cart:
                break;
            case R.id.action_my_manifest:
                Logger.log(logTag, "popup show");
                overflowMenu.show();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only action_my_manifest is logged and reported handled; every other popup item returns
        // false.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_my_manifest:
                Logger.log(logTag, "我的清单");
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
            Logger.log(logTag, "position = " + position);

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_view_overflow:
                overflowMenu.show();
                break;
        }
    }

    /**
     * Non-static inner class because it reads the activity's fragments and titles lists.
     * FragmentStatePagerAdapter saves and destroys fragments that leave the pager's range, so
     * getItem must be able to return a fragment again for any position below getCount. The
     * destroyItem and instantiateItem overrides only delegate, the latter adding a log line.
     */
    private class FragmentAdapter extends FragmentStatePagerAdapter {

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            Logger.log(logTag, "FragmentAdapter's instantiateItem");
            return object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // titles is a raw list, hence the cast, and it needs an entry for every fragment index
            // or this call throws IndexOutOfBoundsException.
            return (CharSequence) titles.get(position);
        }
    }
}
