/*
 * Base class for screens with an action bar. Every instance registers a receiver for the
 * "application_exit" broadcast that finishes the screen, and unregisters it in onDestroy. HomeTab,
 * MainActivity2 and Plaza get no home or up affordance, while every other screen shows an up
 * button that finishes it. It also offers a check of whether the app's process is in the
 * foreground.
 */
package com.zl.bulogame.ui;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.tencent.stat.j;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.util.Logger;

import java.util.List;

public class BaseActionBarActivity extends ActionBarActivity {
	private String className;
	protected ActionBar actionBar;

	protected BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		className = this.getClass().getSimpleName();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("application_exit");
		registerReceiver(exitReceiver, intentFilter);
		actionBar = getSupportActionBar();
		// 主界面与其他界面使用不同的 ActionBar 显示选项
		if(getClass() == HomeTab.class || getClass() ==  MainActivity2.class || getClass() == Plaza.class){
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}else{
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
		}
		
		// Logo and icon are cleared for both branches, so no image appears next to the title.
		actionBar.setLogo((Drawable)null);
		actionBar.setIcon(R.color.transparent);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(exitReceiver);
		Logger.log(className, className + "关闭");

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation just finishes the screen rather than starting a parent activity.
			finish();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * 判断App是否在前台
	 */

	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
	@Override
	protected void onResume() {
		super.onResume();
		j.a(this.getApplicationContext());
	}

	@Override
	protected void onPause() {
		super.onPause();
		j.b(this.getApplicationContext());
		
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.log(className, getClass().getSimpleName()+" onNewIntent");
	}
	

}
