/*
 * Opens the screen with the activity_myseekrecord layout, sets its action bar title and turns on
 * the up arrow.
 */
package com.zl.bulogame.ui;

import android.os.Bundle;

import com.zl.bulogame.jiankang.R;

/**
 * 我的提问
 */
public class SeekRecordActivity extends  BaseActionBarActivity{
	
	/*=======  android 组件 ====================== */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myseekrecord);
		actionBar.setTitle("我的咨询");
		actionBar.setDisplayHomeAsUpEnabled(true);
		
	}

}
