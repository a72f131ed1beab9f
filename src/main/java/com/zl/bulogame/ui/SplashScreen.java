/*
 * Shows the splash layout, waits 1.5 seconds, then opens the plaza screen or, on a first run
 * without auto-login, the guide, and finishes itself. While it waits, onCreate sets up global
 * state, starts three background services, updates the location and starts Tencent statistics. The
 * delayed jump is posted on a Handler the activity owns, and onDestroy clears that handler.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatService;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.event.HidePmManager;
import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.util.ActivityHelper;
import com.zl.bulogame.util.Logger;

public class SplashScreen extends Activity {
	private boolean launched = false;
	private TextView loadingText;
	private Dialog loadingDialog;
	private String tag = "SplashScreen";
	private final Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.init(getApplicationContext());
		// Window features must be requested before setContentView, so this call has to stay above
		// the next line.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.splash_screen2);
		Logger.debug(tag, "oncreate");
		loadingDialog = new Dialog(SplashScreen.this, R.style.theme_dialog);
		View loadingView = View.inflate(this, R.layout.loading_data_dialog, null);
		loadingDialog.setContentView(loadingView);
		loadingText = (TextView) loadingView.findViewById(R.id.show_tv);
		loadingDialog.setCanceledOnTouchOutside(false);
		System.currentTimeMillis();
		UserManager mgr = new UserManager(getApplicationContext());
		// After a successful auto-login, HidePmManager uploads its ids and the guide is skipped;
		// the guide check below runs only for users who are not logged in.
		if (mgr.autoLogin()) {
			HidePmManager.getInstance(getApplicationContext()).uploadHidePmIds();
        	handler.postDelayed(new Runnable() {
        		 public void run() {
        			 enterMainTab();
        		 };
    		}, 1500);
		}else{
			handler.postDelayed(new Runnable() {
       		 public void run() {
					// The flag defaults to true, so a fresh install sees the guide once. It is
					// cleared before the jump, so later launches go straight to the plaza.
					if (Prefs.getBoolean("key_show_guide", true)) {
						Prefs.putBoolean("key_show_guide", false);
						enterGuide();
					}else{
						enterMainTab();
					}
       		 };
   		}, 1500);
		}
		Prefs.putString("gt_cid_name", "");
		Global.get().initGT(getApplicationContext());
		Logger.info("SplashScreen", "欢迎进入闪屏");
		Logger.info("SplashScreen", "用户编号："+Global.get().getUid());
		startService(new Intent(SplashScreen.this, ReportService.class));
		startService(new Intent(SplashScreen.this, CleanService.class));
		startService(new Intent(SplashScreen.this, CheckZipService.class));
		LocationManager locMgr = new LocationManager(getApplicationContext());
		locMgr.updateLocation();
		
		ActivityHelper.initActivity(SplashScreen.this);
		try { 
			//启动腾讯统计服务 
			StatService.startStatService(SplashScreen.this, "YOUR_MTA_APP_KEY", "2.0.0");
		} catch (MtaSDkException e) {
			//启动服务失败的处理
			Logger.debug(tag, "MTA start failed."); 
		}
	}

	void enterMainTab() {
		Intent intent = new Intent();
		intent.setClass(this, Plaza.class);
		startActivity(intent);
		finish();
	}
	
	final void enterGuide() {
		startActivity(new Intent(this, Guide.class));
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Passing null removes every pending callback, which cancels the 1.5 second jump if the
		// activity is destroyed first.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
