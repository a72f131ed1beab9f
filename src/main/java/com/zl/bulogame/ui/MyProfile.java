/*
 * Shows a user's profile header and their topic list, either for the signed-in user (owner mode)
 * or for another user. The activity can also follow that user, start a chat with them, replace the
 * owner's avatar and wall image, and refresh by pulling down. Profile data comes from a memory
 * copy, a local database cache or a blocking HTTP fetch that runs on a pool thread. That worker
 * reaches the UI thread through the numbered messages of the handler field. Every rendering step
 * goes through initView, which reads the shared userinfo field. The owner/visitor choice made in
 * onCreate decides which controls exist and how long cached data may be reused.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zl.bulogame.ImageUrlUtil;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.UserinfoDao;
import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.CommentBean;
import com.zl.bulogame.po.Photo;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.ui.adapter.FollowAdapter;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.FaceResIds;
import com.zl.bulogame.util.ImagePicker;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;

import net.tsz.afinal.FinalDb;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * @description 登录用户和个人主页
 */
public class MyProfile extends BaseActionBarActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener, LoadingCover.OnCoverClickListener {

	/**
	 * Tag passed to Logger when the fetched profile JSON is logged.
	 */
	static final String logTag = MyProfile.class.getSimpleName();

	/**
	 * Shown on the UI thread whenever a server reply carries ret == 2.
	 */
	OfflineView offlineView;

	/**
	 * Pull-to-refresh list whose first header is the inflated profile header, so the header
	 * scrolls together with the topic rows.
	 */
	PullToRefreshListView topicList;

	/**
	 * Covers the screen only during a mode 1 load; it is switched by handler messages 3, 4 and 5.
	 */
	LoadingCover loadingCover;
	
	/**
	 * Overlay shown while a follow or upload request runs; its touch listener swallows taps meant
	 * for views underneath.
	 */
	LinearLayout progressLayout;
	
	UserinfoDao userStore;
	
	/**
	 * Profile currently rendered. It is filled from Global, the local database or the network, and
	 * initView does nothing while it is null.
	 */
	Userinfo userinfo;

	private LinearLayout followLayout, fansLayout, photoLayout, topicLayout, prizeLayout;

	private FollowAdapter topicAdapter;

	private TextView nicknameText, genderText, signText, levelText, goldNumText, jifenText;

	RelativeLayout followButton;

	ImageView faceImage, wallImage;

	TextView followText;

	private TextView topicEmptyText;

	TextView fansNumText;

	private TextView followNumText, photoNumText, topicNumText;

	private LinearLayout editButton, sendSmsButton, topicEmptyLayout;
	
	/**
	 * Asks for login state before chat or follow actions; its verify callback passes an int that
	 * selects between proceeding and opening LoginDialog.
	 */
	private UserManager loginVerifier;
	
	/**
	 * uid of the profile being viewed. It falls back to the signed-in uid when the launching
	 * intent has no "fuid" extra.
	 */
	int targetUid;

	/**
	 * True only when targetUid equals the signed-in user's uid. It gates the editing controls, the
	 * action-bar menu and the cache policy.
	 */
	boolean isOwner;
	
	/**
	 * Set in onRestart for the owner and consumed by the next onResume, so the header is redrawn
	 * once after returning to this screen.
	 */
	private boolean needsRefresh;

	DisplayImageOptions faceOptions;

	private DisplayImageOptions imageOptions;

	private ImagePicker imagePicker;

	private ImagePicker.PickerOptions wallPickOptions, facePickOptions;
	
	private View faceDivider;

	/**
	 * Created on the main thread, so handleMessage runs on the UI thread even when loadUserinfo
	 * posts from a pool thread. Codes 3/4/5 drive the loading cover for mode 1 loads, and codes
	 * 0/1/2 drive the pull-to-refresh header for mode 2 loads.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Code 3 is posted from onStart of a mode 1 request.
			case 3:
				loadingCover.onStart();
				break;
			// Code 4 ends every mode 1 request, success or failure, so the cover is always removed
			// and the header is redrawn with whatever userinfo now holds.
			case 4:
				loadingCover.onFinish();
				initView();
				break;
			case 5:
				loadingCover.onFailed();
				break;
			// Code 0 means a mode 2 refresh returned ret == 0; it relabels the header and redraws
			// with the newly parsed profile.
			case 0:
				topicList.getLoadingLayoutProxy(true,false).setRefreshingLabel("刷新成功");
				initView();
				break;
			case 1:
				topicList.getLoadingLayoutProxy(true,false).setRefreshingLabel("刷新失败");
				break;
			// Code 2 arrives one second after 0 or 1, so the success or failure label stays
			// visible before the header collapses.
			case 2:
				topicList.onRefreshComplete();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Receives the cropped 4:3 wall image from the picker and hands its file to the two-step wall
	 * upload.
	 */
	ImagePicker.PickCallback posterCallback = new ImagePicker.PickCallback() {

		@Override
		public void onBack(Bitmap bitmap, String picturePath) {
			uploadPoster(new File(picturePath));
		}
	};

	/**
	 * Receives the round-cropped 1:1 avatar from the picker and uploads it.
	 */
	ImagePicker.PickCallback faceCallback = new ImagePicker.PickCallback() {
		@Override
		public void onBack(Bitmap bitmap, String picturePath) {
			uploadFace(new File(picturePath));
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.my_profile);

		userStore = new UserinfoDao(this);

		faceOptions = buildFaceOptions();
		imageOptions = buildImageOptions();

		imagePicker = new ImagePicker(this);

		// 配置图片选择参数
		wallPickOptions = new ImagePicker.PickerOptions().setCallback(posterCallback).setCropEnabled(true)
				.setCropSize(new ImagePicker.CropSize(4, 3, 720, 540));
		// Avatar crops are square and round at 480x480, while wall crops are 4:3 at 720x540.
		facePickOptions = new ImagePicker.PickerOptions().setCropEnabled(true).setRound(true)
				.setCropSize(new ImagePicker.CropSize(1, 1, 480, 480)).setCallback(faceCallback);
		loginVerifier = new UserManager(this.getApplicationContext());

		// Inflated without a parent because addHeaderView below attaches it to the list.
		View profileHeaderView = getLayoutInflater().inflate(R.layout.my_profile_header2, null);

		wallImage = (ImageView) profileHeaderView.findViewById(R.id.iv_walls);

		sendSmsButton = (LinearLayout) profileHeaderView.findViewById(R.id.btn_send_sms);

		followButton = (RelativeLayout) profileHeaderView.findViewById(R.id.btn_follow);

		
		editButton = (LinearLayout) profileHeaderView.findViewById(R.id.btn_edit);

		fansLayout = (LinearLayout) profileHeaderView.findViewById(R.id.layout_fans);

		followLayout = (LinearLayout) profileHeaderView.findViewById(R.id.layout_follow);

		photoLayout = (LinearLayout) profileHeaderView.findViewById(R.id.layout_photo);

		topicLayout = (LinearLayout) profileHeaderView.findViewById(R.id.layout_topic);

		prizeLayout = (LinearLayout) profileHeaderView.findViewById(R.id.layout_prize);

		fansLayout.setOnClickListener(this);

		followLayout.setOnClickListener(this);

		photoLayout.setOnClickListener(this);

		topicLayout.setOnClickListener(this);

		prizeLayout.setOnClickListener(this);
		
		// Consumes every touch that reaches the header itself. Child views with their own click
		// listeners still get their events first.
		profileHeaderView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
			
		});

		fansNumText = (TextView) profileHeaderView.findViewById(R.id.txt_fans_num);

		followNumText = (TextView) profileHeaderView.findViewById(R.id.txt_follow_num);

		photoNumText = (TextView) profileHeaderView.findViewById(R.id.txt_photo_num);

		topicNumText = (TextView) profileHeaderView.findViewById(R.id.txt_topic_num);

		followText = (TextView) profileHeaderView.findViewById(R.id.txt_follow);
		
		topicEmptyLayout = (LinearLayout) profileHeaderView.findViewById(R.id.lv_topic_empty);
		
		topicEmptyText = (TextView) profileHeaderView.findViewById(R.id.txt_topic_empty);

		nicknameText = (TextView) profileHeaderView.findViewById(R.id.txt_nickname);

		genderText = (TextView) profileHeaderView.findViewById(R.id.txt_gender);

		signText = (TextView) profileHeaderView.findViewById(R.id.txt_sign);

		faceImage = (ImageView) profileHeaderView.findViewById(R.id.iv_face);
		faceImage.setOnClickListener(this);

		levelText = (TextView) profileHeaderView.findViewById(R.id.tv_level);

		goldNumText = (TextView) profileHeaderView.findViewById(R.id.tv_gold_num);
		
		faceDivider = profileHeaderView.findViewById(R.id.face_divid_line);

		jifenText = (TextView) profileHeaderView.findViewById(R.id.tv_jifen_num);

		// Inflated once and kept, so later ret == 2 replies can just call show().
		offlineView = (OfflineView) getLayoutInflater().inflate(R.layout.alert_offline_dialog, null);
		
		
		topicList = (PullToRefreshListView) findViewById(R.id.lv_topic);
		
		topicList.getRefreshableView().addHeaderView(profileHeaderView);
		
		topicList.setOnRefreshListener(this);
		
		topicList.setOnItemClickListener(this);
		
		loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
		loadingCover.setVisibility(View.GONE);
		loadingCover.setOnCoverClickListener(this);
		
		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
		
		// Returning true swallows every touch while the progress overlay is visible, which blocks
		// input during uploads and follow requests.
		progressLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		Intent intent = getIntent();

		// A missing "fuid" extra means the signed-in user's own profile.
		this.targetUid = intent.getIntExtra("fuid",Global.get().getUid());
		
		String cacheNickname = intent.getStringExtra("nickname");
		
		String cacheFace = intent.getStringExtra("face");
		
		// Nickname and avatar passed by the caller are shown at once, before the full profile is
		// read from cache or network.
		if (!TextUtils.isEmpty(cacheNickname)) {
			this.nicknameText.setText(cacheNickname);
		}
		if (!TextUtils.isEmpty(cacheFace)) {
			ImageLoader.getInstance().displayImage(cacheFace, this.faceImage, this.faceOptions);
		}

		final Userinfo current = Global.get().getUserinfo();

		// Owner mode needs a nonzero target uid that equals the uid of the Global userinfo.
		// Anything else, including no signed-in user, falls into visitor mode.
		if (this.targetUid != 0 && current != null && this.targetUid == current.getUid()) {
			this.isOwner = true;
			// Only the owner can tap the wall image to replace it.
			this.wallImage.setOnClickListener(this);
			actionBar.setTitle("我的主页");
			
			topicEmptyText.setText("你还未发表任何帖子");
			
			this.sendSmsButton.setVisibility(View.GONE);
			this.followButton.setVisibility(View.GONE);
			this.editButton.setVisibility(View.INVISIBLE);
			
			
			this.goldNumText.setVisibility(View.VISIBLE);
			this.faceDivider.setVisibility(View.VISIBLE);
			this.jifenText.setVisibility(View.VISIBLE);
			
			// The owner's profile is refetched when it is flagged for reload or the last
			// successful fetch is over one hour old. For example, a timestamp 3,600,001 ms in the
			// past triggers a fetch, while 3,600,000 ms reuses the Global copy.
			long lastUpdate = Prefs.getLong("key_update_timeline",0L);
			if (current.isReload() || System.currentTimeMillis() - lastUpdate > 3600000L) {
				this.loadingCover.setVisibility(View.VISIBLE);
				// loadUserinfo blocks on a synchronous HTTP call, so it must run on a pool thread
				// and never on the UI thread.
				ThreadPool.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						loadUserinfo(String.valueOf(current.getUid()), 1);
					}
				});
			} else {
				this.userinfo = current;
				initView();
			}
		} else {
			this.isOwner = false;
			// Visitors first try the local Userinfo row for targetUid. It is reused if its expiry
			// timestamp is at most one hour old, and its photos and topics are read from their own
			// tables by uid.
			final FinalDb db = FinalDb.create(this.getApplicationContext());
			Userinfo cached = (Userinfo) db.getUnique(Userinfo.class, "uid=" + targetUid);
			if(cached != null && System.currentTimeMillis() - cached.getExpUpdateDate() <= 3600000L){
				this.userinfo = cached;
				List<Photo> photos = db.findAllByWhere(Photo.class, "uid=" + userinfo.getUid());
				// Both counts are taken from the sizes of the cached lists, so they match what the
				// screen can actually show.
				userinfo.setPhoto_num(photos.size());
				userinfo.setPhotos(photos);
				List<CommentBean> commentBeans = db.findAllByWhere(CommentBean.class, "uid=" + userinfo.getUid());
				userinfo.setTopic_num(commentBeans.size());
				userinfo.setTopicList(commentBeans);
				this.initView();
			}else{
				this.loadingCover.setVisibility(View.VISIBLE);
				ThreadPool.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						loadUserinfo(String.valueOf(targetUid), 1);
					}
				});
			}
			// Only visitors get the chat button listener; the follow button listener is attached
			// later by initView.
			this.sendSmsButton.setOnClickListener(this);
			this.sendSmsButton.setVisibility(View.VISIBLE);
			this.followButton.setVisibility(View.VISIBLE);
			this.editButton.setVisibility(View.GONE);
			
			actionBar.setTitle("个人主页");
			topicEmptyText.setText("TA还未发表任何帖子");
			
			this.goldNumText.setVisibility(View.GONE);
			this.faceDivider.setVisibility(View.GONE);
			this.jifenText.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The send action is only offered when viewing someone else's profile.
		if(!isOwner){
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.home_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_send:
			// Same login gate as the chat button in onClick. verify values 0 or 2 proceed, 1
			// proceeds only once Global reports a completed profile, and any other value opens
			// LoginDialog.
			this.loginVerifier.checkLogin(null, new UserManager.LoginVerifyListener() {
				@Override
				public void verify(int newhand) {
					if (newhand == 0 || newhand == 2
							|| (newhand == 1 && Global.get().isImproveProfile())) {
						Intent intent = new Intent();
						intent.setClass(MyProfile.this, ChatSession.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						// The chat screen receives the viewed user's uid, nickname, gender and
						// face, read from userinfo at the moment verify runs.
						intent.putExtra("fuid", MyProfile.this.userinfo.getUid());
						intent.putExtra("nickname", MyProfile.this.userinfo.getNickname());
						intent.putExtra("gender", MyProfile.this.userinfo.getGender());
						intent.putExtra("face", MyProfile.this.userinfo.getFace());
						MyProfile.this.startActivity(intent);
					} else {
						Intent intent = new Intent(MyProfile.this, LoginDialog.class);
						MyProfile.this.startActivity(intent);
					}
				}
			});
			break;
		default:
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(needsRefresh){
			initView();
			needsRefresh = false;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// Returning to the owner's page takes the reloaded Global profile, so edits made on other
		// screens show up when onResume calls initView.
		if (isOwner) {
			needsRefresh = true;
			userinfo = Global.get().getUserinfo(true);
		}
	}

	/**
	 * Fetches the profile of fuid and parses it into userinfo. mode 1 is the first load behind the
	 * loading cover, and mode 2 is a pull-to-refresh. It must be called off the UI thread, because
	 * the client blocks and its callbacks run on the calling thread. UI work therefore goes
	 * through handler or runOnUiThread.
	 */
	final void loadUserinfo(final String fuid,final int mode) {

		// Without a network, mode 1 shows the cover's failed state. Any other mode shows a toast
		// and ends the refresh animation at once.
		if(!AppUtil.isNetworkAvailable(this)){
			if(mode == 1){
				handler.sendEmptyMessage(5);
			}else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtil.show(MyProfile.this.getApplicationContext(), "无法检测到可用网络");
					}
				});
				handler.sendEmptyMessage(2);
			}
			return;
		}

		SyncHttpClient httpClient = new SyncHttpClient(){

			
			public String onRequestFailed(Throwable error, String content) {
				return content;
			}

		};

		RequestParams params = new RequestParams();

		// fuid is the only per-call parameter; the other three are fixed or read from preferences,
		// with 39 used when the key_discuz_id preference is missing.
		params.put("fuid", fuid);
		
		params.put("discuz_id",String.valueOf(Prefs.getInt("key_discuz_id", 39)));
		
		params.put("bundleID", "jiankang");
		
		params.put("jutt", "1");

		// The shared Global cookie store carries the login session with the request.
		httpClient.setCookieStore(Global.get().getCookie());

		httpClient.get("http://api.community.example/user/profile/detail_v2" , params,
				new SyncJsonHandler() {

					// Stays -1 unless the reply has ret == 0 (set to 0) or ret == 4 (set to 4).
					// done() treats anything other than 0 as a failed refresh.
					private int result = -1;

					@Override
					public void onStart() {
						if(mode == 1){
							handler.sendEmptyMessage(3);
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
						
						
						try {
							int ret = json.getInt("ret");
							String msg = json.getString("msg");
							if (ret == 0) {
								JSONObject jsonObject = json.getJSONObject("result");
								Logger.log(logTag, "result:" + jsonObject.toString());
								// The parsed profile replaces userinfo and is written to the local
								// cache, which is the same store onCreate reads in visitor mode.
								userinfo = userStore.parseUserinfo(jsonObject);
								userStore.cacheUserinfo(userinfo);
								// For the owner, the fetch time is saved for the one-hour check in
								// onCreate. Global's copy is then reloaded, and the old avatar is
								// dropped from memory so it is not shown stale.
								if(isOwner){
									Prefs.putLong("key_update_timeline", System.currentTimeMillis());
									// 清除头像缓存，以便重新加载
									MemoryCacheUtils.removeFromCache(userinfo.getFace(), ImageLoader.getInstance().getMemoryCache());
									Global.get().getUserinfo(true);
								}
								result = 0;
							} else if(ret == 4){
								result = 4;
							} else if (ret == 2) {
								// This callback runs on the pool thread, so the offline view is
								// shown through runOnUiThread.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										offlineView.show();
									}
								});
							} else {
								ToastUtil.show(MyProfile.this, msg, new int[0]);
							}
						} catch (JSONException e) {
							Logger.log(e);
							e.printStackTrace();
						}
						// Runs after every handled reply, including JSON errors, so the cover or
						// refresh header is always settled.
						done();
					}

					@Override
					public void onFailure(Throwable e, String content) {
						Logger.log(e);
						ToastUtil.show(MyProfile.this, "网络不给力额..", new int[0]);
						done();
					}

					// async-http 1.4.4 calls onFinish before the parsed JSON arrives
					private void done() {
						// Mode 1 always posts 4 because the cover closes whatever the outcome.
						// Mode 2 posts 0 or 1 depending on result, then 2 after 1000 ms.
						if(mode == 1){
							handler.sendEmptyMessage(4);
						}else if(mode == 2){
							if(result == 0){
								handler.sendEmptyMessage(0);
							}else{
								handler.sendEmptyMessage(1);
							}
							handler.sendEmptyMessageDelayed(2, 1000);
						}
					}
				});
	}

	/**
	 * Copies userinfo into the header and binds its topic list to the adapter; it is called again
	 * after every load or refresh. A null userinfo leaves the screen unchanged.
	 */
	void initView() {
		if (userinfo != null) {
			this.fansNumText.setText(userinfo.getFans_num() + "");
			this.followNumText.setText(userinfo.getFollows_num() + "");
			// The photo count is the size of the photo list, not the stored photo_num field.
			this.photoNumText.setText(userinfo.getPhotos().size() + "");
			this.topicNumText.setText(userinfo.getTopic_num() + "");

			this.nicknameText.setText(userinfo.getNickname());
			this.goldNumText.setText("金豆" + userinfo.getJinbiNum());
			
			// Scores below 1000 are prefixed with a label; from 1000 up only the number is shown.
			// For example, 999 gets the label and 1000 shows as "1000".
			if(userinfo.getJifenNum() < 1000){
				this.jifenText.setText("积分 " + userinfo.getJifenNum());
			}else{
				this.jifenText.setText(userinfo.getJifenNum()+"");
			}
			
			if(TextUtils.isEmpty(userinfo.getSignature())){
				this.signText.setText("这家伙很懒，什么也没留下～");
			}else{
				this.signText.setText(userinfo.getSignature());		
			}
			

			if (!TextUtils.isEmpty(userinfo.getFace())) {
				ImageLoader.getInstance().displayImage(userinfo.getFace(), this.faceImage,
						this.faceOptions);
			}
			// The wall image is loaded at the view's current size and set as its background, not
			// as its image content.
			if (!TextUtils.isEmpty(userinfo.getSkin())) {
				int imageW = wallImage.getWidth();
				int imageH = wallImage.getHeight();
				ImageSize imageSize = new ImageSize(imageW, imageH);
				ImageLoader.getInstance().loadImage(userinfo.getSkin(), imageSize,
						new SimpleImageLoadingListener() {
							@SuppressWarnings("deprecation")
							@Override
							public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
								wallImage.setBackgroundDrawable(new BitmapDrawable(loadedImage));
							}
						});
			}
			// Follow state is only drawn for other users. Once followed, the button's listener is
			// removed, so it can no longer be tapped.
			if (userinfo.getUid() != Global.get().getUid()) {
				if (userinfo.isIsfollow()) {
					this.followText.setText("已关注");
					this.followButton.setBackgroundResource(R.drawable.profile_btn_follow);
					this.followButton.setOnClickListener(null);
				} else {
					this.followText.setText("关注");
					this.followButton.setOnClickListener(this);
				}
			}

			this.genderText.setText(userinfo.getAge() + "");
			
			// Gender 1 selects the male icon and background; every other value, including 0,
			// selects the female ones.
			if (userinfo.getGender() == 1) {
				Drawable male = getResources().getDrawable(R.drawable.ic_user_male);
				male.setBounds(0, 0, male.getIntrinsicWidth(), male.getIntrinsicHeight());
				this.genderText.setCompoundDrawablePadding(6);
				this.genderText.setCompoundDrawables(male, null, null, null);
				this.genderText.setBackgroundResource(R.drawable.bg_user_info_male2);
				this.genderText.setPadding(AppUtil.dipToPx(getApplicationContext(), 5.0f), AppUtil.dipToPx(getApplicationContext(), 1.0f), AppUtil.dipToPx(getApplicationContext(), 5.0f), AppUtil.dipToPx(getApplicationContext(), 1.0f));
			} else {
				Drawable female = getResources().getDrawable(R.drawable.ic_user_famale);
				female.setBounds(0, 0, female.getIntrinsicWidth(), female.getIntrinsicHeight());
				this.genderText.setCompoundDrawablePadding(6);
				this.genderText.setCompoundDrawables(female, null, null, null);
				this.genderText.setBackgroundResource(R.drawable.bg_user_info_famale);
				this.genderText.setPadding(AppUtil.dipToPx(getApplicationContext(), 5.0f), AppUtil.dipToPx(getApplicationContext(),1.0f), AppUtil.dipToPx(getApplicationContext(), 5.0f), AppUtil.dipToPx(getApplicationContext(),1.0f));
			}
			
			// A positive nutrition level replaces the normal level and its icon. Otherwise the
			// icon is FaceResIds.ids[level - 1], so getLevel() must be at least 1 and within the
			// array. For example, level 3 uses ids[2].
			int level = userinfo.getNutritionLevel() > 0 ? userinfo.getNutritionLevel() : userinfo.getLevel();
			int resId = userinfo.getNutritionLevel() > 0 ? R.drawable.ic_level_nutrition : FaceResIds.ids[userinfo.getLevel() - 1];
			
			Drawable start = getResources().getDrawable(resId);
			// Subtracting 0 px leaves the bounds at the drawable's intrinsic size.
			start.setBounds(0, 0,
					start.getIntrinsicWidth() - AppUtil.dipToPx(getApplicationContext(), 0.0f), start.getIntrinsicHeight()
							- AppUtil.dipToPx(getApplicationContext(), 0.0f));
			this.levelText.setCompoundDrawablePadding(6);
			this.levelText.setCompoundDrawables(start, null, null, null);
			this.levelText.setPadding(AppUtil.dipToPx(getApplicationContext(), 5.0f), 0, AppUtil.dipToPx(getApplicationContext(), 5.0f), 0);
			this.levelText.setText("LV" + level);

			// The empty-topics hint is always hidden for the owner. For visitors it is hidden only
			// when the list is non-empty, and otherwise keeps the visibility it already has.
			if(isOwner){
				this.topicEmptyLayout.setVisibility(View.GONE);
			}else{
				if(userinfo.getTopicList().size() > 0){
					this.topicEmptyLayout.setVisibility(View.GONE);
				}
			}
			// The adapter is created on the first render and then only fed new items, so the list
			// keeps its adapter across refreshes.
			if (this.topicAdapter == null) {
				this.topicAdapter = new FollowAdapter(MyProfile.this,userinfo.getTopicList(),false);
				this.topicList.setAdapter(this.topicAdapter);
			} else {
				this.topicAdapter.setItems(userinfo.getTopicList());
				this.topicAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Uses the row id, not the position, as the index into the topic list.
		final CommentBean topicBean = userinfo.getTopicList().get((int)id);
		// Type 4 topics open NewsInvitation, with the URL taken from the text after the first '|'
		// in their content. For example, "a|b|c" gives "b", so such content must contain at least
		// one '|'. Every other type opens InvitationDetail by forum and topic id.
		if(topicBean.getTieType() == 4){
			Intent target = new Intent(this, NewsInvitation.class);
			target.putExtra("url",topicBean.getContent().toString().split("\\|")[1]);
			target.putExtra("reply",topicBean.getReplay_count());
			target.putExtra("discuzId",topicBean.getDiscuz_id());
			target.putExtra("topicId",topicBean.getTopic_id());
			target.putExtra("title", topicBean.getTitle());
			startActivity(target);
		}else{
			Intent target = new Intent();
			target.setClass(this, InvitationDetail.class);
			target.putExtra("discuz_id", topicBean.getDiscuz_id());
			target.putExtra("tie_id", topicBean.getTopic_id());
			startActivity(target);
		}	
	}

	/**
	 * Avatar options show a placeholder while loading and a failure image for an empty or failed
	 * URI. Images are cached on disk and decoded with integer sample scaling.
	 */
	private DisplayImageOptions buildFaceOptions() {
		return new DisplayImageOptions.Builder().resetViewBeforeLoading().bitmapConfig(Bitmap.Config.ARGB_8888).cacheOnDisc()
				.showStubImage(R.drawable.ic_load_image_square_default).showImageForEmptyUri(R.drawable.ic_load_image_square_fail)
				.showImageOnFail(R.drawable.ic_load_image_square_fail).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	/**
	 * Same decoding and caching as the avatar options, but drawn with 5 px rounded corners and no
	 * placeholders.
	 */
	private DisplayImageOptions buildImageOptions() {
		return new DisplayImageOptions.Builder().resetViewBeforeLoading().bitmapConfig(Bitmap.Config.ARGB_8888).cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).displayer(new RoundedBitmapDisplayer(5)).build();
	}

	@Override
	public void onClick(View view) {
		// Chat and follow use the same login gate as onOptionsItemSelected; a failed check opens
		// LoginDialog instead of acting.
		if (view.getId() == R.id.btn_send_sms) {
			this.loginVerifier.checkLogin(null, new UserManager.LoginVerifyListener() {

				@Override
				public void verify(int commentLimitation) {
					if (commentLimitation == 0
							|| commentLimitation == 2
							|| (commentLimitation == 1 && Global.get()
									.isImproveProfile())) {
						Intent intent = new Intent();
						intent.setClass(MyProfile.this,
								ChatSession.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.putExtra("fuid",
								MyProfile.this.userinfo.getUid());
						intent.putExtra("nickname",
								MyProfile.this.userinfo.getNickname());
						intent.putExtra("gender",
								MyProfile.this.userinfo.getGender());
						intent.putExtra("face",
								MyProfile.this.userinfo.getFace());
						MyProfile.this.startActivity(intent);
					} else {
						Intent verify = new Intent(MyProfile.this,
								LoginDialog.class);
						MyProfile.this.startActivity(verify);
					}
				}
			});
		} else if (view.getId() == R.id.btn_follow) {
			this.loginVerifier.checkLogin(null, new UserManager.LoginVerifyListener() {

				@Override
				public void verify(int commentLimitation) {
					if (commentLimitation == 0
							|| commentLimitation == 2
							|| (commentLimitation == 1 && Global.get().isImproveProfile())) {
						MyProfile.this.followed();
					} else {
						Intent verify = new Intent(MyProfile.this,
								LoginDialog.class);
						MyProfile.this.startActivity(verify);
					}
				}
			});
		} else if (view.getId() == R.id.btn_left) {
			// Result code 101 tells the caller that the user left with this button.
			setResult(101);
			finish();
		} else if (view == fansLayout) {
			Intent fansIntent = new Intent();
			fansIntent.setClass(MyProfile.this, FansActivity.class);
			fansIntent.putExtra("fuid", targetUid);
			startActivity(fansIntent);
		} else if (view == followLayout) {
			Intent intent = new Intent();
			intent.putExtra("fuid", targetUid);
			intent.setClass(this, FollowActivity.class);
			startActivity(intent);
		} else if (view == photoLayout) {
			Intent photoIntent = new Intent();
			photoIntent.setClass(this, PhotoWall.class);
			photoIntent.putExtra("Userinfo", this.userinfo);
			startActivity(photoIntent);
		} else if (view == topicLayout) {
			Intent topicIntent = new Intent();
			topicIntent.putExtra("fuid", targetUid);
			topicIntent.setClass(this, MyTopic.class);
			startActivity(topicIntent);
		} else if (view == editButton) {

		} else if (faceImage == view) {
			// The signed-in user tapping their own avatar gets the avatar picker. Anyone else sees
			// a one-image preview, and only when a face URL exists.
			if(Global.get().getUid() == userinfo.getUid()){
				this.imagePicker.setTitle("头像更新");
				this.imagePicker.show(facePickOptions);
			}else{
				if(!TextUtils.isEmpty(userinfo.getFace())){
					String[] images = {userinfo.getFace()};
					Intent imageIntent = new Intent();
					imageIntent.setClass(this, HDImagePreview.class);
					imageIntent.putExtra("images", images);
					imageIntent.putExtra("position", 0);
					startActivity(imageIntent);
				}
			}
		} else if (wallImage == view) {
			this.imagePicker.setTitle("背景墙更新");
			this.imagePicker.show(wallPickOptions);
		}
	}


	@Override
	public void onCoverClick() {
		
	}

	/**
	 * Sends a follow or unfollow request for targetUid, chosen by the current isIsfollow flag. The
	 * progress overlay stays up from onStart until onFinish.
	 */
	final void followed() {
		
		if(!AppUtil.isNetworkAvailable(this)){
			ToastUtil.show(MyProfile.this, "网络不给力额..", new int[0]);
			return;
		}

		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setCookieStore(Global.get().getCookie());
		RequestParams params = new RequestParams();
		params.put("fuid", targetUid + "");
		
		String url;
		
		if(!this.userinfo.isIsfollow()){
			url = "http://api.community.example/user/friend/addfollow";
		}else{
			url = "http://api.community.example/user/friend/cancelfollow";
		}

		httpClient.setCookieStore(Global.get().getCookie());
		httpClient.get(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				progressLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				try {
					int ret = json.getInt("ret");
					if (ret == 0) {
						final UserinfoDao userStore = new UserinfoDao(MyProfile.this);
						// On success the viewed user gains a fan and the signed-in user gains a
						// follow. Both changes are written to their database rows before the
						// button switches to its followed state.
						if(!MyProfile.this.userinfo.isIsfollow()){
							MyProfile.this.userinfo.setFans_num(MyProfile.this.userinfo.getFans_num()+1);
							fansNumText.setText(String.valueOf(MyProfile.this.userinfo.getFans_num()));
							Userinfo current = Global.get().getUserinfo();
							current.setFollows_num(current.getFollows_num()+1);
							userStore.updateUserinfoColumn(current.getId(), "follows_num", Integer.valueOf(current.getFollows_num()));
							
							// The flag is flipped after the counters, so the button and the stored
							// row both show the followed state.
							MyProfile.this.userinfo.setIsfollow(!MyProfile.this.userinfo.isIsfollow());
							userStore.updateUserinfoColumn(MyProfile.this.userinfo.getId(), "isfollow", Boolean.valueOf(MyProfile.this.userinfo.isIsfollow()));
							followText.setText("已关注");
							followButton.setBackgroundResource(R.drawable.profile_btn_follow);
							followButton.setOnClickListener(null);
						}
					} else if (ret == 2) {
						offlineView.show();
					}
				} catch (JSONException e) {
				} catch (Exception e) {

				}
			}

			@Override
			public void onFailure(Throwable e, String content) {
				Toast.makeText(MyProfile.this, "无法连接到网络，请检查网络配置", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				progressLayout.setVisibility(View.GONE);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 100:
			if (resultCode == RESULT_OK) {
				this.userinfo = Global.get().getUserinfo(true);
				initView();
			}
			break;
		default:
			break;
		}
		if(imagePicker != null){
			imagePicker.onActivityResult(requestCode,resultCode,data);
		}
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes to the picker first; default back handling runs only when the picker
		// does not consume it.
		if(keyCode == KeyEvent.KEYCODE_BACK && imagePicker.handleKeyDown(keyCode, event)){
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Posts the avatar file as multipart data with face set to "1". params.put throws
	 * FileNotFoundException for a missing file, which stops the upload with a toast.
	 */
	public void uploadFace(File file) {
		if(!AppUtil.isNetworkAvailable(this)){
			ToastUtil.show(this, "网络不给力额..", new int[0]);
			return;
		}
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setCookieStore(Global.get().getCookie());
		RequestParams params = new RequestParams();
		try {
			params.put("image", file);
			params.put("face", "1");
		} catch (final FileNotFoundException e) {
			ToastUtil.show(this, "文件不存在", new int[0]);
			return;
		}
		httpClient.post("http://api.community.example/uploads/face", params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				progressLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				try {
					int ret = json.getInt("ret");
					String msg = json.getString("msg");
					if (ret == 0) {
						JSONObject jsonObject = json.getJSONObject("result");
						String face = jsonObject.getString("face");
						// The new face URL is removed from the memory cache in both raw and
						// normalized form, so displayImage decodes the new picture instead of a
						// cached bitmap.
						MemoryCacheUtils.removeFromCache(face, ImageLoader.getInstance().getMemoryCache());
						String normalizePath = ImageUrlUtil.normalizeUrl(face);
						MemoryCacheUtils.removeFromCache(normalizePath, ImageLoader.getInstance().getMemoryCache());
						// The new URL goes into Global's userinfo, which also becomes this
						// screen's userinfo, and into the face column of the local database.
						Userinfo current = Global.get().getUserinfo();
						current.setFace(face);
						MyProfile.this.userinfo = current;
						UserinfoDao userStore = new UserinfoDao(getApplicationContext());
						userStore.updateUserinfoColumn(current.getId(), "face", face);
						ImageLoader.getInstance().displayImage(face, faceImage, faceOptions);
					} else if (ret == 2) {
						offlineView.show();
					} else {
						ToastUtil.show(MyProfile.this, msg, new int[0]);
					}
				} catch (JSONException e) {
					
				}
			}

			@Override
			public void onFinish() {
				progressLayout.setVisibility(View.GONE);
			}

			@Override
			public void onFailure(Throwable e, String content) {
				ToastUtil.show(MyProfile.this, "网络不给力额..", new int[0]);
			}
		});
	}

	/**
	 * Uploads the wall image file; a successful reply passes its server path and size to
	 * getPosterId, which makes it the user's wall.
	 */
	public void uploadPoster(final File file) {
		if(!AppUtil.isNetworkAvailable(this)){
			ToastUtil.show(this, "网络不给力额..", new int[0]);
			return;
		}
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setCookieStore(Global.get().getCookie());
		RequestParams params = new RequestParams();
		try {
			params.put("image", file);
		} catch (final FileNotFoundException e) {
			ToastUtil.show(this, "文件不存在", new int[0]);
			return;
		}
		httpClient.post("http://api.community.example/uploads/walls", params, new JsonHttpResponseHandler() {

			// Set to 0 once a successful reply has started getPosterId. In that case onFinish
			// leaves the overlay up and getPosterId's own onFinish hides it.
			private int result = -1;

			@Override
			public void onStart() {
				progressLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {

				try {
					int ret = json.getInt("ret");
					String msg = json.getString("msg");
					if (ret == 0) {
						JSONObject jsonObject = json.getJSONObject("result");
						String path = jsonObject.getString("image");
						int width = jsonObject.getInt("width");
						int height = jsonObject.getInt("height");
						result = 0;
						getPosterId(path, String.valueOf(width), String.valueOf(height));
					} else if (ret == 2) {
						offlineView.show();
					} else {
						ToastUtil.show(MyProfile.this, msg, new int[0]);
					}
				} catch (JSONException e) {
				}
			}

			@Override
			public void onFinish() {
				if (result != 0) {
					progressLayout.setVisibility(View.GONE);
				}
				//删除p图关资源文件
				if (file != null && file.exists()) {
					file.delete();
				}
			}

			@Override
			public void onFailure(Throwable e, String content) {
				ToastUtil.show(MyProfile.this, "网络不给力额..", new int[0]);
			}
		});
	}

	/**
	 * Second step of the wall change: it registers the uploaded path and size and gets back the
	 * skin URL and its dimensions.
	 */
	public void getPosterId(String path, final String width, final String height) {
		if (!AppUtil.isNetworkAvailable(this)) {
			ToastUtil.show(this, "网络不给力额..", new int[0]);
			return;
		}
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setCookieStore(Global.get().getCookie());
		RequestParams params = new RequestParams();
		params.put("image", path);
		params.put("width", width);
		params.put("height", height);
		httpClient.post("http://api.community.example/user/photo/walls", params, new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						// The overlay is shown only if it is hidden, because the upload step may
						// have left it visible.
						if (progressLayout.getVisibility() == View.GONE) {
							progressLayout.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onSuccess(int statucCode, Header[] headers,JSONObject json) {
						try {
							int ret = json.getInt("ret");
							String msg = json.getString("msg");
							if (ret == 0) {
								JSONObject jsonObject = json.getJSONObject("result");
								String skin = jsonObject.getString("skin");
								int skin_w = jsonObject.getInt("skin_width");
								int skin_h = jsonObject.getInt("skin_height");
								// Skin URL, width and height are set on Global's userinfo, but
								// only the skin column is written to the database.
								Userinfo current = Global.get().getUserinfo();
								current.setSkin(skin);
								current.setSkinWidth(skin_w);
								current.setSkinHeight(skin_h);
								UserinfoDao userStore = new UserinfoDao(
										getApplicationContext());
								userStore.updateUserinfoColumn(
										current.getId(), "skin", skin);
								int imageW = wallImage.getWidth();
								int imageH = wallImage.getHeight();
								ImageSize imageSize = new ImageSize(imageW, imageH);
								ImageLoader.getInstance().loadImage(skin, imageSize,new SimpleImageLoadingListener() {
											@SuppressWarnings("deprecation")
											@Override
											public void onLoadingComplete(
													String imageUri,
													View view, Bitmap loadedImage) {
												wallImage
														.setBackgroundDrawable(new BitmapDrawable(
																loadedImage));
											}
										});
							} else if (ret == 2) {
								offlineView.show();
							} else {
								ToastUtil.show(MyProfile.this, msg, new int[0]);
							}
						} catch (final JSONException e) {
							
						}
					}

					@Override
					public void onFinish() {
						progressLayout.setVisibility(View.GONE);
					}

					@Override
					public void onFailure(Throwable e, String content) {
						ToastUtil.show(MyProfile.this, "网络不给力额..", new int[0]);
					}
				});
	}

	/**
	 * Pull-to-refresh runs a mode 2 load on the pool thread; the handler's 0/1/2 messages later
	 * relabel and close the header.
	 */
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {  
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				loadUserinfo(targetUid+"", 2);
			}
		});
	}
}
