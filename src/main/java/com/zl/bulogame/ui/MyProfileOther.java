/*
 * Shows one user's profile screen: avatar, nickname, level badge, gender, signature, latest topic,
 * unique ID and, for certified nutritionists, a chat button. init reads the user and their cached
 * topics from the local FinalDb store when that record is fresh, and otherwise calls loadUserinfo
 * to fetch it from the server behind a loading cover. Request outcomes reach the views only
 * through handler messages, which call initView once userInfo holds a parsed user. Taps on the
 * avatar, the latest-topic row and the chat button open other activities using fields of userInfo
 * and latestTopic.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.dao.UserinfoDao;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.CommentBean;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.FaceResIds;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileOther extends BaseActionBarActivity implements
		View.OnClickListener, LoadingCover.OnCoverClickListener {

	protected static final String TAG = MyProfileOther.class.getSimpleName();
	private ImageView headerView;
	private ImageView genderView;
	private TextView nicknameView;
	private TextView uniqueIdView;
	private TextView levelView;
	private TextView signView;
	private TextView topicView;
	private RelativeLayout lastTopicLayout;
	private Button chatButton;
	
	/**
	 * Set either from the local cache in init or from a successful server reply; initView and
	 * onClick read it without a null check, so they rely on one of these having happened.
	 */
	Userinfo userInfo;
	UserinfoDao userInfoParser;
	/**
	 * First entry of the user's topic list, kept so a tap on the latest-topic row knows what to
	 * open; it stays null while the list is empty.
	 */
	private CommentBean latestTopic;
	private int userId;
	private DisplayImageOptions imageOptions;

	LoadingCover loadingCover;
	OfflineView offlineView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myprofile_other);

		// With no "fuid" extra, the screen shows the signed-in user's own uid from Global.
		userId = getIntent().getIntExtra("fuid", Global.get().getUid());

		init();
		initListener();
	}

	private void init() {

		actionBar.setTitle("详细资料");

		imageOptions = createImageOptions();
		headerView = (ImageView) findViewById(R.id.iv_header);
		headerView.setOnClickListener(this);
		genderView = (ImageView) findViewById(R.id.iv_gender);
		nicknameView = (TextView) findViewById(R.id.tv_nickname);
		uniqueIdView=(TextView) findViewById(R.id.tv_darenhao);
		levelView = (TextView) findViewById(R.id.tv_level);
		signView = (TextView) findViewById(R.id.tv_sign);
		topicView = (TextView) findViewById(R.id.tv_topic);
		chatButton = (Button) findViewById(R.id.btn_chat);
		chatButton.setOnClickListener(this);
		
		lastTopicLayout = (RelativeLayout) findViewById(R.id.rl_lasttopic);

		loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
		loadingCover.setVisibility(View.GONE);
		loadingCover.setOnCoverClickListener(this);
		
		// Inflated with no parent; it is shown only when the server replies with ret 2.
		offlineView = (OfflineView) getLayoutInflater().inflate(R.layout.alert_offline_dialog, null);
		
		lastTopicLayout.setOnClickListener(this);
		FinalDb db = FinalDb.create(getApplicationContext());

		userInfoParser = new UserinfoDao(this);

		// 本地缓存
		Userinfo dbUserInfo = (Userinfo) db.getUnique(Userinfo.class, "uid=" + userId);
		// 缓存时间, 1小时
		if (dbUserInfo != null && (System.currentTimeMillis() - dbUserInfo.getExpUpdateDate()) <= 3600000) {

			// Example: a record updated 59 minutes ago gives 3,540,000 ms, which is within
			// 3,600,000, so the cache is used and no request is made; at 61 minutes the request
			// path below runs instead.
			userInfo = dbUserInfo;

			// The topic count is taken from the number of cached CommentBean rows for this uid,
			// replacing whatever count the stored record carried.
			List<CommentBean> cList = db.findAllByWhere(CommentBean.class,
					"uid=" + userInfo.getUid());

			userInfo.setTopic_num(cList.size());
			userInfo.setTopicList(cList);

			// 更新元素
			initView();

		} else {

			// The cover is made visible before the load so messages 3, 4 and 5 have something to
			// drive.
			loadingCover.setVisibility(View.VISIBLE);
			loadUserinfo(userId + "", 1);

		}
	}
	
	private DisplayImageOptions createImageOptions() {
		return new DisplayImageOptions.Builder()
		.resetViewBeforeLoading()
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.cacheInMemory()
		.cacheOnDisc()
		.showStubImage(R.drawable.ic_load_image_ract_default)
		.showImageOnFail(R.drawable.ic_load_image_ract_fail)
		.showImageForEmptyUri(R.drawable.ic_load_image_ract_fail)
		.displayer(new RoundedBitmapDisplayer(5))
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
	}

	/**
	 * Created on the main thread, so every message sent from the HTTP callbacks is handled on the
	 * UI thread where views may be touched.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				// 刷新引用
				initView();
			}
				break;
			case 3: {
				// 详细页面载入
				loadingCover.onStart();
			}
				break;
			case 4: {
				// 详细页面载入成功
				loadingCover.onFinish();
				initView();
			}
				break;
			case 5: {
				// 详细页面载入失败
				loadingCover.onFailed();
			}
				break;
			}
		}
	};

	/**
	 * Reads userInfo and its topic list with no null checks. Within this class it runs only on the
	 * fresh-cache path or after a reply that set status to 0.
	 */
	final void initView() {
		
		ImageLoader.getInstance().displayImage(userInfo.getFace(), headerView, imageOptions);
		nicknameView.setText(userInfo.getNickname());
		int level;
		if (userInfo.getNutritionLevel() > 0) {
			level = userInfo.getNutritionLevel();
		} else {
			level = userInfo.getLevel();
		}
		
		// Non-nutritionists index the badge table by level minus one, so level 3 uses
		// FaceResIds.ids[2]; any positive nutrition level uses the single nutritionist icon.
		int resId = userInfo.getNutritionLevel() > 0 ? R.drawable.ic_level_nutrition : FaceResIds.ids[userInfo.getLevel()-1];
		Drawable levelDrawable = getResources().getDrawable(resId);
		// setCompoundDrawables does not size the drawable itself, so without explicit bounds the
		// badge would draw with zero size.
		levelDrawable.setBounds(0, 0, levelDrawable.getIntrinsicWidth(), levelDrawable.getIntrinsicHeight());
		levelView.setCompoundDrawablePadding(6);
		levelView.setCompoundDrawables(levelDrawable, null, null, null);
		levelView.setPadding(0, 0, AppUtil.dipToPx(getApplicationContext(), 5), 0);
		
		// Example: nutrition level 2 shows "认证营养师 LV2"; nutrition level 0 and level 5 shows "LV5".
		if (userInfo.getNutritionLevel() > 0) {
			levelView.setText("认证营养师 LV" + level);
		} else {
			levelView.setText("LV" + level);
		}
		
		if (userInfo.getGender() == 1) {
			genderView.setBackgroundResource(R.drawable.ic_myprofile_male);
		} else {
			genderView.setBackgroundResource(R.drawable.ic_myprofile_female);
		}
		if (TextUtils.isEmpty(userInfo.getSignature())) {
			signView.setText("这家伙很懒，什么也没留下～");
		} else {
			signView.setText(userInfo.getSignature());
		}

		List<CommentBean> cList = userInfo.getTopicList();
		// The first list entry is treated as the latest topic. With an empty list the row is made
		// unclickable, so taps on it do nothing.
		if (cList.size() > 0) {
			lastTopicLayout.setClickable(true);
			latestTopic = cList.get(0);
			topicView.setText(latestTopic.getTitle());
		} else {
			topicView.setText("");
			lastTopicLayout.setClickable(false);
			topicView.setText("暂无动态");
		}
		
		uniqueIdView.setText("达人号："+userInfo.getUniqueID());
		
		if (userInfo.getNutritionLevel() > 0) {
			chatButton.setVisibility(View.VISIBLE);
		} else {
			chatButton.setVisibility(View.GONE);
		}

	}

	private void initListener() {

	}

	/**
	 * loadMode 1 is the initial or retry load that drives the loading cover through messages 3, 4
	 * and 5. fuid is the user id as a string.
	 */
	private void loadUserinfo(final String fuid, final int loadMode) {

		if (AppUtil.isNetworkAvailable(this)) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams rp = new RequestParams();
			rp.put("fuid", fuid);
			rp.put("discuz_id",
					String.valueOf(Prefs.getInt("key_discuz_id", 39)));
			rp.put("bundleID", "jiankang");
			rp.put("jutt", "1");
			// Shares the cookie store held by Global so the request carries the current session.
			client.setCookieStore(Global.get().getCookie());
			client.get("http://profile.example/user/profile/detail_v2", rp,
					new JsonHttpResponseHandler() {
						// Only ret 0 and ret 4 change this from -1. After a ret 2 reply, another
						// ret code, a JSON error or a network failure, done sends message 5
						// in mode 1, and the loading cover switches to its failed state, so it
						// can be tapped to retry.
						int status = -1;

						@Override
						public void onStart() {
							// Message 3 puts the cover into its loading state before the reply
							// arrives.
							if (loadMode == 1)
								handler.sendEmptyMessage(3);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							try {
								int ret = response.getInt("ret");
								String msg = response.getString("msg");
								if (ret == 0) {
									JSONObject result = response
											.getJSONObject("result");
									Logger.log(TAG, "result:"
											+ result.toString());
									// The parsed user replaces userInfo and is written to the
									// cache here. The views are redrawn only later, when done
									// sends message 4 or 0.
									userInfo = userInfoParser
											.parseUserinfo(result);
									userInfoParser.cacheUserinfo(userInfo);
									status = 0;
								} else if (ret == 4) {
									status = 4;
								} else if (ret == 2) {									
									// Posted to the UI thread because the dialog view must be
									// shown there.
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											offlineView.show();
										}
									});
								} else {
									// 其它错误
									ToastUtil.show(MyProfileOther.this,
											msg);
								}
							} catch (JSONException e) {
								Logger.log(e);
								e.printStackTrace();
							}
							done();
						}

						@Override
						public void onFailure(Throwable error, String content) {
							// 网络问题
							Logger.log(error);
							ToastUtil.show(MyProfileOther.this, "网络不给力额..");
							done();
						}

						// async-http 1.4.4 calls onFinish before onSuccess/onFailure (it parses JSON
						// on a thread of its own), so the outcome is handled here, after them.
						private void done() {
							if (loadMode == 1) {
								if (status == 0) {
									handler.sendEmptyMessage(4);
								} else {
									handler.sendEmptyMessage(5);
								}
							} else if (loadMode == 2) {
								if (status == 0) {
									handler.sendEmptyMessage(0);
								} else {
									handler.sendEmptyMessage(1);
								}
								handler.sendEmptyMessageDelayed(2, 1000);
							}
						}
					});
		} else {
			// With no network, mode 1 skips the request and sends message 5 straight away, leaving
			// the cover in its failed, tappable state.
			if(loadMode == 1) {
				handler.sendEmptyMessage(5);
			} else {
				ToastUtil.show(getApplicationContext(), "无法检测到可用网络");
			}
		}
	}

	@Override
	public void onCoverClick() {
		// Retrying reuses the same uid and mode 1 as the first load, so the cover cycles through
		// loading again.
		loadingCover.setVisibility(View.VISIBLE);
		loadUserinfo(userId + "", 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_header: {
			// The preview gets a one-element image array opened at position 0; an empty avatar URL
			// opens nothing.
			if (!TextUtils.isEmpty(userInfo.getFace())) {
				String[] imagelist = new String[] { userInfo.getFace() };
				Intent hd = new Intent();
				hd.setClass(this, HDImagePreview.class);
				hd.putExtra("images", imagelist);
				hd.putExtra("position", 0);
				startActivity(hd);
			}
		}
			break;
		case R.id.rl_lasttopic: {
			if (latestTopic != null) {
				if (latestTopic.getTieType() == 4) {
					//第三方帖子
					Intent topic = new Intent(getApplicationContext(), NewsInvitation.class);
					// The content of a type-4 post is split on '|' and its second field is used as
					// the page URL; for example "x|y" yields "y".
					topic.putExtra("url", latestTopic.getContent().toString().split("\\|")[1]);
					topic.putExtra("reply", latestTopic.getReplay_count());
					topic.putExtra("discuzId", latestTopic.getDiscuz_id());
					topic.putExtra("topicId", latestTopic.getTopic_id());
					topic.putExtra("title", latestTopic.getTitle());
					startActivity(topic);
				} else {
					// Every other post type opens the in-app detail screen by its discuz id and
					// topic id.
					Intent detail = new Intent();
					detail.setClass(getApplicationContext(),
							InvitationDetail.class);
					detail.putExtra("discuz_id", latestTopic.getDiscuz_id());
					detail.putExtra("tie_id", latestTopic.getTopic_id());
					startActivity(detail);
				}
			}
		}
			break;
		case R.id.btn_chat: {
			Intent i = new Intent();
			i.setClass(getApplicationContext(), ChatSession.class);
			// REORDER_TO_FRONT brings an existing ChatSession instance forward rather than
			// stacking a new one.
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			i.putExtra("fuid", userInfo.getUid());
			i.putExtra("nickname", userInfo.getNickname());
			i.putExtra("gender", userInfo.getGender());
			i.putExtra("face", userInfo.getFace());
			startActivity(i);
		}
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume and pause is passed to AppUtil.executeAsync under this screen's TAG.
		AppUtil.executeAsync(getApplicationContext(), TAG, "resume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AppUtil.executeAsync(getApplicationContext(), TAG, "pause");
	}
}
