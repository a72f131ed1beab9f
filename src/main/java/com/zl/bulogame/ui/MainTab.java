package com.zl.bulogame.ui;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.App;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.util.ApkUpdater;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.event.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainTab extends TabActivity implements GestureDetector.OnGestureListener, View.OnClickListener,
		AdapterView.OnItemClickListener, Observer {

	private static final String CLASSTAG = "MainTab";

	public static TabHost tabHost;

	private int startX;

	private int screenWidth = 0;
	private int screenHeight = 0;

	private BackToLoginReceiver backToLoginReceiver;
	private ExitBroadcastReceiver exitReceiver;

	private long lastBackPressTime = 0;

	private String chatRoomId;
	private View topMainView;
	private RelativeLayout leftLayout;


	private ShowOrHideLeftMenuBroadCastReceiver leftMenuReceiver;
	private IntentFilter leftMenuFilter;
	private App app;

	private GestureDetector gestureDetector;

	private boolean scrolling = false;
	private int scrollDirection = 0;
	private int scrollDistance = 0;

	private View touchedView = null;

	private int currentMenuId;
	private List menuItems;


	View unreadDot;
	private View hintDialogLayout;

	LinearLayout progressLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_tab);
		Logger.log("App", "MainTab恢复");

		final UserManager uManager = new UserManager(getApplicationContext());
		uManager.checkLogin(null, new UserManager.LoginVerifyListener() {
			@Override
			public void verify(int userId) {
				// no valid user yet: register anonymously
				if (userId == -1) {
					uManager.anonymousRegister(new UserManager.LoginCallback() {
						@Override
						public void onStart() {

						}
						@Override
						public void onComplete(int newUserId) {

						}
					});
				}
			}
		});


		chatRoomId = "" + Prefs.getInt("key_chat_room_id", 0);

		EventCenter.getInstance().register(102, this);
		EventCenter.getInstance().register(101, this);
		EventCenter.getInstance().register(104, this);
		EventCenter.getInstance().register(105, this);
		EventCenter.getInstance().register(103, this);

		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
		TextView showTV = (TextView) progressLayout.findViewById(R.id.show_tv);
		showTV.setText("加载个人信息");

		Display mDisplay = getWindowManager().getDefaultDisplay();
		screenWidth = mDisplay.getWidth();
		screenHeight = mDisplay.getHeight();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (screenWidth <= 480 && screenHeight <= 854) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("isHalfSizePic", true);
			editor.commit();
		} else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("isHalfSizePic", false);
			editor.commit();
		}

		tabHost = getTabHost();

		topMainView = findViewById(R.id.view_top_main);
		topMainView.setOnClickListener(this);
		menuItems = new ArrayList();
		initView();
		prepareIntent();
		setupIntent();

		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int densityDPI2 = dm.densityDpi;
		Logger.log(CLASSTAG,"width " + dm.widthPixels );
		Logger.log(CLASSTAG,"dpi " + densityDPI2 );

		IntentFilter backToLoginFilter = new IntentFilter("Back_To_Login_Activity");
		backToLoginReceiver = new BackToLoginReceiver();
		registerReceiver(backToLoginReceiver, backToLoginFilter);

		IntentFilter exitFilter = new IntentFilter("application_exit");
		exitReceiver = new ExitBroadcastReceiver();
		registerReceiver(exitReceiver, exitFilter);

		int jumpTab = getIntent().getIntExtra("tab_index", 0);
		if (jumpTab > 0) {
			tabHost.setCurrentTab(jumpTab);
		}

		hintDialogLayout = findViewById(R.id.layout_hint_dialog);
		hintDialogLayout.setOnClickListener(this);


		leftMenuReceiver = new ShowOrHideLeftMenuBroadCastReceiver();
		leftMenuFilter = new IntentFilter();
		leftMenuFilter.addAction("show_or_hide_left_menu_action");
		registerReceiver(leftMenuReceiver, leftMenuFilter);

		app = (App)getApplication();

		gestureDetector = new GestureDetector(this);
		gestureDetector.setIsLongpressEnabled(false);

		checkVersionInfo();
	}

	private void initView() {
		leftLayout = (RelativeLayout) this.findViewById(R.id.leftLayout);
		resizeLayout();
	}
	private void resizeLayout() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Logger.log(CLASSTAG,"dm.widthpixels : " + dm.widthPixels);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabHost.getLayoutParams();
		params.width = dm.widthPixels;
		Logger.log(CLASSTAG,"lp.width : " + params.width);
		tabHost.setLayoutParams(params);
		Logger.log(CLASSTAG, "left l.margin = : " + params.leftMargin );
	}

	private void scrollLayout(float distanceX) {

		Logger.log(CLASSTAG,"maintab scrollLayout");
		Logger.log(CLASSTAG,"mScroll = " + scrollDistance + ", distanceX = " + distanceX);
		scrolling = true;
		scrollDistance = (int) distanceX;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tabHost.getLayoutParams();
		RelativeLayout.LayoutParams l =  (RelativeLayout.LayoutParams) leftLayout.getLayoutParams();
		Logger.log(CLASSTAG,"lp.leftMargin = " + lp.leftMargin);
		// clamp the scroll so the tab host stays between closed and fully opened menu
		if (scrollDistance > 0) {
			int maxScroll = 0;
			if (lp.leftMargin <= 0) {
				if (scrollDirection > 0) {
					return;
				} else {
					maxScroll = 0 -  Math.abs(lp.leftMargin);
				}
			} else if (lp.leftMargin > 0) {
				maxScroll =  lp.leftMargin;
			}
			if (scrollDistance >= maxScroll ) {
				scrollDistance = maxScroll;
			}
		} else if (scrollDistance < 0) {
			int maxScroll = 0;
			if (lp.leftMargin >= 0) {
				if (scrollDirection < 0) {
					return;
				} else {
					maxScroll = l.width - Math.abs(lp.leftMargin);
				}
			} else if (lp.leftMargin < 0) {
				maxScroll = Math.abs(lp.leftMargin);
			}

			if (scrollDistance <= -maxScroll) {
				scrollDistance = -maxScroll;
			}
		}

		Log.d(CLASSTAG, "mScroll = " + scrollDistance);


		if (scrollDistance != 0) {
			rollLayout(-scrollDistance);
		}
	}

	private void onRelease(int endX) {
		Logger.log(CLASSTAG,"maintab onRelease");
		Logger.log(CLASSTAG,"startx = " + startX + "endX = " + endX);

		scrolling = false;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tabHost.getLayoutParams();
		Logger.log(CLASSTAG,"tabhost leftMargin" + lp.leftMargin);
		if (lp.leftMargin < 0) {
			return;
		}


		if (lp.leftMargin > 0) {
			// open the menu fully when dragged right past two fifths of its width, otherwise close it
			if(startX < endX && Math.abs(lp.leftMargin) > (leftLayout.getLayoutParams().width/5*2)) {
				new SlideMenu().execute(leftLayout.getLayoutParams().width - Math.abs(lp.leftMargin), 30);
				Intent sendIntent = new Intent("hid_left_menu_action");
				sendIntent.putExtra("showtop", true);
				sendBroadcast(sendIntent);
				topMainView.setVisibility(View.VISIBLE);

				Logger.log(CLASSTAG,"张开侧边栏");
			} else {
				new SlideMenu().execute(Math.abs(lp.leftMargin), -30);
				topMainView.setVisibility(View.GONE);
				Intent sendIntent = new Intent("hid_left_menu_action");
				sendIntent.putExtra("showtop", false);
				sendIntent.putExtra("status", 1);
				sendBroadcast(sendIntent);

				Logger.log(CLASSTAG,"关闭侧边栏");
			}
		}


	}

	public void showHintDialog() {
		hintDialogLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra("Strolling", false)) {
			tabHost.setCurrentTab(0);
		}
	}

	private Intent specialColumnIntent;
	private Intent circleIntent;
	private Intent discoverIntent;

	private void prepareIntent() {
		circleIntent = new Intent(this, GameDiscuz.class);
		specialColumnIntent = new Intent(this, SpecialColumn.class);
		discoverIntent =  new Intent(this, DiscoverActivity.class);
	}

	private void setupIntent() {
		tabHost.addTab(tabHost.newTabSpec("游戏坛子").setIndicator(
				buildIndicator(2)).setContent(circleIntent));

		tabHost.addTab(tabHost.newTabSpec("哈哈").setIndicator(
				buildIndicator(1)).setContent(specialColumnIntent));


		tabHost.addTab(tabHost.newTabSpec("发现").setIndicator(
				buildIndicator(5)).setContent(discoverIntent));


		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (!tabId.equals("圈子") && !tabId.equals("更多") && tabId.equals("发现")) {
					unreadDot.setVisibility(View.GONE);
				}
			}
		});
	}

	private View buildIndicator(int flag) {
		View customView = null;
		switch (flag) {
			case 1:
				customView = LayoutInflater.from(this).inflate(R.layout.main_tab_haha, null, false);
				break;
			case 2:
				customView = LayoutInflater.from(this).inflate(R.layout.main_tab_discuz, null, false);
				break;
			case 3:
				customView = LayoutInflater.from(this).inflate(R.layout.main_tab_nearby, null, false);
				break;
			case 4:
				customView = LayoutInflater.from(this).inflate(R.layout.main_tab_more, null, false);
				break;
			case 5:
				customView = LayoutInflater.from(this).inflate(R.layout.main_tab_discovery, null, false);
				unreadDot = customView.findViewById(R.id.ic_discovery_unread);
				break;
			default:
				break;
		}

		return customView;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		EventCenter.getInstance().unregister(101, this);
		EventCenter.getInstance().unregister(102, this);
		EventCenter.getInstance().unregister(104, this);
		EventCenter.getInstance().unregister(105, this);
		EventCenter.getInstance().unregister(103, this);
		unregisterReceiver(backToLoginReceiver);
		unregisterReceiver(exitReceiver);
		unregisterReceiver(leftMenuReceiver);
		System.gc();
		Logger.log(CLASSTAG, "MainTab销毁");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.log(CLASSTAG, "MainTab恢复");
		int unreadSms = Prefs.getInt("unread_count_sms", 0);
		Prefs.getBoolean("app.new.version", false);
		if (Prefs.getInt("unread_count_notify", 0) > 0 || unreadSms > 0) {
			if (!"发现".equals(getTabHost().getCurrentTabTag())) {
				unreadDot.setVisibility(View.VISIBLE);
			} else {
				unreadDot.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bReturn = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// a second back press within one second exits
				long currentTime = System.currentTimeMillis();
				if ((currentTime - lastBackPressTime) > 1000) {
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					lastBackPressTime = System.currentTimeMillis();
				} else {
					finish();
				}

				break;
			default:
				bReturn = super.onKeyDown(keyCode, event);
				break;
		}
		return bReturn;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			tabHost.setCurrentTab(requestCode);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof EventCenter.EventMessage) {
			EventCenter.EventMessage message = (EventCenter.EventMessage) data;
			if (message.type == 103) {
				if (!"发现".equals(getTabHost().getCurrentTabTag())) {
					unreadDot.setVisibility(View.VISIBLE);
				}
			} else if (message.type == 102) {
				if ("发现".equals(getTabHost().getCurrentTabTag())) {
					unreadDot.setVisibility(View.GONE);
				} else {
					unreadDot.setVisibility(View.VISIBLE);
				}
			}
			Logger.log(CLASSTAG, "消息类型 " + message.type);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.layout_hint_dialog) {
			hintDialogLayout.setVisibility(View.GONE);
		}
		if (view.getId() == R.id.view_top_main) {
			Intent sendIntent = new Intent("hid_left_menu_action");
			if (menuItems != null && menuItems.size() > currentMenuId && currentMenuId > -1) {

				sendIntent.putExtra("labelId", (Integer)((Map)menuItems.get(currentMenuId)).get("cat_id"));
				sendIntent.putExtra("labelName", (String)((Map)menuItems.get(currentMenuId)).get("cat_name"));
				sendIntent.putExtra("mCurrentMenuId", currentMenuId);

				Logger.log(CLASSTAG, "mCurrentMenuId : " + currentMenuId);
			}
			sendBroadcast(sendIntent);

		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Logger.log(CLASSTAG, "arg2:" + position);
		Logger.log(CLASSTAG, "arg3:" + id);
		Intent sendIntent = new Intent("hid_left_menu_action");
		sendIntent.putExtra("labelId", (Integer)((Map)menuItems.get(position - 1)).get("cat_id"));
		sendIntent.putExtra("labelName", (String)((Map)menuItems.get(position - 1)).get("cat_name"));
		sendIntent.putExtra("mCurrentMenuId", position - 1);

		currentMenuId = position - 1;

		Logger.log(CLASSTAG, "mCurrentMenuId : " + currentMenuId);

		sendBroadcast(sendIntent);

	}

	public class BackToLoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("Back_To_Login_Activity")) {
				Intent exitIntent = new Intent("application_exit");
				context.sendBroadcast(exitIntent);
				Intent backToLoginIntent = new Intent();
				backToLoginIntent.setClass(context, Login.class);
				context.startActivity(backToLoginIntent);
			}
		}
	}

	public class ExitBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("application_exit")) {
				MainTab.this.finish();
			}
		}
	}

	public class ShowOrHideLeftMenuBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tabHost.getLayoutParams();

			if (lp.leftMargin == 0) {
				new SlideMenu().execute(leftLayout.getLayoutParams().width, 30);
			} else {
				new SlideMenu().execute(leftLayout.getLayoutParams().width, -30);
			}

			if (topMainView.getVisibility() == View.GONE) {
				topMainView.setVisibility(View.VISIBLE);
			} else {
				topMainView.setVisibility(View.GONE);
			}

			Logger.log(CLASSTAG, "hello menu onreceive");
			getMenuListFromSP();
			Logger.log(CLASSTAG, "mCurrentMenuId:" + intent.getIntExtra("mCurrentMenuId", -1));
		}

	}

	private void rollLayout(int dX) {
		Logger.log(CLASSTAG, "maintab rollLayout");

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tabHost.getLayoutParams();

		lp.leftMargin += dX;
		lp.rightMargin -= dX;

		tabHost.setLayoutParams(lp);

	}

	/**
	 * Slides the tab host in steps: params are the total width to move and the signed step size.
	 */
	public class SlideMenu extends AsyncTask<Integer, Integer, Void> {

		@Override
		protected Void doInBackground(Integer... params) {

			if (params.length != 2){
				Log.e(CLASSTAG, "error, params must have 2!");
			}

			int widthMove = params[0];
			int postDelay = params[1];

			int repeatTimes = widthMove / Math.abs(postDelay);
			if ((widthMove % Math.abs(postDelay)) != 0) {
				repeatTimes += 1;
			}

			for(int i = 0; i < repeatTimes; i++) {
				publishProgress(params[0], params[1], i + 1);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (values.length != 3) {
				Log.e(CLASSTAG, "error, values must have 3!");
			}
			final int width = values[0];
			final int m = values[1];
			final int nums = values[2];

			// the last step only moves the remainder
			int dist = width - Math.abs(m) * nums;
			int direction = 0;
			if (m < 0) {
				direction = (dist > 0) ? m : -(Math.abs(m) - Math.abs(dist));
			} else {
				direction = (dist > 0) ? m : (Math.abs(m) - Math.abs(dist));
			}
			rollLayout(direction);

		}
	}

	public String getMenuListFromSP() {
		String labelNameStr = Prefs.getString("key_slidebar_menu", "");
		Logger.log(CLASSTAG, labelNameStr);
		JSONArray labelJsons = null;
		try {
			labelJsons = new JSONArray(labelNameStr);
			Logger.log(CLASSTAG, labelNameStr.toString());



			menuItems.clear();


			Map  map1 = new HashMap<String,Object>();
			map1.put("cat_id", 2);
			map1.put("cat_name", "健康帮帮");
			menuItems.add(map1);

			Map  map = new HashMap<String,Object>();
			map.put("cat_id", 1);
			map.put("cat_name", "健康热问");
			menuItems.add(map);


			Map  map2 = new HashMap<String,Object>();
			map2.put("cat_id", 3);
			map2.put("cat_name", "我的收藏");
			menuItems.add(map2);

			for (int i = 0; i < labelJsons.length(); i++) {

				JSONObject menuJson = labelJsons.getJSONObject(i);
				Map  mapchild = new HashMap<String,Object>();
				mapchild.put("cat_id", menuJson.getInt("id"));
				mapchild.put("cat_name", menuJson.getString("name"));
				menuItems.add(mapchild);
			}


		} catch (JSONException e) {
			Logger.log(e);
		}
		return labelNameStr;
	}


	@Override
	public boolean onTouchEvent(MotionEvent e) {
		Logger.log(CLASSTAG, "mainTab onTouchevent");
		Logger.log(CLASSTAG,"bIsScrolling : " + scrolling);
		Logger.log(CLASSTAG,"mCurrentMenuId :  is " + currentMenuId);

		touchedView = tabHost;
		if (!scrolling) {
			String menuList = getMenuListFromSP();
			try {
				if (new JSONArray(menuList).length() < 1) {
					return false;
				}
			} catch (JSONException jsonException) {
				Logger.log(jsonException);
			}

			onDown(e);
		}
		boolean consumed;
		if (e.getAction() == MotionEvent.ACTION_UP && scrolling) {
			onRelease((int) e.getX());
			consumed = true;
		} else {
			consumed = gestureDetector.onTouchEvent(e);
		}
		return consumed;
	}



	@Override
	public boolean onDown(MotionEvent e) {
		scrolling = false;
		scrollDistance = 0;
		scrollDirection = 0;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tabHost.getLayoutParams();
 		if (lp.leftMargin > 0) {
			scrollDirection = 1;
		} else if (lp.leftMargin < 0) {
			scrollDirection = -1;
		}

		Logger.log(CLASSTAG,"tabhost leftMargin = " + lp.leftMargin);

		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {




		return false;

	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float   distanceY) {
		Logger.log(CLASSTAG,"onScroll 手势:" + "distanceX = " + distanceX);
		scrollLayout(!scrolling? 0f : distanceX);
		return false;
	}


	@Override
	public void onShowPress(MotionEvent e) {
	}


	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Logger.log(CLASSTAG,"maintab onSingleTapUp");

		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		Logger.log(CLASSTAG,"maintab dispatchTouchEvent");
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startX = (int) event.getX();
				break;
		}
		return super.dispatchTouchEvent(event);
	}

	public void checkVersionInfo() {

		if (!AppUtil.isNetworkAvailable(this)) {
			ToastUtil.show(this, "网络不给力额..");
			return;
		}
		final String curVersion = AppUtil.getVersionName(getApplicationContext());
		AsyncHttpClient client = SingtonAsyncHttpClient.getInstance();
		client.setCookieStore(Global.get().getCookie());
		RequestParams params = new RequestParams();
		params.put("channel", "jiankang");
		params.put("appver", AppUtil.getVersionName(this));

		client.get("https://update.example/preload/vcv2", params, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  JSONObject response) {
				try {
					int code = response.getInt("ret");
					Logger.log(CLASSTAG,"version:" + response.toString());
					if (code == 0) {
						JSONObject result = response.getJSONObject("result");

						final JSONObject version = result.getJSONObject("version");
						String newVersion = version.getString("version");
						String b = version.getString("wsnew");
						Prefs.putString("version", newVersion);

						final ApkUpdater apkUpdater = new ApkUpdater(MainTab.this);
						apkUpdater.url = version.getString("url");
						String[] temp = apkUpdater.url.split("/");
						apkUpdater.fileName = temp[temp.length-1];
						apkUpdater.description = b;

						if (ApkUpdater.isNewVersion(curVersion, newVersion)) {
							Prefs.putBoolean("app.new.version", true);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									apkUpdater.start();
								}
							});
						} else {
							Prefs.putBoolean("app.new.version", false);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Prefs.getInt("unread_count_notify", 0);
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
				progressLayout.setVisibility(View.GONE);
			}
		});

	}
}
