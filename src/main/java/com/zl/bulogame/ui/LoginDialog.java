/*
 * Full-screen dialog activity where the user picks a cropped avatar, a gender and a nickname, then
 * submits them through UserManager as an anonymous registration; a separate button hands off to
 * the Login activity instead. While requests run, a progress overlay that swallows touches covers
 * the form. The activity can also complete a verifier-based token exchange and a token login.
 * onActivityResult receives the verifier or stored tokens, getAccessToken exchanges the verifier
 * on a worker thread, and loginAsWeiBo posts the credentials to the auth-login endpoint. On
 * success it saves the uid and starts loadUserinfo, which fetches and stores the profile before
 * the activity returns RESULT_OK and finishes.
 */
package com.zl.bulogame.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oauth.sdk.client.OAuthTokenFetcher;
import com.oauth.sdk.util.StringUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.tauth.d;
import com.tencent.weibo.sdk.android.a.b.i;
import com.weibo.net.q;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.CookieDao;
import com.zl.bulogame.dao.UserinfoDao;
import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.HashUtil;
import com.zl.bulogame.util.ImagePicker;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.ViewUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Map;

public class LoginDialog extends BaseActivity implements OnClickListener {

	private String guideTag = "Guide";
	private d tencentAuth;
	public static String appId = "YOUR_QQ_APP_ID";
	private RelativeLayout okButton;
	private EditText nicknameEdit;
	ImageView faceImage;
	File faceFile;
	private View maleLayout;
	int requestCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.dialog_login);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		getWindow().setGravity(Gravity.CENTER_HORIZONTAL);


		// Defaults to 0 when the launching intent has no such extra; onActivityResult uses its own
		// parameter of the same name, not this field.
		requestCode = getIntent().getIntExtra("requestCode", 0);

		imagePicker = new ImagePicker(this);
		// Every pick or crop result reaches pickerCallback, which is the only place faceFile and
		// the avatar preview are set.
		pickerOptions = new ImagePicker.PickerOptions()
				.setCallback(pickerCallback)
				.setCropEnabled(true)
				.setCropSize(new ImagePicker.CropSize(1, 1, 480, 480));

		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
		TextView textView = (TextView) progressLayout.findViewById(R.id.show_tv);
		textView.setText("正在上传");
		// Returning true consumes every touch on the overlay, so nothing underneath can be tapped
		// while it is visible.
		progressLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		faceImage = (ImageView) findViewById(R.id.iv_face);
		cameraButton = (ImageView) findViewById(R.id.btn_camera);
		cameraButton.setOnClickListener(this);
		cameraLayout = findViewById(R.id.layout_camera);
		cameraLayout.setOnClickListener(this);

		femaleLayout = findViewById(R.id.layout_female);
		femaleLayout.setOnClickListener(this);
		maleLayout = findViewById(R.id.layout_male);
		maleLayout.setOnClickListener(this);

		nicknameEdit = (EditText) findViewById(R.id.et_nickname);

		okButton = (RelativeLayout) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);

		glassLayout = findViewById(R.id.layout_glass);
		maleText = (TextView)findViewById(R.id.tv_male);
		femaleText = (TextView)findViewById(R.id.tv_female);
		
		View qqLoginBtn = findViewById(R.id.layout_qq_login);
		// Finishing right after starting Login means that backing out of Login does not return to
		// this form.
		qqLoginBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(LoginDialog.this, Login.class);
				startActivity(i);
				finish();
			}
		});
	}
	private ImagePicker imagePicker;
	private ImagePicker.PickerOptions pickerOptions;
	/**
	 * faceFile is set from filePath even when no bitmap comes back; only the preview depends on
	 * faceBitmap being non-null.
	 */
	ImagePicker.PickCallback pickerCallback = new ImagePicker.PickCallback() {
		@Override
		public void onBack(Bitmap faceBitmap, String filePath) {
			faceFile = new File(filePath);
			if (faceBitmap != null ) {
				faceImage.setImageBitmap(faceBitmap);
			}
		}
	};
	private View cameraLayout;
	private View femaleLayout;
	private ImageView cameraButton;
	private View glassLayout;
	private TextView maleText;
	private TextView femaleText;

	private q loadingDialog;
	private String consumerKey;
	private String consumerSecret;
	private String verifier;
	@SuppressLint("ResourceAsColor")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_camera:
			imagePicker.setTitle("添加头像");
			imagePicker.show(pickerOptions);
			break;
		case R.id.layout_camera:
			// Tapping the surrounding layout forwards to the camera button, so both open the same
			// picker with the same title.
			cameraButton.performClick();
			break;
		case R.id.layout_male:
			// gender uses 1 for male and 0 for female, and stays -1 until a choice is made, which
			// checkParams rejects; the chosen label turns rgb(76,157,66) and the other reverts to
			// rgb(162,162,162).
			gender = 1;
			maleText.setTextColor(Color.rgb(76, 157, 66));
			femaleText.setTextColor(Color.rgb(162, 162, 162));
			break;
		case R.id.layout_female:
			gender = 0;
			maleText.setTextColor(Color.rgb(162, 162, 162));
			femaleText.setTextColor(Color.rgb(76, 157, 66));
			break;
		case R.id.btn_ok:
			// checkParams also refreshes the nickname field and guarantees that faceFile is
			// non-null and exists, so faceFile.getPath() below cannot throw.
			if (checkParams()) {
				Userinfo userinfo = new Userinfo();
				// The uid comes from the stored cookie through CookieDao, not from Global.
				userinfo.setUid(CookieDao.loadCookieUid(getApplicationContext()));
				userinfo.setNickname(nickname);
				userinfo.setGender(gender);
				userinfo.setFace(faceFile.getPath());
				
				UserManager manager = new UserManager(this);
				// onComplete hides the overlay and closes the dialog without calling setResult, so
				// the caller receives RESULT_CANCELED unless a result was set elsewhere.
				manager.anonymousRegisterFromUser(userinfo, new UserManager.LoginCallback() {
					@Override
					public void onStart() {
						progressLayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onComplete(int uid) {
						progressLayout.setVisibility(View.GONE);
						LoginDialog.this.finish();
					}
				});
			}
			break;
		default:
			break;
		}
	}
	/**
	 * With no network it shows a toast, still returns RESULT_OK and finishes. A null or empty uid
	 * leaves fuid out of the query. Only ret 0 stores result.user_info through UserinfoDao and
	 * sets preload.userinfo.time to 0. Any other ret, or a JSON error, is silently ignored.
	 * onFinish runs after either success or failure, so every request ends with RESULT_OK and
	 * finish.
	 */
	final void loadUserinfo(final String uid) {
		if (!com.zl.bulogame.util.AppUtil.isNetworkAvailable(this)) {
			ToastUtil.show(getApplicationContext(), "无法检测到可用网络");
			
			setResult(RESULT_OK);
			finish();
			return;
		}
		AsyncHttpClient client = SingtonAsyncHttpClient.getInstance();
		RequestParams params = new RequestParams();
		if (!TextUtils.isEmpty(uid)) {
			params.put("fuid", uid);
		}
		// The shared client instance is given Global's cookie store before each request, so the
		// call carries the session cookies.
		client.setCookieStore(Global.get().getCookie());
		String url = "https://api.healthapp.example/user/profile/detail";
		client.get(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				progressLayout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				
				try {
					int ret = response.getInt("ret");
					if (ret == 0) {
						JSONObject result = response.getJSONObject("result");
						JSONObject userObject = result.getJSONObject("user_info");
						
						UserinfoDao userinfoDao = new UserinfoDao(getApplicationContext());
						userinfoDao.saveUserInfo(userObject);
						
						com.zl.bulogame.Prefs.putLong("preload.userinfo.time", 0L);
					}
				} catch (JSONException e) {
				}
			}

			@Override
			public void onFinish() {
				progressLayout.setVisibility(View.GONE);
				
				setResult(RESULT_OK);
				finish();
			}
			
		});
	
	}
	private String nickname;
	private int gender=-1;
	private boolean pendingFlag = false;
	private boolean resumedFlag = false;
	/**
	 * Checks the nickname, then the gender, then the avatar file, and shows a toast only for the
	 * first failure; returns true only when all three pass. A nickname made only of spaces passes
	 * because TextUtils.isEmpty rejects only null or zero length.
	 */
	private boolean checkParams() {
		boolean result = false;
		nickname = nicknameEdit.getText().toString();
		if (TextUtils.isEmpty(nickname)) {
			Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
		} else if (gender == -1) {
			Toast.makeText(this, "你还没选择性别", Toast.LENGTH_SHORT).show();
		} else if (faceFile == null ||!faceFile.exists()) {
			Toast.makeText(this, "你还没选择头像呢", Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}

	LinearLayout progressLayout;
	/**
	 * fetchAccessToken returns the token map directly rather than through a callback, which is why
	 * onActivityResult runs this method on a new thread. The pair is saved to the AccessToken
	 * preferences and used to log in only when the token is non-empty. commit writes
	 * synchronously, which this worker thread can afford.
	 */
	protected void getAccessToken() {
		final OAuthTokenFetcher weiboutil = new OAuthTokenFetcher();
		final SharedPreferences prefs = getSharedPreferences("AccessToken",
				MODE_PRIVATE);
		Map<String, String> tokenAndTokenSecret = weiboutil.fetchAccessToken(
				consumerKey, consumerSecret, verifier);
		final String token = tokenAndTokenSecret.get("oauth_token");
		final String tokenSecret = tokenAndTokenSecret.get("oauth_token_secret");

		if (!StringUtil.isEmpty(token)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("accessToken", token);
			editor.putString("accessTokenSecret", tokenSecret);
			editor.commit();
			loginAsWeiBo("tencentweibo", token, tokenSecret);
		}
	}

	/**
	 * Sends the token, the secret and the device identity. alias is HashUtil.hash of imei followed
	 * by mac, and devicetime is whole seconds, for example 12345678 ms becomes 12345. uid is added
	 * only when Global already holds a Userinfo.
	 */
	private void loginAsWeiBo(String way, String token, String secret) {
		if (!com.zl.bulogame.util.AppUtil.isNetworkAvailable(this)) {
			ToastUtil.show(getApplicationContext(), "无法检测到可用网络");
			return;
		}
		RequestParams params = new RequestParams();
		String mac = AppUtil.getDeviceToken(LoginDialog.this);
		String imei = AppUtil.getDeviceId2(this);
		String alias = HashUtil.hash(imei + mac);
		long devicetime = System.currentTimeMillis() / 1000;
		String ver = AppUtil.getVersionName(LoginDialog.this);
		
		params.put("t", way);
		params.put("access_token", token);
		params.put("secret", secret);
		params.put("mac",mac);
		params.put("imei", imei);
		params.put("devicetime", devicetime+"");
		params.put("alias",alias);
		params.put("appver",ver);
		
		Userinfo userinfo = Global.get().getUserinfo();
		if (userinfo != null) {
			params.put("uid", userinfo.getUid()+"");
		}
		
		AsyncHttpClient client = SingtonAsyncHttpClient.getInstance();
		client.setCookieStore(Global.get().getCookie());
		client.post("https://api.healthapp.example/user/member/authlogin", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						// This method can be reached from the worker thread that runs
						// getAccessToken, so the view change is posted to the UI thread; onFinish
						// does the same below.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								progressLayout.setVisibility(View.VISIBLE);
							}
						});

					}

					@Override
					public void onFailure(Throwable error, String content) {

						ToastUtil.show(LoginDialog.this,"网络不给力额..");

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						int ret;
						try {
							ret = response.getInt("ret");
							String msg = response.getString("msg");
							// ret 0 and ret 7 both count as success, and any other ret shows the
							// server's msg. Because getInt and getString throw when uid, gender,
							// nickname or face is absent, a response missing any of them ends in
							// the empty catch, with nothing saved and the activity left open.
							if (ret == 0 || ret == 7) {
								JSONObject result = response.getJSONObject("result");
								int uid = result.getInt("uid");
								
								int gender = result.getInt("gender");
								String nickname = result.getString("nickname");
								String faceurl = result.getString("face");
								
	
								Prefs.putInt("user.uid", uid);
								// 注册信鸽
								Global.get().registerXGService(uid+"");
								// loadUserinfo only starts an asynchronous request, so setResult
								// and finish below run before it completes, and its own onFinish
								// calls them again later.
								loadUserinfo(uid+"");
								
								setResult(RESULT_OK);
								finish();
							} else {
								ToastUtil.show(LoginDialog.this, msg);
							}
						} catch (JSONException e) {
						}

					}

					@Override
					public void onFinish() {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								progressLayout.setVisibility(View.GONE);
							}
						});
					}

				});

	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, Intent intent) {
		// Code 1 with resultCode 1 carries a verifier in the extras, and a non-empty one starts
		// the exchange off the UI thread. Code 100 with RESULT_OK logs in with the i.a values
		// stored under ACCESS_TOKEN and OPEN_ID, passed as token and secret.
		if (requestCode == 1) {
			if (resultCode == 1) {
				Bundle extras = intent.getExtras();
				verifier = extras.getString("verifier");
				if (!StringUtil.isEmpty(verifier)) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							getAccessToken();
						}
					}).start();
				}
			}
		} else if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
			    loginAsWeiBo("tencentweibo", i.a(getApplicationContext(), "ACCESS_TOKEN"),
					i.a(getApplicationContext(), "OPEN_ID"));
			}
		}
		// Every result, whatever its code, is also forwarded to tencentAuth when it is set, and
		// always to imagePicker.
		if (tencentAuth != null) {
			tencentAuth.a(requestCode, resultCode, intent);
		}
		imagePicker.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both loadingDialog and its a() result are null-checked before dismissing.
		if(loadingDialog!=null&&loadingDialog.a()!=null&&loadingDialog.a().isShowing()) {
			loadingDialog.a().dismiss();
		}
		ViewUtil.recycleView(findViewById(R.id.frame_layout));
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to imagePicker first. If the picker does not consume it, the activity
		// finishes. Either way true is returned, so the default back handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (imagePicker.handleKeyDown(keyCode, event)) {
				return true;
			} else {
				finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Uses the same context and the label "LoginDialog" as the matching call in onPause.
		com.tencent.stat.j.a(getApplicationContext(), "LoginDialog");
	}

	@Override
	protected void onPause() {
		super.onPause();
		com.tencent.stat.j.b(getApplicationContext(), "LoginDialog");
	}
}
