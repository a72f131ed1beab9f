/*
 * Base for screens without an action bar. It hides the window title and finishes the screen when
 * the "application_exit" broadcast arrives. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import com.zl.bulogame.util.Logger;

public class BaseActivity extends Activity{
	protected BroadcastReceiver exitReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			Logger.log("BaseActivity", "退出整个程序");
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is set, so subclasses call
		// setContentView only after this onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("application_exit");
		registerReceiver(exitReceiver, intentFilter);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(exitReceiver);
	}

}
