/*
 * Shows the signed-in user's profile (face, nickname, level, experience, gender, signature, unique
 * ID) from the global user info and lets the user edit each field. A new face goes through
 * ImagePicker with a square 480x480 crop. The pick callback uploads the file, and a successful
 * reply updates the shared user info, the stored user row, the image memory cache and a local face
 * file. Text fields and gender open editor activities for a result, and a result code of 100 makes
 * the screen re-read the global user info and redraw through initView. An exit dialog offers
 * leaving the app, logging out or account actions, chosen by login type and profile state.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.ImageUrlUtil;
import com.zl.bulogame.dao.CookieDao;
import com.zl.bulogame.dao.UserinfoDao;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.AccountUtils;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.FaceResIds;
import com.zl.bulogame.util.ImagePicker;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 个人资料
 */
public class MyProfileSelf extends BaseActionBarActivity implements View.OnClickListener {

	/**
	 * Log tag, also passed to executeAsync as the screen name in the resume and pause reports.
	 */
	private static final String TAG = MyProfileSelf.class.getSimpleName();
	/**
	 * Built once in init and handed to imagePicker.show each time the face row is tapped.
	 */
	private ImagePicker.PickerOptions photoPickOptions;
	ImageView faceView;
	private TextView nicknameView;
	private TextView levelView;
	private TextView genderView;
	private TextView gender2View;
	private TextView uniqueIdView;
	private TextView uniqueId2View;
	private TextView signView;
	LinearLayout progressLayout;
	OfflineView offlineView;
	/**
	 * Path of the most recently picked image; the upload success handler and its background task
	 * read it to show and store the new face.
	 */
	String facePath;
	private ImageView uniqueIdArrow;
	private ImageView genderArrow;
	private TextView expView;
	/**
	 * Snapshot of the global user info that initView renders; replaced whenever an editor returns
	 * result code 100.
	 */
	private Userinfo userInfo;
	private DisplayImageOptions faceOptions;

	private RelativeLayout exitLayout;
	private RelativeLayout nicknameLayout;
	private RelativeLayout signLayout;
	private RelativeLayout uniqueIdLayout;
	private RelativeLayout genderLayout;
	private ImagePicker imagePicker;
	/**
	 * Receives the cropped, compressed image; only the file path is used, the bitmap argument is
	 * ignored.
	 */
	ImagePicker.PickCallback imagePickCallback = new ImagePicker.PickCallback() {

		@Override
		public void onBack(Bitmap newBitmap, String picturePath) {
			uploadFace(new File(picturePath));
			facePath = picturePath;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myprofile_self);
		init();
	}

	private void init() {
		actionBar.setTitle("详细资料");
		imagePicker = new ImagePicker(this);
		// Crop ratio 1:1 with a 480x480 output size, so every uploaded face is square.
		photoPickOptions = new ImagePicker.PickerOptions().setCropEnabled(true).setCompressEnabled(true)
				.setCropSize(new ImagePicker.CropSize(1, 1, 480, 480)).setCallback(imagePickCallback);

		faceView = (ImageView) findViewById(R.id.iv_header);
		nicknameView = (TextView) findViewById(R.id.tv_nickname);
		levelView = (TextView) findViewById(R.id.tv_level);
		expView = (TextView) findViewById(R.id.tv_jingyan);
		genderView = (TextView) findViewById(R.id.tv_gender);
		gender2View = (TextView) findViewById(R.id.tv_gender2);
		signView = (TextView) findViewById(R.id.tv_sign);
		uniqueIdView = (TextView) findViewById(R.id.tv_uniqueID);
		uniqueId2View = (TextView) findViewById(R.id.tv_uniqueID2);
		uniqueIdArrow = (ImageView) findViewById(R.id.iv_uniqueid_jiantao);
		genderArrow = (ImageView) findViewById(R.id.iv_gender_jiantao);

		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);

		findViewById(R.id.rl_change_face).setOnClickListener(this);
		exitLayout = (RelativeLayout) findViewById(R.id.rl_exit);
		exitLayout.setOnClickListener(this);

		nicknameLayout = (RelativeLayout) findViewById(R.id.rl_change_nickname);
		nicknameLayout.setOnClickListener(this);

		signLayout = (RelativeLayout) findViewById(R.id.rl_change_sign);
		signLayout.setOnClickListener(this);

		uniqueIdLayout = (RelativeLayout) findViewById(R.id.rl_uniqueID);
		uniqueIdLayout.setOnClickListener(this);

		genderLayout = (RelativeLayout) findViewById(R.id.rl_gender);
		genderLayout.setOnClickListener(this);

		// Inflated once without a parent and shown only when the upload reply has ret 2.
		offlineView = (OfflineView) getLayoutInflater().inflate(R.layout.alert_offline_dialog, null);

		faceOptions = createImageOptions();

		// Must be assigned before initView, which dereferences userInfo on every field.
		userInfo = Global.get().getUserinfo();
		initView();
	}

	/**
	 * Rounded corners of radius 5, memory and disk caching, and placeholder drawables for loading,
	 * failure and an empty URL.
	 */
	private DisplayImageOptions createImageOptions() {
		return new DisplayImageOptions.Builder().resetViewBeforeLoading().bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory()
				.cacheOnDisc().showStubImage(R.drawable.ic_load_image_ract_default)
				.showImageOnFail(R.drawable.ic_load_image_ract_fail).showImageForEmptyUri(R.drawable.ic_load_image_ract_fail)
				.displayer(new RoundedBitmapDisplayer(5)).imageScaleType(ImageScaleType.EXACTLY).build();
	}

	/**
	 * Repaints every profile field from userInfo; runs from init and again after an editor returns
	 * result code 100.
	 */
	private void initView() {

		// Prefer the locally cached face image over the remote one
		String path = AccountUtils.getFacePath(getApplicationContext());

		// A non-empty local face path wins; otherwise the remote face URL is loaded through
		// ImageLoader with faceOptions.
		if (!TextUtils.isEmpty(path)) {
			faceView.setImageDrawable(Drawable.createFromPath(path));
		} else {
			ImageLoader.getInstance().displayImage(userInfo.getFace(), faceView, faceOptions);
		}

		nicknameView.setText(userInfo.getNickname());
		uniqueIdView.setText(userInfo.getUniqueID());
		uniqueId2View.setText(userInfo.getUniqueID());

		// A positive nutrition level replaces the normal level in both text and icon: nutrition 3
		// with level 5 shows "LV3" with the nutrition icon, while nutrition 0 with level 5 shows
		// "LV5" with FaceResIds.ids[4], so a normal level must be at least 1 and within that
		// array.
		int levelValue = userInfo.getNutritionLevel() > 0 ? userInfo.getNutritionLevel() : userInfo.getLevel();
		int levelRes = userInfo.getNutritionLevel() > 0 ? R.drawable.ic_level_nutrition : FaceResIds.ids[userInfo.getLevel() - 1];

		Drawable drawable = getResources().getDrawable(levelRes);

		// setCompoundDrawables draws nothing without explicit bounds, so the intrinsic size is
		// applied first.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		levelView.setCompoundDrawablePadding(6);
		levelView.setCompoundDrawables(drawable, null, null, null);
		levelView.setPadding(AppUtil.dipToPx(getApplicationContext(), 5.0F), 0, AppUtil.dipToPx(getApplicationContext(), 5.0F), 0);
		levelView.setText("LV" + levelValue);
		expView.setText("经验值：" + userInfo.getJifenNum());

		// Only the value 1 maps to 男; every other value, including 0, shows 女.
		if (userInfo.getGender() == 1) {
			genderView.setText("男");
		} else {
			genderView.setText("女");
		}

		if (TextUtils.isEmpty(userInfo.getSignature())) {
			signView.setText("未填写");
		} else {
			signView.setText(userInfo.getSignature());
		}

		// The unique ID can only be changed once
		if (userInfo.getIsUniqueIDChanged() == 1) {
			// Once the ID has been changed, the row stops taking clicks, the arrow hides and the
			// plain second text view shows the ID instead.
			uniqueIdLayout.setClickable(false);
			uniqueId2View.setVisibility(View.VISIBLE);
			uniqueIdView.setVisibility(View.GONE);
			uniqueIdArrow.setVisibility(View.GONE);
		} else {
			uniqueId2View.setVisibility(View.GONE);
			uniqueIdView.setVisibility(View.VISIBLE);
			uniqueIdArrow.setVisibility(View.VISIBLE);
		}

		genderView.setText(userInfo.getGender() == 1 ? "男" : "女");
		gender2View.setText(userInfo.getGender() == 1 ? "男" : "女");

		// Gender stays editable in every case: the row is clickable, its arrow and first text view
		// are shown, and the second text view is hidden.
		genderLayout.setClickable(true);
		genderView.setVisibility(View.VISIBLE);
		gender2View.setVisibility(View.GONE);
		genderArrow.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.rl_change_face:

			imagePicker.show(photoPickOptions);
			break;

		case R.id.rl_change_nickname:

			// The same editor serves three fields by "type": 0 nickname, 1 signature, 2 unique ID,
			// with "name" carrying the current value; the request codes are not checked, only
			// result code 100 matters.
			Intent in_nn = new Intent(getApplicationContext(), ChangeNickNameSignalActivity.class);
			in_nn.putExtra("type", 0);
			in_nn.putExtra("name", userInfo.getNickname());
			startActivityForResult(in_nn, 1);

			break;

		case R.id.rl_uniqueID:

			Intent in_id = new Intent(getApplicationContext(), ChangeNickNameSignalActivity.class);
			in_id.putExtra("type", 2);
			in_id.putExtra("name", userInfo.getUniqueID());
			startActivityForResult(in_id, 2);

			break;

		case R.id.rl_gender:

			// The current gender is read from Global rather than the userInfo snapshot.
			Intent in_gender = new Intent(getApplicationContext(), ChangeGender.class);
			in_gender.putExtra("gender", Global.get().getUserinfo().getGender());
			startActivityForResult(in_gender, 1);

			break;

		case R.id.rl_change_sign:

			Intent in_sign = new Intent(getApplicationContext(), ChangeNickNameSignalActivity.class);
			in_sign.putExtra("type", 1);
			in_sign.putExtra("name", userInfo.getSignature());
			startActivityForResult(in_sign, 2);
			break;

		case R.id.rl_exit:
			showExitDialog();
			break;

		default:
			break;
		}
	}

	private void showExitDialog() {
		// Touching outside does not close the dialog; each action handler dismisses it itself.
		final Dialog dialog = new Dialog(this, R.style.theme_dialog);
		View contentView = View.inflate(this, R.layout.dialog_exit, null);
		dialog.setContentView(contentView);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		RelativeLayout fillInfoLayout = (RelativeLayout) contentView.findViewById(R.id.layout_fill_info);
		RelativeLayout exitAppLayout = (RelativeLayout) contentView.findViewById(R.id.layout_exit_app);
		RelativeLayout exitAccountLayout = (RelativeLayout) contentView.findViewById(R.id.layout_exit_account);
		RelativeLayout bindLayout = (RelativeLayout) contentView.findViewById(R.id.layout_bind);
		View dividingView = contentView.findViewById(R.id.layout_fill_info_front_dividing);
		View appDividingView = contentView.findViewById(R.id.layout_exit_app_dividing);
		View bindDividingView = contentView.findViewById(R.id.layout_bind_dividing);

		// Login type 1 without an improved profile hides both exit rows and their dividers; type 1
		// with an improved profile hides the bind row and its divider; any other combination only
		// logs and leaves every row visible.
		int loginUserType = CookieDao.loadUserType(getApplicationContext());
		
		Userinfo userinfo = Global.get().getUserinfo();
		if (loginUserType == 1 && Global.get().isImproveProfile() == false) {
			dividingView.setVisibility(View.GONE);
			appDividingView.setVisibility(View.GONE);
			exitAppLayout.setVisibility(View.GONE);
			exitAccountLayout.setVisibility(View.GONE);
			Logger.log(TAG, "完善信息");
		} else if (loginUserType == 1 && Global.get().isImproveProfile()== true) {
			bindDividingView.setVisibility(View.GONE);
			bindLayout.setVisibility(View.GONE);
			bindLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					intent.setClass(MyProfileSelf.this, AccountManager.class);
					startActivity(intent);
					dialog.dismiss();
				}
			});
			Logger.log(TAG, "绑定账户");
		} else {
			if(Global.get().isImproveProfile() == false){
				Logger.log(TAG, "Global.get().isImproveProfile() is null ");
			}else{
				Logger.log(TAG, "Global.get().isImproveProfile() is true");
				if(Global.get().getUserinfo() == null){
					Logger.log(TAG, "Global.get().getUserinfo() is null  ");
				}else{
					Logger.log(TAG, "Global.get().getUserinfo() is not null  ");
				}
			}
			Logger.log(TAG, "loginType ：" + loginUserType);
		}
		
		// Exiting the app is signalled by the "application_exit" broadcast; this screen only sends
		// it.
		exitAppLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent exit = new Intent("application_exit");
				MyProfileSelf.this.sendBroadcast(exit);
				dialog.dismiss();

			}
		});

		exitAccountLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The logout request uses the shared client and global cookies, and reLogin runs
				// right away without waiting for the reply.
				AsyncHttpClient client = SingtonAsyncHttpClient.getInstance();
				client.setCookieStore(Global.get().getCookie());
				RequestParams params = new RequestParams();
				params.put("appver", AppUtil.getVersionName(MyProfileSelf.this));
				client.get("http://mh.app.example/user/member/loginout", params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
					}
				});
				Global.get().reLogin(MyProfileSelf.this);

				dialog.dismiss();

			}
		});

	}

	/**
	 * After any reload, every result is also forwarded to imagePicker so its pick and crop results
	 * reach imagePickCallback.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Profile data was changed; reload it
		if (resultCode == 100) {
			userInfo = Global.get().getUserinfo();
			initView();
		}

		if (imagePicker != null) {
			imagePicker.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Stops with a toast when no network is available; otherwise posts the file as "image" with
	 * face=1 on a new client that carries the global cookie store.
	 */
	public void uploadFace(File img) {

		if (!AppUtil.isNetworkAvailable(this)) {
			ToastUtil.show(this, "网络不给力额..");
			return;
		}

		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(Global.get().getCookie());

		RequestParams params = new RequestParams();

		try {
			params.put("image", img);
			params.put("face", "1");
		} catch (FileNotFoundException e) {
			ToastUtil.show(this, "文件不存在");
		}

		client.post("http://mh.app.example/uploads/face", params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				progressLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// ret 0 means success, ret 2 shows the offline dialog, and any other value
					// shows the server's msg as a toast.
					int ret = response.getInt("ret");
					String msg = response.getString("msg");
					if (ret == 0) {

						JSONObject result = response.getJSONObject("result");
						String face = result.getString("face");
						// Both the raw and the normalized face URL are evicted from ImageLoader's
						// memory cache so views loading the URL fetch the new image.
						MemoryCacheUtils.removeFromCache(face, ImageLoader.getInstance().getMemoryCache());
						String normalizedUrl = ImageUrlUtil.normalizeUrl(face);
						MemoryCacheUtils.removeFromCache(normalizedUrl, ImageLoader.getInstance().getMemoryCache());

						// Updates the shared Global user object and the "face" column of the
						// stored row for this user id.
						Userinfo userInfo = Global.get().getUserinfo();
						userInfo.setFace(face);
						new UserinfoDao(MyProfileSelf.this.getApplicationContext()).updateUserinfoColumn(userInfo.getId(), "face", face);

						// Store the picked image as the local face cache
						ThreadPool.getInstance().execute(new Runnable() {

							@Override
							public void run() {

								File face = AccountUtils.getFaceFile(getApplicationContext());

								AppUtil.saveCompressedImageToFile(getApplicationContext(), face, Uri.fromFile(new File(facePath)));
								AppUtil.compressImageFile(getApplicationContext(), facePath, face.getPath());
							}
						});

						// Shows the picked file directly instead of downloading the uploaded URL.
						faceView.setImageDrawable(Drawable.createFromPath(facePath));

					} else if (ret == 2) {
						offlineView.show();
					} else {
						ToastUtil.show(MyProfileSelf.this, msg);
					}
				} catch (JSONException e) {
				}
			}

			@Override
			public void onFinish() {
				progressLayout.setVisibility(View.GONE);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				ToastUtil.show(MyProfileSelf.this, "网络不给力额..");
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtil.executeAsync(getApplicationContext(), TAG, "resume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppUtil.executeAsync(getApplicationContext(), TAG, "pause");
	}
}
