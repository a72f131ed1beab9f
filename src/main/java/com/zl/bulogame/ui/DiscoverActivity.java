/*
 * A hub screen whose tiles open other screens, two of them only after a login check, and which
 * shows two badges, a gifts icon and a new-message icon. Each badge is set from an integer counter
 * in Prefs and is also switched on by EventCenter events. onCreate registers this activity for
 * event types 103 and 102, and onDestroy unregisters the same two types, so the two calls must
 * stay paired. Both login-gated tiles pass the one shared loadingDialog to UserManager.checkLogin,
 * and the callback it receives decides which screen opens next.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zl.bulogame.Prefs;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.event.EventCenter.EventMessage;
import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.event.UserManager.LoginVerifyListener;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.widget.CustomActionbar;
import com.zl.bulogame.widget.CustomActionbar.Item;
import com.zl.bulogame.widget.CustomActionbar.OnItemClickListener;

import java.util.Observable;
import java.util.Observer;

public class DiscoverActivity extends Activity implements OnClickListener,
		OnItemClickListener, Observer {

	private CustomActionbar actionbar;
	private RelativeLayout nutritionLayout;
	private RelativeLayout recommendLayout;
	private RelativeLayout healthToolLayout;
	private RelativeLayout dynamicLayout;
	private RelativeLayout messageLayout;
	private RelativeLayout shoppingLayout;
	private Dialog loadingDialog;
	private TextView showTextView;
	 View giftsIcon;
	private View newMessageIcon;

	private UserManager loginVerifier;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title window feature has to be requested before setContentView adds any content.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discovery);
		EventCenter.getInstance().register(103, this);
		EventCenter.getInstance().register(102, this);
		
		actionbar = (CustomActionbar) findViewById(R.id.titlebar);
		actionbar.setTitle("发现");
		actionbar.setDisplayHomeAsUpEnabled(false);
		actionbar.setOnItemClickListener(this);
		
		Item more = CustomActionbar.newItem().setIcon(R.drawable.ic_actionbar_more)
				.setFlag("more");
		actionbar.add(more, CustomActionbar.TYPE_DEFAULT);

		// This must run before the badge check below, because giftsIcon is only assigned inside
		// initView.
		initView();
		
		// A missing key reads as 0, which hides the icon. Any positive count, for example 3, shows
		// it.
		int unreadCount = Prefs.getInt("unread_count_notify", 0);
		Logger.info("DiscoverActivity", "unreadCount:"+unreadCount);
		if(unreadCount > 0) {
			giftsIcon.setVisibility(View.VISIBLE);
		} else {
			giftsIcon.setVisibility(View.GONE);

		}
		
		// Built here rather than in a field initializer because it needs the application context.
		// onClick relies on it being set.
		loginVerifier = new UserManager(getApplicationContext());
	}

	/**
	 * Finds the tiles and makes this activity their click listener. It also builds the loading
	 * dialog once, so every checkLogin call reuses it.
	 */
	private void initView() {
		nutritionLayout = (RelativeLayout) findViewById(R.id.layout_nutrition);
		recommendLayout = (RelativeLayout) findViewById(R.id.layout_recommond);
		healthToolLayout = (RelativeLayout) findViewById(R.id.layout_health_tool);
		dynamicLayout = (RelativeLayout) findViewById(R.id.layout_dynamic);
		messageLayout = (RelativeLayout) findViewById(R.id.layout_message);
		shoppingLayout = (RelativeLayout) findViewById(R.id.layout_shopping);
		
		nutritionLayout.setOnClickListener(this);
		recommendLayout.setOnClickListener(this);
		healthToolLayout.setOnClickListener(this);
		dynamicLayout.setOnClickListener(this);
		messageLayout.setOnClickListener(this);
		shoppingLayout.setOnClickListener(this);
		loadingDialog = new Dialog(this, R.style.theme_dialog);
		View view = View.inflate(this, R.layout.loading_data_dialog, null);
		loadingDialog.setContentView(view);
		showTextView = (TextView) view.findViewById(R.id.show_tv);
		// A touch outside the dialog does not dismiss it, so it stays up for the whole login
		// check.
		loadingDialog.setCanceledOnTouchOutside(false);
		
		giftsIcon = findViewById(R.id.ic_gifts);
		newMessageIcon = findViewById(R.id.iv_message_new);
	}

	/**
	 * Activity.onTouchEvent only receives touches that no view handled, and returning true marks
	 * all of them consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The message badge is re-read on every resume, so a counter changed on another screen
		// shows up when the user returns here.
		if (Prefs.getInt("unread_count_sms", 0) > 0) {
			newMessageIcon.setVisibility(View.VISIBLE);
		} else {
			newMessageIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id. Any id without a case falls to default and does nothing.
		switch (v.getId()) {
		case R.id.layout_nutrition:
			startActivity(new Intent(getApplicationContext(),Dietitian.class));
			break;
		case R.id.layout_recommond:
			// The decision is deferred to the verify callback. A valid status clears the gifts
			// badge and resets its counter to 0, so the next onCreate keeps it hidden. Any other
			// status opens the login screen instead.
			loginVerifier.checkLogin(loadingDialog, new LoginVerifyListener() {
				
				@Override
				public void verify(int validStatus) {
					if(AppUtil.isValidStatus(validStatus)) {
						giftsIcon.setVisibility(View.GONE);
						Prefs.putInt("unread_count_notify", 0);
			            Intent it = new Intent(DiscoverActivity.this, Notification.class);
			            startActivity(it);
					} else {
			               Intent intent = AppUtil.createLoginIntent(getApplicationContext());
			               startActivity(intent);
					}
				}
			});
			break;
		case R.id.layout_health_tool:
			// This follows the same login gate as the recommend tile, but leaves the badges
			// untouched.
			loginVerifier.checkLogin(loadingDialog, new LoginVerifyListener() {
				
				@Override
				public void verify(int validStatus) {
					if(AppUtil.isValidStatus(validStatus)) {
						 Intent intent = new Intent();
						 intent.setClass(DiscoverActivity.this, Health.class);	
						 startActivity(intent);
					} else {
               Intent intent = AppUtil.createLoginIntent(getApplicationContext());
               startActivity(intent);
					}
				}
			});
			
			break;
		case R.id.layout_dynamic:
			startActivity(new Intent(getApplicationContext(),FriendZone.class));
			break;
		case R.id.layout_message:
			 startActivity(new Intent(getApplicationContext(),Dynamic.class));
			break;

		default:
			break;
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// These are the same two types that onCreate registered.
		EventCenter.getInstance().unregister(103, this);
		EventCenter.getInstance().unregister(102, this);
	}

	@Override
	public void update(Observable observable, Object data) {
		// The cast assumes every notification from EventCenter carries an EventMessage. This
		// method only turns badges on. Hiding them is left to onCreate, onResume and the recommend
		// tile.
		EventMessage msg = (EventMessage) data;
		if (msg.type == 103) {
			giftsIcon.setVisibility(View.VISIBLE);
		} else if(msg.type == 102) {
			newMessageIcon.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(Item item) {
		// The "more" flag matches the item that onCreate added to the action bar.
		if (item.getFlag().equals("more")) {
			startActivity(new Intent(this, More.class));
		}
	}

}
