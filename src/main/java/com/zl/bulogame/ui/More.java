/*
 * Builds the account and settings screen. onCreate wires a set of clickable rows to one click
 * handler and builds a shared loading dialog. onResume refreshes the avatar, nickname and version
 * badge from the global user info and stored preferences. Several rows first go through
 * UserManager.checkLogin, then open either their target screen or the login screen. A version
 * check asks the server, stores the result in preferences and starts an ApkUpdater when a newer
 * version exists. Event 105 is subscribed in onCreate and unsubscribed in onDestroy, and update()
 * turns event messages into badge icons.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.CookieDao;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.util.AccountUtils;
import com.zl.bulogame.util.ApkUpdater;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Observable;
import java.util.Observer;

/**
 * Acts as the click listener for every row and as an Observer of EventCenter, so badges can change
 * while the screen is open.
 */
public class More extends BaseActionBarActivity implements View.OnClickListener, Observer{

	private RelativeLayout changeLayout;
	private RelativeLayout exitLayout;
	private RelativeLayout mainLayout;
	private RelativeLayout collectionLayout;
	private RelativeLayout versionLayout;
	private RelativeLayout healthLayout;
	private RelativeLayout accountLayout;
	private RelativeLayout profileLayout;
	private RelativeLayout giftsLayout;
	private View communityLayout;

	private TextView nicknameText;
	private TextView accountText;
	private ImageView faceImage;

	private DisplayImageOptions faceOptions;
	/**
	 * Created in onCreate with the application context; the login-guarded rows call its checkLogin
	 * before opening anything.
	 */
	private UserManager loginChecker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_more);
		Logger.log("More", "onCreate");
		// Paired with the unregister in onDestroy so the event center stops calling this activity
		// once it is destroyed.
		EventCenter.getInstance().register(105, this);
		loginChecker=new UserManager(getApplicationContext());
		// Falls back to 39 when the preference key has never been written.
		discuzId = Prefs.getInt("key_discuz_id", 39);
		faceOptions = buildFaceOptions();
		actionBar.setTitle("我的");
		accountLayout=(RelativeLayout)findViewById(R.id.layout_account);
		profileLayout=(RelativeLayout)findViewById(R.id.layout_profile);
		changeLayout=(RelativeLayout)findViewById(R.id.layout_change);
		versionLayout=(RelativeLayout)findViewById(R.id.layout_version);
		mainLayout=(RelativeLayout)findViewById(R.id.layout_main);
		collectionLayout=(RelativeLayout)findViewById(R.id.layout_collection);
		giftsLayout=(RelativeLayout)findViewById(R.id.layout_gifts);
		exitLayout=(RelativeLayout)findViewById(R.id.layout_exit);
		healthLayout=(RelativeLayout)findViewById(R.id.layout_health);
		communityLayout=findViewById(R.id.layout_my_community);
		communityLayout.setOnClickListener(this);
		accountLayout.setOnClickListener(this);
		profileLayout.setOnClickListener(this);
		changeLayout.setOnClickListener(this);
		versionLayout.setOnClickListener(this);
		exitLayout.setOnClickListener(this);
		mainLayout.setOnClickListener(this);
		collectionLayout.setOnClickListener(this);
		giftsLayout.setOnClickListener(this);
		healthLayout.setOnClickListener(this);
		faceImage = (ImageView) findViewById(R.id.iv_face);
		faceImage.setOnClickListener(this);
		nicknameText = (TextView) findViewById(R.id.txt_nickname);
		accountText = (TextView) findViewById(R.id.txt_account);
		giftsIcon = findViewById(R.id.ic_gifts);
		
		// Inflated with no parent; checkVersionInfo shows it when the server answers with ret 2.
		offlineView = (OfflineView) getLayoutInflater().inflate(R.layout.alert_offline_dialog, null);
		// Built once and shared by the login checks and the version request. Touching outside
		// cannot dismiss it, so it stays up until the request's onFinish closes it.
		loadingDialog = new Dialog(this, R.style.theme_dialog);
		View myView = View.inflate(this, R.layout.loading_data_dialog, null);
		loadingDialog.setContentView(myView);
		loadingText = (TextView) myView.findViewById(R.id.show_tv);
		loadingDialog.setCanceledOnTouchOutside(false);
		showText=(TextView)findViewById(R.id.show_tv);
		versionText=(TextView)findViewById(R.id.txt_version);
		versionIcon =  findViewById(R.id.ic_version);
		// The gifts badge starts visible only when the stored unread count is above zero; opening
		// the gifts row resets that count to 0.
		if(Prefs.getInt("unread_count_notify", 0)>0){
			giftsIcon.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Resets the view before each load so an old face is not shown while the new one arrives. The
	 * stub image fills the gap until then, and integer in-sample scaling keeps decoded bitmaps
	 * small.
	 */
	private DisplayImageOptions buildFaceOptions() {
		return new DisplayImageOptions.Builder()
				.resetViewBeforeLoading().bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheOnDisc().showStubImage(R.drawable.game_top_background)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the "resume" call in onResume, both tagged with this screen's name.
		AppUtil.executeAsync(getApplicationContext(), "More", "pause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume rather than once in onCreate, so the header and badge reflect
		// changes made on screens opened from here, such as login or profile.
		initView();
		AppUtil.executeAsync(getApplicationContext(), "More", "resume");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on resultCode, not requestCode, so a result of 11 from any activity started
		// here sends the change broadcast.
		switch (resultCode) {
		case 11:
			sendBroadcast(new Intent("com.zl.bulogame.action.ACTION_CHANGE_DISCU"));
			break;
		}
	}

	private void initView() {
		Userinfo userInfo = Global.get().getUserinfo();
		// Covers three cases. A user whose login type is not 1 shows the face. A type-1 user with
		// a non-empty face URL also shows it. Anything else, such as no user or a type-1 user with
		// face "", hides the face and shows accountText instead.
		if (userInfo != null && userInfo.getLoginType()!=1) {
			nicknameText.setVisibility(View.VISIBLE);
			faceImage.setVisibility(View.VISIBLE);
			accountText.setVisibility(View.GONE);
			ImageLoader.getInstance().displayImage(userInfo.getFace(),faceImage, faceOptions);
		}else if(userInfo!=null&&!TextUtils.isEmpty(userInfo.getFace())){
			nicknameText.setVisibility(View.VISIBLE);
			faceImage.setVisibility(View.VISIBLE);
			accountText.setVisibility(View.GONE);
			ImageLoader.getInstance().displayImage(userInfo.getFace(),faceImage, faceOptions);
		} else {
			nicknameText.setVisibility(View.VISIBLE);
			faceImage.setVisibility(View.GONE);
			accountText.setVisibility(View.VISIBLE);
		}
		String versionName = AppUtil.getVersionName(this);
		versionText.setText(versionName);
		
		// The flag is written by checkVersionInfo, so the badge survives restarts until a later
		// check clears it.
		if (Prefs.getBoolean("app.new.version", false)) {
			versionIcon.setVisibility(View.VISIBLE);
		} else {
			versionIcon.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Rows are matched by view identity; the face image alone is matched by its id.
	 */
	public void onClick(View v) {
		if (v == accountLayout) {
			// checkLogin receives the shared loading dialog. Its callback passes the login type to
			// AppUtil.shouldShowImproveProfile, which decides between the target screen and the
			// login intent. The same pattern repeats for the main, collection, gifts and health
			// rows.
			loginChecker.checkLogin(loadingDialog, new UserManager.LoginVerifyListener() {
				@Override
				public void verify(int loginType) {
					Logger.log("More", "logintype:"+loginType);
					if (AppUtil.shouldShowImproveProfile(loginType)) {
					Intent intent=new Intent();
					intent.setClass(More.this, Settings.class);
					startActivity(intent);
				}else{
						Intent loginIntent = AppUtil.createLoginIntent(getApplicationContext());
						startActivity(loginIntent);
				}
			}
			});
		} 
		else if (v == profileLayout || v == changeLayout) 
		{
			
		} 
		else if (v == versionLayout) 
		{
			checkVersionInfo();
		}
		else if(v.getId()==R.id.iv_face)
		{
			Intent i = new Intent();
			i.setClass(getApplicationContext(), MyProfileSelf.class);
			// Passes the current global uid as "fuid" so the profile screen opens for this user.
			i.putExtra("fuid", Global.get().getUid());
			startActivity(i);
		} 
		else if(v==exitLayout)
		{
			showExitDialog();
		} 
		else if(v==mainLayout)
		{
			loginChecker.checkLogin(loadingDialog, new UserManager.LoginVerifyListener() {
				@Override
				public void verify(int loginType) {
					if (AppUtil.shouldShowImproveProfile(loginType)) {
						Intent i = new Intent();
						i.setClass(getApplicationContext(), MyProfileSelf.class);
						i.putExtra("fuid", Global.get().getUid());
						startActivity(i);
					}else{
						Intent loginIntent = AppUtil.createLoginIntent(getApplicationContext());
						startActivity(loginIntent);
						
					}
				}
			});
		} 
		else if(v==collectionLayout)
		{
			loginChecker.checkLogin(loadingDialog, new UserManager.LoginVerifyListener() {
				@Override
				public void verify(int loginType) {
					if (AppUtil.shouldShowImproveProfile(loginType)) {
						// Takes the uid from the stored cookie via CookieDao, unlike the profile
						// rows, which read it from Global.
						int fuid = CookieDao.loadCookieUid(getApplicationContext());
						Intent i=new Intent();
						i.putExtra("fuid", fuid);
						i.setClass(More.this, MyCollection.class);
						startActivity(i);
					}else{
						Intent loginIntent = AppUtil.createLoginIntent(getApplicationContext());
						startActivity(loginIntent);
					}
				}
			});
		}//通知 ==礼物 
		else if(v==giftsLayout)
		{
			loginChecker.checkLogin(loadingDialog, new UserManager.LoginVerifyListener() {
				@Override
				public void verify(int loginType) {
					if (AppUtil.shouldShowImproveProfile(loginType)) {
						// Hides the badge and zeroes the stored count before opening
						// notifications, so onCreate will not show the badge again until new
						// events arrive.
						giftsIcon.setVisibility(View.GONE);
						Prefs.putInt("unread_count_notify", 0);
						Intent i=new Intent(More.this,Notification.class);
						startActivity(i);
					}else{
						Intent loginIntent = AppUtil.createLoginIntent(getApplicationContext());
						startActivity(loginIntent);
					}
				}
			});
		} 
		else if(v==healthLayout)
		{
			loginChecker.checkLogin(loadingDialog, new UserManager.LoginVerifyListener() {
				@Override
				public void verify(int loginType) {
					if (AppUtil.shouldShowImproveProfile(loginType)) {
					   Intent intent=new Intent();
					   intent.setClass(More.this, Health.class);
					   startActivity(intent);
					}else{
						Intent loginIntent = AppUtil.createLoginIntent(getApplicationContext());
						startActivity(loginIntent);
					}
				}
			});
		}else if (v == communityLayout) {
			Intent i=new Intent(this,DiscuzSubscribe.class);
			i.putExtra("sendEditBroadcast", true);
			startActivity(i);
		}
	}
	
	Dialog loadingDialog;
	TextView loadingText;
	private RelativeLayout exitAccountLayout;
	private RelativeLayout exitAppLayout;
	private TextView showText;
	private int discuzId;
	private TextView versionText;
	View versionIcon;
	View giftsIcon;

	/**
	 * Builds a fresh dialog on each call. Which rows it shows depends on the login type stored by
	 * CookieDao and on Global.isImproveProfile.
	 */
	private void showExitDialog() {
		final Dialog dialog = new Dialog(this, R.style.theme_dialog);
		View myView = View.inflate(this, R.layout.dialog_exit, null);
		dialog.setContentView(myView);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		this.exitAppLayout = (RelativeLayout) myView.findViewById(R.id.layout_exit_app);
		this.exitAccountLayout = (RelativeLayout) myView.findViewById(R.id.layout_exit_account);
		RelativeLayout fillInfoLayout = (RelativeLayout) myView.findViewById(R.id.layout_fill_info);
        RelativeLayout bindLayout = (RelativeLayout) myView.findViewById(R.id.layout_bind);
        View fillInfoDivider=myView.findViewById(R.id.layout_fill_info_front_dividing);
        View exitAppDivider=myView.findViewById(R.id.layout_exit_app_dividing);
        View bindDivider=myView.findViewById(R.id.layout_bind_dividing);
        int loginType=CookieDao.loadUserType(getApplicationContext());
        Global.get().getUserinfo();
         // Type 1 without an improved profile hides both exit rows and shows only the fill-info
         // row, which leads to LoginDialog. Type 1 with an improved profile adds the bind row,
         // which opens Settings. Every other case only logs, so the rows keep their layout
         // defaults.
         if(loginType==1&&!Global.get().isImproveProfile()){//未完善信息
        	fillInfoDivider.setVisibility(View.GONE);
        	exitAppDivider.setVisibility(View.GONE);
        	exitAppLayout.setVisibility(View.GONE);
    		exitAccountLayout.setVisibility(View.GONE);
        	 fillInfoLayout.setVisibility(View.VISIBLE);
        	 fillInfoLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(More.this, LoginDialog.class));
					dialog.dismiss();

				}
			});
        	 Logger.log("More", "完善信息");
        }else if(loginType==1&&Global.get().isImproveProfile()){//已完善信息，显示绑定账户
        	 bindDivider.setVisibility(View.VISIBLE);
        	 bindLayout.setVisibility(View.VISIBLE);
             bindLayout.setOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {
                 	Intent intent=new Intent();
     				intent.setClass(More.this, Settings.class);
     				startActivity(intent);
                 	dialog.dismiss();
                 }
             });
        	Logger.log("More", "绑定账户");
        }else{
        	if(!Global.get().isImproveProfile()){
        		Logger.log("More", "Global.get().isImproveProfile() is null ");
        	}else{
        		Logger.log("More", "Global.get().isImproveProfile() is true");
        		if(Global.get().getUserinfo()==null)
        			Logger.log("More", "Global.get().getUserinfo() is null  ");
        		else
        			Logger.log("More", "Global.get().getUserinfo() is not null  ");
        	}
        	Logger.log("More", "loginType ："+loginType);
        }
         
		// The listener is attached even in the branch that hides this row. This row logs out
		// locally, then broadcasts "application_exit" so listening components can close.
		this.exitAppLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				  AccountUtils.logout(More.this);
				  Intent intent=new Intent("application_exit");
				  sendBroadcast(intent);
				dialog.dismiss();
			}
		});
		// The logout request is sent with an empty response handler and is not awaited; reLogin
		// runs right away, whatever the server answers.
		this.exitAccountLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AsyncHttpClient client = SingtonAsyncHttpClient.getInstance();
				client.setCookieStore(Global.get().getCookie());
				RequestParams params = new RequestParams();
				params.put("appver", AppUtil.getVersionName(More.this));
				client.get("http://api.example/user/member/loginout", params, new JsonHttpResponseHandler());
				Global.get().reLogin(More.this);
				dialog.dismiss();
			}
		});

	}
	
	/**
	 * Returns early with a toast when there is no network, so the loading dialog never appears in
	 * that case.
	 */
	public void checkVersionInfo() {
		
		if (!AppUtil.isNetworkAvailable(this)) {
			ToastUtil.show(this,"网络不给力额..");
			return;
		}
			
		final String version=AppUtil.getVersionName(getApplicationContext());
		AsyncHttpClient client = SingtonAsyncHttpClient.getInstance();
		client.setCookieStore(Global.get().getCookie());
		RequestParams params = new RequestParams();
		params.put("channel", "jiankang");
		params.put("appver", AppUtil.getVersionName(this));
		
		client.get("https://api.example/preload/vcv2", params, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				// onStart shows the shared dialog with the checking text. onFinish dismisses it
				// and restores the default loading text, so the next user of the dialog does not
				// see the checking text.
				loadingDialog.show();
				loadingText.setText("检测中...");
			}
			@Override
			public void onSuccess(int status, Header[] arg1, JSONObject o) {
				try {
					// ret 0 carries result.version with version, wsnew and url. ret 4 means
					// already up to date and ret 2 shows the offline view. Any other code does
					// nothing visible. A missing field throws JSONException, which is only
					// printed, while onFinish still closes the dialog.
					int ret=o.getInt("ret");
					if(ret==0){
						 JSONObject result=o.getJSONObject("result");
						 JSONObject o1=result.getJSONObject("version");
						final String appVersion=o1.getString("version");
						String ws=o1.getString("wsnew");
						Prefs.putString("version", appVersion);
						final ApkUpdater apkUpdater=new ApkUpdater(More.this);
						apkUpdater.url=o1.getString("url");
						// The download file name is the last path segment of the URL; for example
						// "a/b/app.apk" splits into ["a","b","app.apk"] and gives "app.apk".
						String[] urls=apkUpdater.url.split("/");
						apkUpdater.fileName=urls[urls.length-1];
						apkUpdater.description=ws;
						// Compares the installed version with the server's. When the server's is
						// newer, the flag is stored and the updater and badge are updated on the
						// main thread.
						if(ApkUpdater.isNewVersion(version, appVersion)){
							Prefs.putBoolean("app.new.version", true);
							runOnUiThread(new Runnable() {
								public void run() {
									apkUpdater.start();
									versionIcon.setVisibility(View.VISIBLE);
								}
							});
						}else{
							runOnUiThread(new Runnable() {
								public void run() {
									versionIcon.setVisibility(View.GONE);
								}
							});
							// Storing false lets the next initView hide the badge as well.
							Prefs.putBoolean("app.new.version", false);
							ToastUtil.show(More.this,"已经是最新版本");
							
						}
					}else if(ret==4){
						ToastUtil.show(More.this,"已经是最新版本");
					}else if(ret==2){
						offlineView.show();
					}
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			public void onFinish() {
				loadingDialog.dismiss();
				loadingText.setText("加载中...");
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	

	OfflineView offlineView;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventCenter.getInstance().unregister(105, this);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Assumes every notification carries an EventCenter.EventMessage; any other object would
		// fail the cast. Type 103 shows the gifts badge and type 105 the version badge, and
		// neither is ever hidden here.
		EventCenter.EventMessage eventMsg = (EventCenter.EventMessage) data;
		if (eventMsg.type == 103) {
			giftsIcon.setVisibility(View.VISIBLE);
		} else if (eventMsg.type == 105) {
			versionIcon.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

}
