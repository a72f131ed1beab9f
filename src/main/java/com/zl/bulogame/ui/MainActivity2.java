/*
 * Main screen activity whose working part is a red-dot badge on the "more" action-bar item, which
 * opens FragmentDiscoveryActivity. The badge state lives in three preferences: an
 * unread-notification count, an unread-message count and a new-version flag. initRedPoint shows
 * the dot when any of them is set, and tapping the item clears all three before opening discovery.
 * As an Observer, update turns the dot on for event types 103 and 102, depending on which activity
 * is currently on top.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.util.AppUtil;

import java.util.Observable;
import java.util.Observer;

public class MainActivity2 extends BaseActionBarActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, PullToRefreshBase.OnRefreshListener, Observer {

    View redPointView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_main);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        MenuItem more = menu.findItem(R.id.action_more);
        View actionView = MenuItemCompat.getActionView(more);

        // redPointView exists only after the options menu is created, so update can run while it
        // is still null, which is why update checks it before each use.
        redPointView = actionView.findViewById(R.id.ic_discovery);

        // Must follow the assignment above, because initRedPoint dereferences redPointView without
        // a null check.
        initRedPoint();

        actionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resetting all three preferences keeps initRedPoint from showing the dot again
                // the next time the menu is created.
                redPointView.setVisibility(View.GONE);
                Prefs.putBoolean("app.new.version.main", false);
                Prefs.putInt("unread_count_notify_main", 0);
                Prefs.putInt("unread_count_sms_main", 0);

                Intent intent = new Intent(getApplicationContext(), FragmentDiscoveryActivity.class);
                startActivity(intent);
            }
        });
        return true;
    }


    private void initRedPoint() {
        int notify_count = Prefs.getInt("unread_count_notify_main", 0);
        boolean newVersion = Prefs.getBoolean("app.new.version.main", false);
        int sms_count = Prefs.getInt("unread_count_sms_main", 0);
        // For example, a notify count of 0, an sms count of 2 and no new version gives a visible
        // dot, while both counts at 0 and the flag false hide it.
        if (notify_count > 0 || newVersion || sms_count > 0) {
            redPointView.setVisibility(View.VISIBLE);
        } else {
            redPointView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    public void update(Observable observable, Object data) {
        // Callers must pass an EventCenter.EventMessage as data, since the unchecked cast throws
        // otherwise.
        EventCenter.EventMessage msg = (EventCenter.EventMessage) data;
        // For type 103 the dot is shown if this activity is on top. When FragmentDiscoveryActivity
        // or Notification is on top, the empty branch leaves the dot as it is. Otherwise it is
        // shown.
        if (msg.type == 103) {
            if (AppUtil.isTopActivity(MainActivity2.class, getApplicationContext())) {
                if (redPointView != null) {
                    redPointView.setVisibility(View.VISIBLE);
                }
            } else {
                if (AppUtil.isTopActivity(FragmentDiscoveryActivity.class, getApplicationContext()) ||
                        AppUtil.isTopActivity(Notification.class, getApplicationContext())) {
                } else {
                    if (redPointView != null) {
                        redPointView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (msg.type == 102) {
            if (isAppOnForeground()) {
                if (AppUtil.isTopActivity(MainActivity2.class, getApplicationContext())) {
                    if (((SessionBean) msg.data).getPmid() != SessionBean.PMID_COMMENT) {
                        if (redPointView != null) {
                            redPointView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (AppUtil.isTopActivity(FragmentDiscoveryActivity.class, getApplicationContext()) ||
                            AppUtil.isTopActivity(Dynamic.class, getApplicationContext()) ||
                            AppUtil.isTopActivity(ChatSession.class, getApplicationContext()) ||
                            AppUtil.isTopActivity(ChatSessionExp.class, getApplicationContext())) {
                    } else {
                        if (((SessionBean) msg.data).getPmid() != SessionBean.PMID_COMMENT) {
                            if (redPointView != null) {
                                redPointView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }
    }
}
