/*
 * Hosts a three-page community screen: a ViewPager with FragmentSecret pages at positions 0 and 1
 * and a DT_Haha page at position 2. A sliding tab strip and three separate tab labels are kept in
 * step with the pager. Label taps and page changes both end in the same select methods, which
 * recolor the labels and set currentTab. Posting, from the menu or the custom action bar, first
 * passes a login check and then goes to a FragmentSecret. refreshAdvert shows or hides a banner,
 * and tapping the banner opens the linked post or news page.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.stat.j;
import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.AdvertModel;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.widget.CustomActionbar;
import com.zl.bulogame.widget.PagerSlidingTabStrip;

import java.util.ArrayList;

public class SecretCommunity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, CustomActionbar.OnItemClickListener{

    private TextView tabHottest, tabLatest, tabMine;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private FragmentAdapter pagerAdapter;
    /**
     * Pages in pager order; positions 0 and 1 must stay FragmentSecret, because several methods
     * cast them.
     */
    ArrayList fragments;
    /**
     * Page titles, indexed the same way as fragments.
     */
    private ArrayList titles;
    int currentTab = 0; //保存当前是哪个tab被选中（0 最热，1 最新 ，2 我的）
    private LayoutInflater inflater;
    private UserManager loginVerifier;
    private View netWarnView;
    private Advert advertView;private AdvertModel advert;
    /**
     * Strip tab view that is currently highlighted; it is set back to grey on the next page
     * change.
     */
    private TextView selectedTab;
    private OfflineView offlineView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret_community);
        pagerAdapter = new FragmentAdapter(getSupportFragmentManager());
        fragments = new ArrayList();
        // The instances are created once here and handed out by FragmentAdapter.getItem.
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                fragments.add(new DT_Haha());
            } else
                fragments.add(FragmentSecret.newInstance(i));
        }
        titles = new ArrayList();
        titles.add("最热");
        titles.add("最新");
        titles.add("我的");
        inflater = getLayoutInflater();
        loginVerifier = new UserManager(getApplicationContext());
        netWarnView = findViewById(R.id.layout_net_warn);
        netWarnView.setOnClickListener(this);

        actionBar.setTitle(getIntent().getStringExtra("name"));
        advertView = (Advert) findViewById(R.id.layout_advert_hint);
        advertView.setOnClickListener(this);


        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);


        tabHottest = (TextView) findViewById(R.id.tv_tab_hottest);
        tabHottest.setOnClickListener(this);

        tabLatest = (TextView) findViewById(R.id.tv_tab_latest);
        tabLatest.setOnClickListener(this);

        tabMine = (TextView) findViewById(R.id.tv_tab_mine);
        tabMine.setOnClickListener(this);

        tabStrip = (PagerSlidingTabStrip)findViewById(R.id.tab_indicator);
        // The strip takes this activity as its page-change listener, which is how onPageSelected
        // gets called.
        tabStrip.setOnPageChangeListener(this);
        tabStrip.setViewPager(viewPager);
        tabStrip.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_34_px));
        // The strip's initially selected tab starts out highlighted.
        selectedTab = (TextView) tabStrip.getSelectTabView();
        selectedTab.setTextColor(getResources().getColor(R.color.sliding_tab_select_color));
        offlineView = (OfflineView) inflater.inflate(R.layout.alert_offline_dialog, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.secret_community, menu);
        // Keeps the post button shown in the bar instead of the overflow menu.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_post), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_post:
                // Login check before posting: when AppUtil.shouldShowImproveProfile accepts the
                // status, the menu action posts through the page at position 1, whatever tab is
                // showing.
                loginVerifier.checkLogin(null, new UserManager.LoginVerifyListener() {

                    @Override
                    public void verify(int status) {
                        //是否需要提示用户完善个人资料
                        if (AppUtil.shouldShowImproveProfile(status)) {
                            ((FragmentSecret)fragments.get(1)).handlePost();
                        } else {
                            //否则跳转登陆页面
                            Intent intent = AppUtil.createLoginIntent(getApplicationContext());
                            // For any other status, the login screen intent built by AppUtil is
                            // opened.
                            startActivity(intent);
                        }
                    }
                });
                break;
            default:
                // Other items go to the base class, and its result is returned.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only positions 0 and 1 hold FragmentSecret pages to release; position 2 is a DT_Haha.
        for (int i = 0; i < 2; i++) {
            ((FragmentSecret) fragments.get(i)).release();
        }
        // Asks the VM for a garbage collection after the release; the VM is free to ignore the
        // request.
        System.gc();
    }
    @Override
    protected void onPause() {
        super.onPause();
        j.b(getApplicationContext(),"SecretCommunity");
    }
    @Override
    protected void onResume() {
        super.onResume();
        j.a(getApplicationContext(), "SecretCommunity");
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_tab_hottest:
                // A tap on the already selected tab is ignored; otherwise the labels are recolored
                // first and then the pager scrolls smoothly to that page.
                if (currentTab != 0) {
                    onHottestSelect();
                    viewPager.setCurrentItem(0, true);
                }
                break;
            case R.id.tv_tab_latest:
                if (currentTab != 1) {
                    onLatestSelect();
                    viewPager.setCurrentItem(1, true);
                }
                break;
            case R.id.tv_tab_mine:
                if (currentTab != 2) {
                    onMineSelect();
                    viewPager.setCurrentItem(2, true);
                }
                break;
            // Banner tap: type 1 opens a post by its forum and post ids, and type 0 opens the link
            // in the news page with a fixed title. With no advert, or any other type, nothing
            // happens.
            case R.id.layout_advert_hint:
                if (advert != null && advert.getType() == 1) {
                    Intent intent = new Intent(this, InvitationDetail.class);
                    intent.putExtra("discuz_id", advert.getDiscuzId());
                    intent.putExtra("tie_id", advert.getInvitationId());
                    startActivity(intent);
                } else if (advert != null && advert.getType() == 0) { //跳转到新闻
                    Intent intent = new Intent(this, NewsDetail.class);
                    intent.putExtra("url", advert.getLinkUrl());
                    intent.putExtra("title","新闻");
                    startActivity(intent);
                }
                break;
        }
    }
    @Override
    public void onItemClick(CustomActionbar.Item item) {
        // Same login check as the menu post, but the post goes to the page of the current tab; on
        // tab 2 a passed check does nothing.
        loginVerifier.checkLogin(null, new UserManager.LoginVerifyListener() {

            @Override
            public void verify(int status) {
                //是否需要提示用户完善个人资料
                if (AppUtil.shouldShowImproveProfile(status)) {
                    if (currentTab == 0) ((FragmentSecret)fragments.get(0)).handlePost();
                    else if (currentTab == 1)
                        ((FragmentSecret)fragments.get(1)).handlePost();
                } else {
                    //否则跳转登陆页面
                    Intent intent = AppUtil.createLoginIntent(getApplicationContext());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }
    @Override
    public void onPageSelected(int i) {
        Logger.log("SecretCommunity","position = " + i);
        // The previously highlighted strip tab goes back to grey before the newly selected one is
        // fetched and highlighted.
        if (null != selectedTab) selectedTab.setTextColor(getResources().getColor(R.color.RGB_666666));
        selectedTab = (TextView) tabStrip.getSelectTabView();
        selectedTab.setTextColor(getResources().getColor(R.color.sliding_tab_select_color));
        // Keeps the separate labels and currentTab in step with page changes from swipes.
        switch (i) {
            case 0:
                onHottestSelect();
                break;
            case 1:
                onLatestSelect();
                break;
            case 2:
                onMineSelect();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * Highlights the hottest label, greys the other two and records tab 0.
     */
    private void onHottestSelect() {
        tabHottest.setTextColor(getResources().getColor(R.color.secret_label_text_color));
        tabLatest.setTextColor(getResources().getColor(R.color.midLittleBlack));
        tabMine.setTextColor(getResources().getColor(R.color.midLittleBlack));
        currentTab = 0;
    }

    /**
     * Highlights the latest label, greys the other two and records tab 1.
     */
    private void onLatestSelect() {
        tabLatest.setTextColor(getResources().getColor(R.color.secret_label_text_color));
        tabHottest.setTextColor(getResources().getColor(R.color.midLittleBlack));
        tabMine.setTextColor(getResources().getColor(R.color.midLittleBlack));
        currentTab = 1;

    }

    /**
     * Highlights the mine label, greys the other two and records tab 2.
     */
    private void onMineSelect() {
        tabMine.setTextColor(getResources().getColor(R.color.secret_label_text_color));
        tabLatest.setTextColor(getResources().getColor(R.color.midLittleBlack));
        tabHottest.setTextColor(getResources().getColor(R.color.midLittleBlack));
        currentTab = 2;
    }
    /**
     * The advert is stored even when it has no picture, so banner clicks use the latest value.
     */
    public void refreshAdvert(AdvertModel advert) {
        Logger.log("SecretCommunity", "显示广告" + advert);
        this.advert = advert;
        // The banner is shown only for a non-null, non-empty picture URL; otherwise it is hidden.
        if (advert != null && advert.getPictureUrl() != null && !"".equals(advert.getPictureUrl())) {
            advertView.showAdvert(advert.getPictureUrl(), 1);
        } else {
            advertView.hide();
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger.log("SecretCommunity","secretCommunityv2 onTouchEvent");
        return super.onTouchEvent(event);
    }
    /**
     * Hands out the pre-built instances from fragments instead of creating new ones. As a
     * FragmentStatePagerAdapter, it saves and removes the state of pages that move out of the
     * pager's kept range.
     */
    private class FragmentAdapter extends FragmentStatePagerAdapter {
        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int i) {
            // Returns the same instance every time for a given position.
            return (Fragment) fragments.get(i);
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
            // Adds only a log line around the base behaviour.
            Object obj = super.instantiateItem(container, position);
            Logger.log("SecretCommunity","FragmentAdapter's instantiateItem");
            return obj;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Title for the page at this position, taken from titles.
            return (CharSequence) titles.get(position);
        }
    }
}
