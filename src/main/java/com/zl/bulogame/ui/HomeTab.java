/*
 * Hosts the main screen as a two-tab FragmentTabHost and keeps two badges current: a red dot on
 * the second tab's indicator, and a new-version mark inside an inflated profile view. On creation
 * it checks login and registers anonymously when the check reports -1. It then subscribes to
 * EventCenter event types and two broadcast actions, records whether the screen is small, builds
 * the tabs and starts an HTTP version check. The badges are set from Prefs in onResume, from the
 * version response, and from EventCenter messages in update; onDestroy removes every subscription
 * made in onCreate.
 */
package com.zl.bulogame.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.util.ApkUpdater;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Observable;
import java.util.Observer;

public class HomeTab extends BaseActionBarActivity implements View.OnClickListener,Observer {
	private FragmentTabHost tabHost;
	LinearLayout progressLayout;
	private ExitBroadcastReceiver exitReceiver2;
	private BackToLoginReceiver backToLoginReceiver;
	private View profileView;
	private DisplayImageOptions imageOptions;
	private ImageView profileIcon;
	private UserManager sessionVerifier;
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; it starts at zero,
	 * so the first press always takes the toast branch.
	 */
	private long lastBackPressTime = 0;
	/**
	 * Assigned only by buildIndicator for type 3, so after onCreate it is the dot inside the
	 * second tab's indicator.
	 */
	View redDotView;
	/**
	 * Mark inside profileView, shown for a newer version, on event 105, or, when no newer version
	 * is found, while notifications are unread.
	 */
	View newVersionView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sessionVerifier = new UserManager(getApplicationContext());
		setContentView(R.layout.activity_home_tab);
		// A second UserManager runs the login check; a listener code of -1 triggers anonymous
		// registration, and both callbacks ignore the outcome.
		final UserManager verifier = new UserManager(getApplicationContext());
		verifier.checkLogin(null, new UserManager.LoginVerifyListener() {
			@Override
			public void verify(int code) {
				// not logged in: register anonymously
				if (code == -1) {
					verifier.anonymousRegister(new UserManager.LoginCallback() {
						@Override
						public void onStart() {
						}

						@Override
						public void onComplete(int code) {
						}
					});
				}
			}
		});

		// Each registration is matched by an unregister in onDestroy; update acts only on types
		// 102, 103 and 105 and just logs the others.
		EventCenter.getInstance().register(102, this);
		EventCenter.getInstance().register(101, this);
		EventCenter.getInstance().register(104, this);
		EventCenter.getInstance().register(105, this);
		EventCenter.getInstance().register(103, this);
		imageOptions = buildImageOption();
		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
		TextView txtView = (TextView) progressLayout.findViewById(R.id.show_tv);
		txtView.setText("加载个人信息");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// Both dimensions must fit: 480x800 sets isHalfSizePic true, while 540x800 and 720x1280
		// set it false.
		if (screenWidth <= 480 && screenHeight <= 854) {
			Prefs.putBoolean("isHalfSizePic", true);
		} else {
			Prefs.putBoolean("isHalfSizePic", false);
		}
		// Registered here and unregistered in onDestroy; a Back_To_Login_Activity broadcast leads,
		// through BackToLoginReceiver, to an application_exit broadcast that finishes this
		// activity.
		IntentFilter filter = new IntentFilter("Back_To_Login_Activity");
		backToLoginReceiver = new BackToLoginReceiver();
		registerReceiver(backToLoginReceiver, filter);

		IntentFilter exit = new IntentFilter("application_exit");
		exitReceiver2 = new ExitBroadcastReceiver();
		registerReceiver(exitReceiver2, exit);

		tabHost = (FragmentTabHost) findViewById(R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		// The second tab's tag is compared as a string in onTabChanged, onResume and update, so a
		// new tag must change there too; indicator type 3 must stay on that tab because only it
		// assigns redDotView.
		tabHost.addTab(tabHost.newTabSpec("社区").setIndicator(buildIndicator(1)),
				FragmentCommunityV2.class, null);
		tabHost.addTab(tabHost.newTabSpec("发现").setIndicator(buildIndicator(3)),
				FragmentDiscovery2.class, null);

		tabHost.getTabWidget().setStripEnabled(false);
		tabHost.getTabWidget().setDividerDrawable(null);
		// A missing or zero tab_index keeps the first tab; 1 selects the second, and negative
		// values are ignored.
		int index = getIntent().getIntExtra("tab_index", 0);
		if (index > 0) {
			tabHost.setCurrentTab(index);
		}

		// Opening the second tab hides its dot; leaving it does not bring the dot back until
		// onResume or an event sets it again.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabName) {
				if (tabName.equals("发现")) {
					redDotView.setVisibility(View.GONE);
				}
			}

		});
		// Inflated without a parent; its new-version mark is looked up before checkVersionInfo,
		// whose callbacks change it.
		profileView = getLayoutInflater().inflate(R.layout.action_view_my_profile, null);
		profileView.setOnClickListener(this);
		profileIcon = (ImageView) profileView.findViewById(R.id.iv_my_profile);
		newVersionView = profileView.findViewById(R.id.iv_new_version);
		checkVersionInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.log("HomeTab", "HomeTab销毁");
		EventCenter.getInstance().unregister(101, this);
		EventCenter.getInstance().unregister(102, this);
		EventCenter.getInstance().unregister(104, this);
		EventCenter.getInstance().unregister(105, this);
		EventCenter.getInstance().unregister(103, this);
		unregisterReceiver(backToLoginReceiver);
		unregisterReceiver(exitReceiver2);
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.log("HomeTab", "HomeTab恢复");
		// Either counter above zero shows the dot unless the second tab is open; with both at zero
		// the dot keeps its current state.
		int unReadSMS = Prefs.getInt("unread_count_sms", 0);
		int unreadCount = Prefs.getInt("unread_count_notify", 0);
		if (unreadCount > 0 || unReadSMS > 0) {
			if (!"发现".equals(tabHost.getCurrentTabTag())) {
				redDotView.setVisibility(View.VISIBLE);
			} else {
				redDotView.setVisibility(View.GONE);
			}
		}
		// Reads the flag stored by checkVersionInfo, so the last check's result is shown again on
		// each resume.
		if (Prefs.getBoolean("app.new.version", false)) {
			newVersionView.setVisibility(View.VISIBLE);
		} else {
			newVersionView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses are always consumed and return true; other keys get the default handling.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// a second back press within one second exits
			if ((System.currentTimeMillis() - lastBackPressTime) > 1000L) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				finish();
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The request code is used as a tab index whenever the result is not RESULT_OK.
		if (resultCode != RESULT_OK)
			tabHost.setCurrentTab(requestCode);
	}

	public class BackToLoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// application_exit is broadcast before Login is started, so ExitBroadcastReceiver
			// closes this activity as Login opens from the receiver's context.
			if (intent.getAction().equals("Back_To_Login_Activity")) {
				Intent eIntent = new Intent("application_exit");
				context.sendBroadcast(eIntent);
				Intent intentMain = new Intent();
				intentMain.setClass(context, Login.class);
				context.startActivity(intentMain);
			}
		}
	}

	public class ExitBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			if (intent.getAction().equals("application_exit")) {
				finish();
				}
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Inflates a fresh indicator on each call; types 1 to 3 pick the icon and any other value
	 * leaves the layout's default, and type 3 overwrites redDotView with this indicator's dot.
	 */
	private View buildIndicator(int type) {
		View view = LayoutInflater.from(this).inflate(R.layout.home_tab_item, null, false);
		ImageView icon = (ImageView) view.findViewById(R.id.iv_tab_icon);
		switch (type) {
		case 1:
			icon.setImageResource(R.drawable.main_tab_discuz_indicator);
			break;
		case 2:
			icon.setImageResource(R.drawable.main_tab_mall_indicator);
			break;
		case 3:
			icon.setImageResource(R.drawable.main_tab_discovery_indicator);
			redDotView = view.findViewById(R.id.ic_reddot);
			break;
		default:
			break;
		}
		return view;
	}

	private DisplayImageOptions buildImageOption() {
		// Images are cached in memory and on disk, use one placeholder for loading, failure and
		// empty URIs, and get corners rounded by 5 pixels.
		return new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory()
				.cacheOnDisc().showStubImage(R.drawable.ic_actionbar_more)
				.showImageOnFail(R.drawable.ic_actionbar_more)
				.showImageForEmptyUri(R.drawable.ic_actionbar_more)
				.displayer(new RoundedBitmapDisplayer(5)).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	public void checkVersionInfo() {
		// Without a network only a toast appears, so onFinish never runs and progressLayout keeps
		// its current visibility.
		if (AppUtil.isNetworkAvailable(this)) {
			final String currentVersion = AppUtil.getVersionName(getApplicationContext());
			AsyncHttpClient httpClient = SingtonAsyncHttpClient.getInstance();
			// Uses the shared client with the global cookie store and sends the current version
			// name with the request.
			httpClient.setCookieStore(Global.get().getCookie());
			RequestParams params = new RequestParams();
			params.put("channel", "jiankang");
			params.put("appver", AppUtil.getVersionName(this));
			httpClient.get("https://update.service.example/preload/vcv2", params, new JsonHttpResponseHandler() {

				@Override
				public void onStart() {

				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
						// Only ret 0 is processed; other values, or a missing key caught as
						// JSONException below, leave prefs and views unchanged.
						int ret = response.getInt("ret");
						Logger.log("HomeTab", "version:" + response.toString());
						if (ret == 0) {
							JSONObject results = response.getJSONObject("result");
							JSONObject versionObject = results.getJSONObject("version");
							final String version = versionObject.getString("version");
							final String wsNew = versionObject.getString("wsnew");
							Prefs.putString("version", version);
							final ApkUpdater updater = new ApkUpdater(HomeTab.this);
							updater.url = versionObject.getString("url");
							// The file name is the url's last path segment, e.g. a url ending in
							// /files/app.apk gives app.apk.
							String[] temp = updater.url.split("/");
							updater.fileName = temp[temp.length - 1];
							updater.description = wsNew;
							// If isNewVersion accepts the pair, the flag is saved and the updater
							// starts on the UI thread; otherwise the flag is cleared and the mark
							// follows the unread notify count.
							if (ApkUpdater.isNewVersion(currentVersion, version)) {
								Prefs.putBoolean("app.new.version", true);
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										updater.start();
										newVersionView.setVisibility(View.VISIBLE);
									}
								});
							} else {
								Prefs.putBoolean("app.new.version", false);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int unreadCount = Prefs.getInt("unread_count_notify", 0);
										if (unreadCount > 0) {
											newVersionView.setVisibility(View.VISIBLE);
										} else {
											newVersionView.setVisibility(View.GONE);
										}
									}
								});
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFinish() {
					// Runs after the request ends, whatever the outcome, and hides the loading
					// panel.
					progressLayout.setVisibility(View.GONE);
				}
			});
		} else {
			ToastUtil.show(this, "网络不给力额..");
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Types 102 and 103 apply the same tab rule as onResume, and 105 shows the new-version
		// mark.
		if (data instanceof EventCenter.EventMessage) {
			EventCenter.EventMessage message = (EventCenter.EventMessage) data;
			if (message.type == 105) {
				newVersionView.setVisibility(View.VISIBLE);
			} else if (message.type == 103 || message.type == 102) {
				if (!"发现".equals(tabHost.getCurrentTabTag())) {
					redDotView.setVisibility(View.VISIBLE);
				} else {
					redDotView.setVisibility(View.GONE);
				}
			}

			Logger.log("HomeTab", "消息类型 " + message.type);
		}
	}
}
