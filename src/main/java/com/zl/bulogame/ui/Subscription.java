/*
 * Activity that only shows the dialog_hint layout; its click handler is empty, so no view reacts
 * through it.
 */
package com.zl.bulogame.ui;

import android.os.Bundle;
import android.view.View;

import com.zl.bulogame.jiankang.R;

public class Subscription extends BaseActivity implements View.OnClickListener {
	private String tag = "Guide";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.dialog_hint);
	}
	
	@Override
	public void onClick(View view) {
	}

}
