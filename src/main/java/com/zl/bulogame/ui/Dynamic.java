/*
 * A chat screen that places a DT_Session fragment in fragment_container and reports pause and
 * resume to AppUtil.executeAsync under the name "Dynamic". Its SMS button goes through
 * UserManager's login check before opening Notification, and a badge on that button follows the
 * Prefs counter "unread_count_notify". The extra "key.from.notificaiton" is stored in
 * fromNotification at creation and again in onNewIntent. When that value is nonzero, both the home
 * button and the back key open Plaza before this screen closes. onCreate registers for event type
 * 102, and onDestroy unregisters it.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zl.bulogame.Prefs;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.event.UserManager.LoginVerifyListener;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ViewUtil;

import java.util.Observable;
import java.util.Observer;

public class Dynamic extends BaseActionBarActivity implements Observer {

	private int tabIndex;
	Dialog loadingDialog;
	private TextView loadingText;
	public OfflineView offlineView;
	private DT_Haha haha = new DT_Haha();
	private DT_Session session = new DT_Session();
	private QuickNavigateWidget quickNavigate;
	UserManager loginVerifier;
	private int midLittleBlackColor, textLabelColor, textSpacing;
	View smsButton;
	View smsNotificationIcon;
	private int fromNotification;
	private int fromNotificationAtCreate;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.dynamic);
		// This registration is paired with the unregister call in onDestroy.
		EventCenter.getInstance().register(102, this);
		loginVerifier = new UserManager(getApplicationContext());
		midLittleBlackColor = getResources().getColor(R.color.midLittleBlack);
		textLabelColor = getResources().getColor(R.color.text_label_color);
		textSpacing = getResources().getDimensionPixelSize(R.dimen.text_spacing);
		smsButton = findViewById(R.id.btn_sms);
		smsNotificationIcon = findViewById(R.id.ic_sms_notification);
		// smsClickListener is a field initializer, so it already exists before onCreate runs.
		smsButton.setOnClickListener(smsClickListener);
		Log.i("Dynamic", "Dynamic --> onCreate");
		// On a recreation the FragmentManager restores the fragment itself. Adding it again here
		// would put a second copy in the container.
		if (savedInstanceState == null) {
			tabIndex = getIntent().getIntExtra("tab_index", 0);
			Log.i("Dynamic", "Dynamic --> savedInstanceState 不为空, mTabIndex:" + tabIndex);
			FragmentTransaction transaction = getTransaction();
			fromNotificationAtCreate = getIntent().getIntExtra("key.from.notificaiton", 0);
				transaction.add(R.id.fragment_container, session);

				
			
			transaction.commit();
		}
		// The offline view is inflated with no parent. onKeyDown only asks whether it is showing.
		offlineView = (OfflineView) getLayoutInflater().inflate(
				R.layout.alert_offline_dialog, null);
		loadingDialog = new Dialog(this, R.style.theme_dialog);
		View view = View.inflate(this, R.layout.loading_data_dialog, null);
		loadingDialog.setContentView(view);
		loadingText = (TextView) view.findViewById(R.id.show_tv);
		loadingDialog.setCanceledOnTouchOutside(false);

		// This is the same counter that drives the gifts badge on the discover screen, and it is
		// reset to 0 by a successful SMS click.
		smsNotificationIcon.setVisibility(Prefs.getInt("unread_count_notify", 0) > 0 ? View.VISIBLE : View.GONE);
		final String tabName = "聊天";
		actionBar.setTitle(tabName);

		// The extra defaults to 0, which means a normal exit. onNewIntent overwrites this value
		// later.
		fromNotification = getIntent().getIntExtra("key.from.notificaiton", 0);
		quickNavigate = (QuickNavigateWidget) getLayoutInflater().inflate(R.layout.quick_navigate, null);
		Logger.info("Dynamic", "Dynamic oncreate");
	}

	@Override
	protected void onPause() {
		super.onPause();
		final String tabName = "Dynamic";
		// The call is paired with the "resume" call in onResume, under the same name.
		AppUtil.executeAsync(getApplicationContext(), tabName, "pause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		final String tabName = "Dynamic";
		AppUtil.executeAsync(getApplicationContext(), tabName, "resume");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * On home, a screen opened from a notification starts Plaza before finishing, so the user
	 * lands there instead of leaving the app. The quick-navigate item toggles its widget, and
	 * every other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			if (getFromNotification() != 0) {
				startActivity(new Intent(getApplicationContext(),
						Plaza.class));
			}
			finish();
			break;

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
	 * Each call begins a new transaction, and the caller must commit it.
	 */
	public FragmentTransaction getTransaction() {
		return getSupportFragmentManager().beginTransaction();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	private View.OnClickListener smsClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == smsButton) {
				loginVerifier.checkLogin(loadingDialog,
						new LoginVerifyListener() {

							@Override
							public void verify(int validStatus) {
								// Status 0 or 2 passes directly. Status 1 passes only when Global
								// reports that the profile has been improved, and every other
								// value opens LoginDialog.
								if (validStatus == 0
										|| validStatus == 2
										|| (validStatus == 1 && Global
												.get().isImproveProfile())) {
									smsNotificationIcon.setVisibility(View.GONE);
									Prefs.putInt("unread_count_notify", 0);
						            Intent it = new Intent(Dynamic.this, Notification.class);
						            startActivity(it);
								} else {
									Intent intent = new Intent(Dynamic.this,
											LoginDialog.class);
									startActivity(intent);
								}
							}
						});
			}

		}
	};
	
	/**
	 * getIntent() still returns the first intent, so the new flag has to be kept in a field for
	 * the home and back handlers to read.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setFromNotification(intent.getIntExtra("key.from.notificaiton", 0));
	}

	private void setFromNotification(int fromNotification) {
		this.fromNotification = fromNotification;
	}

	private int getFromNotification() {
		return fromNotification;
	}
	
	/**
	 * While the offline view is showing it gets the back key. When the screen came from a
	 * notification, back opens Plaza, finishes and consumes the key. Otherwise it finishes and
	 * still hands the key to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (offlineView.isShowing()) {
				return offlineView.onKeyDown(keyCode, event);
			} else {
				if (getFromNotification() != 0) {
					startActivity(new Intent(getApplicationContext(),
							Plaza.class));
					finish();
					return true;
				}
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventCenter.getInstance().unregister(102, this);
		// The frame is recycled after super.onDestroy, once the activity is already being torn
		// down.
		ViewUtil.recycleView(findViewById(R.id.layout_frame));
	}

	@Override
	public void update(Observable observable, Object data) {
	}

}
