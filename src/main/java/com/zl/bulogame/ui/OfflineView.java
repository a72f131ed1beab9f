/*
 * Shows a confirmation dialog whose content is this inflated layout; confirming logs the user out,
 * clears the stored account, broadcasts "application_exit" and opens Login, and then the dialog
 * closes.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.zl.bulogame.util.AccountUtils;
import com.zl.bulogame.jiankang.R;

public class OfflineView extends RelativeLayout implements View.OnClickListener{

	private Context context;
	private Dialog dialog;

	public OfflineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.context = context;		
	}

	public OfflineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
	}

	public OfflineView(Context context) {
		super(context);
		
		this.context = context;
	}
	@Override
	protected void onFinishInflate() { 
		super.onFinishInflate();
		
		findViewById(R.id.btn_ok).setOnClickListener(this); 

		// The dialog exists only after inflation finishes, so show, isShowing and onClick need an
		// inflated view.
		dialog = new Dialog(context, R.style.theme_dialog);
		// The dialog uses this view as its content.
		dialog.setContentView(this);
		dialog.setCanceledOnTouchOutside(false);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// There is no break here, so after reLogin the code falls through to the dismiss
			// below.
			reLogin();
		case R.id.btn_cancel:
			dialog.dismiss();
			break;
		}
	}
	
	public boolean isShowing(){
		return dialog.isShowing();
	}
	
	public void reLogin(){
		//退出账号
		Global.get().logout();
		//清除账号信息
		AccountUtils.clearAccount(context);

		//通知退出
		context.sendBroadcast(new Intent("application_exit"));
		//登陆
		Intent intent = new Intent(context, Login.class);
		intent.putExtra("enterType", 1);
		context.startActivity(intent);
	}
	public void show() {
		dialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dialog.dismiss();
			// Returning true consumes the back key after closing the dialog.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
