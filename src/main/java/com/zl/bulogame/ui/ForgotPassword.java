/*
 * A screen where a user enters an email address to request a password reset. Submitting checks the
 * address format, then commit checks connectivity and posts the address as the username parameter.
 * A progress overlay is shown from request start to finish. A ret value of 0 in the JSON reply
 * shows a confirmation and closes the screen, and any other value shows the server's msg. The soft
 * keyboard is opened shortly after creation and hidden whenever the screen pauses.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.jiankang.R;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

public class ForgotPassword extends BaseActivity implements View.OnClickListener{
	private TitleBar titleBar;
	private Button submitButton;
	EditText usernameInput;
	LinearLayout progressLayout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉窗口标题
		setContentView(R.layout.forgot_pwd);
		progressLayout = (LinearLayout)findViewById(R.id.progress_ll);
		TextView showTv = (TextView)progressLayout.findViewById(R.id.show_tv);
		showTv.setText("正在提交...");
		// Returning true consumes every touch on the overlay, so the form beneath cannot be used
		// while a request is in progress.
		progressLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getTitle().setText("找回密码");
		titleBar.getLeftButton().setText("返回");
		titleBar.getLeftButton().setOnClickListener(this);
		titleBar.getRightButton().setVisibility(View.INVISIBLE);
		usernameInput=(EditText) findViewById(R.id.input_username);
		submitButton=(Button) findViewById(R.id.btn_forgot);
		submitButton.setOnClickListener(this);
		
		usernameInput.requestFocus();
		// The keyboard is shown after a 300 ms delay rather than at once, and the timer cancels
		// itself after its single run so its background thread ends.
		final Timer keyboardTimer = new Timer();
		keyboardTimer.schedule(new TimerTask() {

			@Override
			public void run() {      
				InputMethodManager inputManager = 
						(InputMethodManager)ForgotPassword.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(usernameInput, InputMethodManager.SHOW_FORCED);
				inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				keyboardTimer.cancel();
			}

		}, 300);
		
	}
	@Override
	public void onClick(View v) {
		if(v == submitButton){
			String usernameStr=usernameInput.getText().toString();
			
			// An invalid address never reaches commit, so no request is made and the overlay stays
			// hidden.
			if(!AppUtil.isValidEmail(usernameStr)){
				Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_LONG).show();
			}else{
				commit(usernameStr);
			}
					
		}else if(v == titleBar.getLeftButton()){
			finish();
		}
		
	}
	protected void onPause() {
		super.onPause();
		hideInputMethod();
	}
	void hideInputMethod(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(usernameInput.getWindowToken(), 0);
	}
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		
		finish();
	}
	private void commit(final String username) {

		// With no network the method returns before the client is created, so onStart never runs
		// and no overlay appears.
		if (!AppUtil.isNetworkAvailable(this)) {
			ToastUtil.show(ForgotPassword.this, "网络不给力额..", new int[0]);
			return;
		}
		
		final RequestParams params = new RequestParams();
		params.put("username", username);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post("http://app.example/user/member/forgotpass", params,
				new JsonHttpResponseHandler() {
					public void onStart() {
						progressLayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							// Both ret and msg are read before ret is checked, so a reply without
							// msg lands in the JSONException branch even when ret is 0.
							int ret = response.getInt("ret");
							String msg = response.getString("msg");
							if (ret == 0) {
								ToastUtil.show(ForgotPassword.this,"找回密码邮件已经发出,赶快去查看邮箱吧!", new int[0]);

								ForgotPassword.this.finish();

							} else {
								ToastUtil.show(ForgotPassword.this,msg, new int[0]);
							}
						} catch (JSONException e) {

							Toast.makeText(ForgotPassword.this, "受了内伤，让时间会给我治疗吧", Toast.LENGTH_SHORT).show();
						}

					}

					public void onFailure(Throwable error,
							String content) {
						ToastUtil.show(ForgotPassword.this, "网络不给力额..", new int[0]);
					};

					public void onFinish() {
						// onFinish hides the overlay after the request ends, whether it succeeded
						// or failed.
						progressLayout.setVisibility(View.GONE);
					};
				});

	}
	
}
