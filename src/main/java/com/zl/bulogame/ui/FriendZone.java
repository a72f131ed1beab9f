/*
 * Hosts the friend-feed screen: on a fresh start it reads the "tab_index" extra and attaches a
 * FriendZoneFragment to the container only when that index is 0, leaving a recreated activity to
 * the fragment manager's own restore. It also builds an offline view for the fragment's handler to
 * show, a touch-swallowing progress layout and a quick-navigation widget that the action-bar item
 * toggles. Resume and pause are reported through AppUtil.executeAsync, and onDestroy unregisters
 * event 102 and recycles the frame layout.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zl.bulogame.Prefs;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.ViewUtil;

import java.util.Observable;
import java.util.Observer;

public class FriendZone extends BaseActionBarActivity implements Observer {
	public static final String tag = FriendZone.class.getSimpleName();

	/**
	 * Created along with the activity but added to the container only on a fresh start with tab
	 * index 0.
	 */
	private FriendZoneFragment fragment = new FriendZoneFragment();

	private QuickNavigateWidget quickNavigate;
	public OfflineView offlineView;

	private int tabIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_friend_zone);

		// On recreation the fragment manager re-attaches the fragment it saved, so adding it again
		// here would stack a second copy.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			this.tabIndex = intent.getIntExtra("tab_index", 0);
			Log.i(tag, "Dynamic --> savedInstanceState 不为空, mTabIndex:" + this.tabIndex);

			FragmentTransaction ft = getTransaction();
			if (this.tabIndex == 0) {
				ft.add(R.id.fragment_container, fragment);
			}
			// Committed even when nothing was added, which leaves the container empty for any
			// non-zero tab index.
			ft.commit();
		}

		// Inflated without a parent; the fragment's CallbackHandler calls show on it for message
		// 200.
		offlineView = (OfflineView) getLayoutInflater().inflate(R.layout.alert_offline_dialog, null);

		progressLayout = (LinearLayout) super.findViewById(R.id.progress_ll);
		// Returning true consumes every touch so the views beneath the progress layout get no
		// input.
		progressLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// consume all touches on the progress layout
				return true;
			}
		});

		Prefs.getInt("unread_count_notify", 0);

		actionBar.setTitle("朋友圈动态");
		// Inflated once and reused, so the menu item toggles the same widget instance.
		quickNavigate = (QuickNavigateWidget) getLayoutInflater().inflate(R.layout.quick_navigate, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Passes the screen tag plus "resume" (or "pause" in onPause) to AppUtil.executeAsync.
		AppUtil.executeAsync(getApplicationContext(), tag, "resume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppUtil.executeAsync(getApplicationContext(), tag, "pause");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.friend_zone, menu);

		MenuItem item = menu.findItem(R.id.action_quick_navigate);
		// Forces the quick-navigate item to stay in the action bar rather than the overflow menu.
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the quick-navigate item; every other item's result comes from the
		// superclass.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_quick_navigate:
			if (!quickNavigate.isShowing()) {
				quickNavigate.show(this);
			} else {
				quickNavigate.dismiss();
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Each call begins a new transaction, which the caller must commit.
	 */
	public FragmentTransaction getTransaction() {
		return getSupportFragmentManager().beginTransaction();
	}

	private LinearLayout progressLayout;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventCenter.getInstance().unregister(102, this);

		// Recycles the views under layout_frame after the superclass has torn the activity down.
		ViewUtil.recycleView(findViewById(R.id.layout_frame));
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	@Override
	public void update(Observable observable, Object data) {
		// The cast requires data to be an EventCenter.EventMessage; any other payload throws
		// ClassCastException.
		EventCenter.EventMessage event = (EventCenter.EventMessage) data;
		switch (event.type) {
		case 102:
			break;
		default:
			break;
		}

	}

}
