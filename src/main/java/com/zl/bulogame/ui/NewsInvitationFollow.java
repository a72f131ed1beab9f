/*
 * Shows one forum thread as a paged, pull-to-refresh list of replies and handles the actions on
 * it: praise, favorite, report, reply, share, voice playback and a landlord-only filter. Every
 * server call goes through one shared AsyncHttpClient and one HttpHandler, and the int loadState
 * records which kind of request is in flight. Several actions start only when loadState is
 * LOAD_FAIL, the idle value, and HttpHandler.done puts it back there after each response it
 * handles. Parsers fill the invitations list and the paging cursor (lastId, floorId), then
 * firstGet or pullToRefresh update the footer, header and adapter, and first and refreshed pages
 * hand their first item to landlordModel. Saved praises come from a local DAO on a worker thread
 * before the first request, and the first item's voice file is downloaded and played through a
 * DownloadManager and a VoiceRecorder.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.weibo.sdk.android.b.e;
import com.tencent.weibo.sdk.android.c.b;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.audio.PlaybackListener;
import com.zl.bulogame.audio.VoiceRecorder;
import com.zl.bulogame.dao.InvitationPraiseDao;
import com.zl.bulogame.download.DownloadInfo;
import com.zl.bulogame.download.DownloadManager;
import com.zl.bulogame.download.DownloadTask;
import com.zl.bulogame.event.ShareManager2;
import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.InvitationModel;
import com.zl.bulogame.po.InvitationPraiseModel;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.FaceResIds;
import com.zl.bulogame.util.FaceTextUtils;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 跟帖列表
 */
public class NewsInvitationFollow extends BaseActionBarActivity implements View.OnClickListener, View.OnLongClickListener,
		OnScrollListener, OnRefreshListener, IWXAPIEventHandler, b,
		FooterView.OnFooterViewClickListener, LoadingCover.OnCoverClickListener, ShareMenu.OnShareItemClickListener {

	public static final String TAG = NewsInvitationFollow.class.getSimpleName();
	/**
	 * Request code given to the reply screens; onActivityResult switches on the result code alone,
	 * so this value is not checked on return.
	 */
	private static final int REQUEST_COMMENT = 11;
	/**
	 * Result code from a reply screen that makes onActivityResult mark the thread as replied and
	 * reload the list as a refresh.
	 */
	private static final int RESULT_COMMENT_OK = 10;
	/**
	 * The current request kind, one of the LOAD_ constants. LOAD_FAIL means no request is pending,
	 * and HttpHandler.done always returns it there.
	 */
	private int loadState = 0;
	/**
	 * Shows loadingDialog while a WeChat share through shareManager runs and dismisses it when the
	 * share ends.
	 */
	private ShareManager.OnShareListener shareListener;  // 微信分享监听器
	/** 加载状态---首次加载 */
	private static final int LOAD_FIRST = 0;
	/** 加载状态---刷新 */
	private static final int LOAD_REFRESHABLE = 1;
	/** 加载状态---滑动 */
	private static final int LOAD_SLIDABLE = 2;
	/** 加载状态---跟帖赞 */
	private static final int LOAD_INVITATION_ZAN = 3;
	/** 加载状态---收藏 */
	private static final int LOAD_INVITATION_COLLECT = 4;
	/** 加载状态---只看楼主 */
	private static final int LOAD_LANDLORD_ONLY = 5;
	/** 加载状态---分享 */
	private static final int LOAD_SHARE = 6;
	/** 加载状态---投票 */
	private static final int LOAD_VOTE = 7;
	/** 加载状态---举报 */
	private static final int LOAD_REPORT = 8;
	/** 加载状态---空闲(请求结束或无网络) */
	private static final int LOAD_FAIL = -1;
	
	/**
	 * Sent as the flag query parameter: 0 for first and load-more requests, 1 for refresh; done
	 * sets it back to 0 after every response.
	 */
	private int loadFlag; // 加载方向标志
	/**
	 * Paging cursor: tie_id of the last raw item of the newest page, sent as lastid;
	 * landlordAction resets it to 0.
	 */
	private int lastId; // 最后一项的跟帖id
	/**
	 * Floor of that same last item, sent as floorid together with lastId.
	 */
	private int floorId; // 最后一项的楼层
	int discuzId; // 版块id
	int tieId; // 帖子id
	/**
	 * Read from the intent; the value RECIPE selects the alternate list and favorite endpoints.
	 */
	int where;
	/**
	 * Set in HttpHandler.onStart for first loads and used only to log the elapsed time in
	 * firstGet.
	 */
	private long requestStartTime;
	
	private final static int RECIPE = 100;
	
	/**
	 * Three quarters of the screen width in pixels, and the default image size before the width
	 * checks in onCreate.
	 */
	private int scaleWidth;
	/**
	 * Full screen width in pixels, passed to AppUtil.calcScaledSize when sizing reply pictures.
	 */
	private int screenWidth;
	
	private LoadingCover loadingCover;
	private View netWarnView;
	private PullToRefreshListView listView;
	private ShareMenu shareMenu;
	private DisplayImageOptions pictureOptions;
	private DisplayImageOptions portraitOptions;
	private AsyncHttpClient httpClient;
	private HttpHandler httpHandler;
	private LayoutInflater inflater;
	private PauseOnScrollListener pauseScrollListener;
	private FooterView footerView;
	private PullAdapter adapter;
	private OfflineView offlineView;
	/**
	 * Replies in display order and the adapter's only data; filled by parseServerResponse, and its
	 * first entry moves to landlordModel after first and refresh loads.
	 */
	List<InvitationModel> invitations;
	/**
	 * Receives the voice messages 20 and 21 and runs the delayed image release posted in onPause.
	 */
	private MyHandler messageHandler;
	private ImageSize imageSize;
	/**
	 * Popup with reply, praise and report actions; onClick copies the tapped row's position into
	 * the tag of each of its three views.
	 */
	private PopupWindow replyPopup;
	private TextView popupReplyView;
	private TextView popupZanView;
	private TextView popupReportView;
	
	/** 主题标题视图 */
	private TextView titleView;
	/** 回复次数视图 */
	private TextView replyCountView;
	/** 跟帖视图的标题头 */
	private View titleHeader;
	Dialog loadingDialog;
	/** 只看楼主视图 */
	private TextView landlordOnlyView;
	/** 收藏视图 */
	private TextView collectView;
	/** 回复楼主工具栏 */
	private View replyToolbar;
	
	private int replyCount;
	/**
	 * Raw item count of the last parsed page, written by parseServerResponse and read by firstGet
	 * to decide whether more pages exist; done resets it to 0.
	 */
	private int replyIndex;
	/**
	 * 20dp in pixels, given to FaceTextUtils.buildFaceText when reply content is parsed.
	 */
	private int contentPadding;
	/**
	 * True while only the landlord's posts are listed; flips in landlordAction and picks the text
	 * of landlordOnlyView.
	 */
	private boolean landlordOnlyMode;
	private boolean deleted;
	private boolean collected;
	/**
	 * Set once a page comes back short or empty; while true a footer click requests nothing, and
	 * refresh or landlordAction clears it.
	 */
	private boolean allLoaded;
	/**
	 * Set when the first item's audio file is on disk; getView then shows the enabled playback
	 * icon instead of the disabled one.
	 */
	boolean voiceReady;
	/**
	 * Set after a reply was posted; makes the back key return result 12.
	 */
	private boolean replied;
	private boolean voteDone; // 是否已经投票

	private String title;
	private String voteOption;
	private String shareUrl;
	private String shareImageUrl;
	
	// 验证用户登录信息的接口
	private UserManager userManager;
	/**
	 * Status of the response being handled: a parser stores the server's code, onFailure stores 1,
	 * and done resets it to -1 after dispatching.
	 */
	private int resultCode = -1;
	
	/**
	 * First item of a first or refreshed page, removed from invitations; reply-to-landlord targets
	 * it, and whether it is set changes how the retry banner and refresh build their requests.
	 */
	private InvitationModel landlordModel;
	/**
	 * Each praise icon view mapped to the topic id of the row it last showed; getView overwrites
	 * the entry when a view is reused, and parsePraiseResponse scans it to mark the praised floor.
	 */
	private Map<ImageView, Integer> praiseIconMap;
	/**
	 * Same mapping for the praise count views, used to write the new count after a praise
	 * succeeds.
	 */
	private Map<TextView, Integer> praiseCountViewMap;
	/**
	 * Topic ids the user has praised: loaded from praiseDao at start, added in zanAction before
	 * the request, and removed again when the server refuses the praise.
	 */
	SparseArray<InvitationPraiseModel> praisedTopics;
	/**
	 * Every row view the adapter has inflated; used to reset voice indicators and to recycle
	 * portraits in onPause, and cleared in onDestroy.
	 */
	HashSet<View> itemViews;
	
	
	private AudioListenerImpl voiceListener;
	/**
	 * Plays the voice file; play requests go to its handler as MSG_PLAY messages carrying the file
	 * path as obj.
	 */
	private VoiceRecorder voicePlayer;
	/**
	 * From the from_notification extra; when set, home and back open Plaza, and back also clears
	 * unread_count_sms.
	 */
	private boolean fromNotification;	// 来自通知
	
	AlphaAnimation fadeInAnimation; // 动画
	private ShareManager2 shareHelper;
	private ClipboardManager clipboard;
	private DownloadProgressReceiver downloadReceiver;
	
	InvitationPraiseDao praiseDao;
	DownloadManager downloadManager;
	private ShareManager shareManager;
	
	
	
	/**
	 * Builds the views and helpers, reads the ids and where from the intent and registers the
	 * download receiver, then loads saved praises on a worker thread before the first request.
	 * loadState starts at LOAD_FIRST, so that first loadDataFromServer fetches the first page.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_invitation_follow);
		userManager = new UserManager(getApplicationContext());
		shareHelper = new ShareManager2(this);
		shareManager = new ShareManager(getApplicationContext());
		
		contentPadding = AppUtil.dipToPx(this, 20);
		// Example: a 1080-pixel-wide screen gives 810 here.
		scaleWidth=(int) (getResources().getDisplayMetrics().widthPixels*0.75);
		
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		Logger.debug(TAG,"scalewidth"+scaleWidth);
		inflater = getLayoutInflater();
		adapter = new PullAdapter();
		invitations = new ArrayList<InvitationModel>();
		// 接收帖子的ID
		where = getIntent().getIntExtra("where", 0);
		tieId = getIntent().getIntExtra("tie_id", 0);
		discuzId = getIntent().getIntExtra("discuz_id", 0);
		
		fromNotification = getIntent().getBooleanExtra("from_notification", false);
		
		// 网络图片显示尺寸
		imageSize = new ImageSize(scaleWidth, scaleWidth);
		
		// Shared client; most requests install the cookie store from Global just before sending.
		httpClient = SingtonAsyncHttpClient.getInstance();
		httpHandler = new HttpHandler(this);
		
		praiseIconMap = new HashMap<ImageView, Integer>();
		praiseCountViewMap = new HashMap<TextView, Integer>();
		praisedTopics = new SparseArray<InvitationPraiseModel>();
		praiseDao = new InvitationPraiseDao(this);
		itemViews = new HashSet<View>();
		
		portraitOptions = buildPortraitOptions();
		pictureOptions = buildPictureOptions();
		// Pauses image loading during touch scroll and fling; firstGet removes it from the list
		// once all pages are loaded and puts it back otherwise.
		pauseScrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true, footerView);
		messageHandler = new MyHandler(this);
		
		voiceListener = new AudioListenerImpl();
		voicePlayer = new VoiceRecorder(getApplicationContext());
		voicePlayer.setListener(voiceListener);
		
		fadeInAnimation = new AlphaAnimation(0.0f, 1.0f); 
		fadeInAnimation.setDuration(500);
		
		clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// 下载文件管理
		downloadManager = new DownloadManager(getApplicationContext());
		// 下载进度及完成状态监听
		IntentFilter filter = new IntentFilter();
		// Only the complete extra of these broadcasts changes any state; see
		// DownloadProgressReceiver.
		filter.addAction("com.zl.bulogame.action.DOWNLOAD_SUSPEND");
		filter.addAction("com.zl.bulogame.action.DOWNLOAD_PROGRESS");
		filter.addAction("com.zl.bulogame.action.DOWNLOAD_COMPLETE");
		filter.addAction("com.zl.bulogame.action.DOWNLOAD_START");
		downloadReceiver = new DownloadProgressReceiver();
		registerReceiver(downloadReceiver, filter);
		// 获取屏幕分辨率尺寸
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Widths above 320 and up to 720 pixels use 200 by 200; other widths keep the scaleWidth
		// square, e.g. 1080 keeps 810 by 810.
		if (dm.widthPixels>480 && dm.widthPixels<=720) {
			imageSize = new ImageSize(200, 200);
		} else if(dm.widthPixels>320 && dm.widthPixels <= 480){
			imageSize = new ImageSize(200, 200);
		}
		
		// loadingDialog is created further down; these callbacks only run once a share is started
		// later, after onCreate has finished.
		shareListener = new ShareManager.OnShareListener() {
			
			@Override
			public void onShareStart() {
				loadingDialog.show();
			}
			
			@Override
			public void onShareFinish() {
				loadingDialog.dismiss();
			}
		};
		
		actionBar.setTitle("跟帖");
		
		// 标题头
		titleHeader = inflater.inflate(R.layout.news_invitation_follow_title, null);
		// Hidden until setInvitationTitle fills it on a first successful or deleted-thread load.
		titleHeader.setVisibility(View.GONE);
		netWarnView = findViewById(R.id.layout_net_warn);
		netWarnView.setOnClickListener(this);
		titleView = (TextView) titleHeader.findViewById(R.id.title);
		replyCountView = (TextView) titleHeader.findViewById(R.id.reply_count);
		collectView = (TextView) titleHeader.findViewById(R.id.tv_collect);
		collectView.setOnClickListener(this);
		landlordOnlyView = (TextView) titleHeader.findViewById(R.id.tv_landlord_only);
		landlordOnlyView.setOnClickListener(this);
		// Also used by shareHelper and shareListener as the progress dialog for shares; touches
		// outside it do not close it.
		loadingDialog = new Dialog(this, R.style.theme_dialog);
		View view = View.inflate(this, R.layout.loading_data_dialog, null);
		loadingDialog.setContentView(view);
		loadingDialog.setCanceledOnTouchOutside(false);
		
		shareHelper.setProgressDialog(loadingDialog);
		// 视图加载封面
		loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
		loadingCover.setOnCoverClickListener(this);
		// The cover shows loading until firstGet calls onFinish or a failure calls onFailed;
		// clicking it in the failed state retries.
		loadingCover.onStart();
		// 底部加载指示
		footerView = (FooterView) inflater.inflate(R.layout.footer_view, null);
		footerView.setOnFooterViewListener(this);
		footerView.startLoading();
		// 主列表
		listView = (PullToRefreshListView) findViewById(R.id.list);
		// Header and footer are added before setAdapter; the adapter's own positions, which rows
		// use as view tags, do not count them.
		listView.getRefreshableView().addHeaderView(titleHeader);
		listView.getRefreshableView().addFooterView(footerView);
		listView.setOnRefreshListener(this);
		listView.setOnScrollListener(pauseScrollListener);
		listView.setAdapter(adapter);
		// 网络状态提示
		offlineView = (OfflineView) inflater.inflate(R.layout.alert_offline_dialog, null);
		// 分享菜单
		shareMenu = (ShareMenu) findViewById(R.id.layout_share);
		shareMenu.setOnShareItemClickListener(this);
		
		// 回复操作窗口
		view = inflater.inflate(R.layout.invitation_reply_toolbar, null);
		// Measuring the toolbar here gives the popup a measured width, which onClick subtracts to
		// place it left of the tapped view.
		AppUtil.measureView(view);
		popupReplyView = (TextView) view.findViewById(R.id.tv_popup_reply);
		popupReplyView.setOnClickListener(this);
		popupReportView = (TextView) view.findViewById(R.id.tv_popup_report);
		popupReportView.setOnClickListener(this);
		popupZanView = (TextView) view.findViewById(R.id.tv_popup_zan);
		popupZanView.setOnClickListener(this);
		replyPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		replyToolbar = findViewById(R.id.layout_reply_toolbar);
		replyToolbar.setOnClickListener(this);
		ShareSDK.initSDK(this);
		
		// Saved praises are read before the first request so the first rows bind with the right
		// praise icons; the request itself is posted back to the UI thread.
		ThreadPool.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				List<InvitationPraiseModel> models = praiseDao.loadPraises(discuzId, tieId);
				for(InvitationPraiseModel model : models) {
					praisedTopics.put(model.getTopicId(), model);
				}
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						loadDataFromServer();
					}
				});
			}
		});
	}
	
	/**
	 * Inflates the thread menu, pins the reply-to-landlord item to the action bar and hides the
	 * share item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_invitation_detail, menu);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_reply_owner), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		menu.findItem(R.id.action_share).setVisible(false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Opening from a notification starts Plaza before the default home handling runs.
				if (fromNotification) {
					Intent intent = new Intent(getApplicationContext(), Plaza.class);
					startActivity(intent);
				}
				break;
			case R.id.action_reply_owner:
				replyLandlord();
				break;
			case R.id.action_share:
				if (shareMenu.getVisibility() == View.VISIBLE) {
					shareMenu.setVisibility(View.GONE);
				} else {
					shareMenu.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ShareSDK.stopSDK(this);
		ViewUtil.recycleView(listView);
		itemViews.clear();
		// Releasing both handlers drops their activity reference, so a response or message
		// arriving after this point returns without touching the views.
		messageHandler.release();
		httpHandler.release();
		unregisterReceiver(downloadReceiver);
		if (voicePlayer != null) {
			voicePlayer.release();
		}
		System.gc();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume and the delayed task in onPause flip imagesCached between them. From false:
		// resume sets true; pause, 500 ms later, releases images and sets false; the next resume
		// sees false, rebinds the rows so images reload, and sets true. If resume comes within 500
		// ms of pause it finds true and sets false, and the delayed task then just sets true, so
		// nothing is released or rebound.
		if (!imagesCached) {
			if (itemViews.size() > 0) {
				adapter.notifyDataSetChanged();
			}
			imagesCached = true;
		} else {
			imagesCached = false;
		}
		AppUtil.executeAsync(getApplicationContext(), TAG, "resume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The release recycles every row's portrait and removes each post picture from
		// ImageLoader's memory cache, so the next rebind loads them again.
		messageHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// 释放头像图片, 并将帖子图片移出内存缓存
				if (imagesCached) {
					for (View view : itemViews) {
						ViewHolder holder = (ViewHolder) view.getTag();
						ViewUtil.recycleView(holder.portrait);
					}
					for (InvitationModel model : invitations) {
						Bitmap bitmap = ImageLoader.getInstance().getMemoryCache().get(model.getPicture());
						Logger.debug(TAG, "内存图片" + bitmap);
						MemoryCacheUtils.removeFromCache(model.getPicture(), ImageLoader.getInstance().getMemoryCache());
					}
					imagesCached = false;
				} else {
					imagesCached = true;
				}
			}
		}, 500);
		// Broadcasts UPDATE_USERINFO with reload set on every pause, the same broadcast
		// updateUserinfo sends after a post.
		Intent intent = new Intent("com.zl.bulogame.action.UPDATE_USERINFO");
		intent.putExtra("reload", true);
		sendBroadcast(intent);
		
		AppUtil.executeAsync(getApplicationContext(), TAG, "pause");
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Logger.debug(TAG, "帖子对象回收");
	}
	
	/**
	 * Only RESULT_COMMENT_OK is handled, whatever the request code: the thread is marked replied,
	 * the cached topic count goes up by one and the list reloads as a refresh.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
			case RESULT_COMMENT_OK:
				replied = true;
				allLoaded = false;
				// allLoaded and loadState are set before loadDataFromServer, which builds the
				// refresh URL from that state.
				loadState = LOAD_REFRESHABLE;
				listView.setRefreshing();
				updateUserinfo();
				loadDataFromServer();
				break;
		}
	}
	
	/**
	 * 收藏处理
	 */
	private void collectAction() {
		// The collect request is sent only when AppUtil.shouldShowImproveProfile accepts the login
		// status; otherwise the login screen opens.
		userManager.checkLogin(null, new UserManager.LoginVerifyListener() {
			@Override
			public void verify(int status) {
				if (AppUtil.shouldShowImproveProfile(status)) {
					collectReq();
				} else {
					Intent intent = AppUtil.createLoginIntent(getApplicationContext());
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * 只看楼主处理
	 */
	private void landlordAction() {
		// Entering landlord-only mode needs an idle state; any other call, including one made
		// while a request is pending, goes back to the full list. The cursor returns to 0 either
		// way so the chosen list starts from its first page.
		if (loadState == -1 && !landlordOnlyMode) {
			Logger.debug(TAG, "只看楼主");
			loadState = LOAD_LANDLORD_ONLY;
			landlordOnlyMode = true;
		} else {
			loadState = LOAD_FIRST;
			landlordOnlyMode = false;
		}
		lastId = 0;
		floorId = 0;
		allLoaded = false;
		loadDataFromServer();
	}
	
	/**
	 * 举报操作
	 */
	private void reportAction() {
		// Runs only when idle. Its outcome is shown by parseReportResponse; done has no report
		// branch and only returns the state to idle.
		if (loadState == LOAD_FAIL) {
			loadState = LOAD_REPORT;
			String URL = "http://api.example/invitaion/jubao?discuz_id=" + discuzId + "&topic_id=" + tieId + "&type=0";
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.get(URL, httpHandler);
			Logger.debug(TAG, "url = " + URL);
		}
	}
	
	/**
	 * 回复楼主操作处理
	 */
	private void replyLandlord() {
		// Allowed when the list has items or landlordModel is set, but the reply intent reads its
		// target only from landlordModel.
		if (invitations != null && invitations.size() > 0 || landlordModel != null) {
			final InvitationModel model = landlordModel;
			userManager.checkLogin(null, new UserManager.LoginVerifyListener() {
				@Override
				public void verify(int status) {
					if (AppUtil.shouldShowImproveProfile(status)) {
						Intent intent = new Intent("com.zl.bulogame.jiankang.action.REPLY_INVITATION");
						/** 版块id */
						intent.putExtra("discuz_id", discuzId);
						/** 帖子id */
						intent.putExtra("topic_id", tieId);
						/** 被回复用户id */
						intent.putExtra("to_uid", model.getUserId());
						/** 被回复用户昵称 */
						intent.putExtra("to_user_name", model.getNickname());
						startActivityForResult(intent, REQUEST_COMMENT);
					} else {
						Intent intent = AppUtil.createLoginIntent(getApplicationContext());
						startActivity(intent);
					}
				}
			});
			if (shareMenu.getVisibility() == View.VISIBLE) {
				shareMenu.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * 点赞响应
	 */
	private void zanAction(InvitationModel model) {
		Logger.debug(TAG, "赞一下");
		// Skips floors already in praisedTopics and any call while another request is pending. The
		// entry is added before the request, so a second tap is ignored; parsePraiseResponse
		// removes it if the server refuses.
		if (praisedTopics.get(model.getTopicId()) == null && loadState == LOAD_FAIL) {
			loadState = LOAD_INVITATION_ZAN;
			// 本地保存
			InvitationPraiseModel p = new InvitationPraiseModel();
			p.setInvitationId(tieId);
			p.setTopicId(model.getTopicId());
			praisedTopics.put(model.getTopicId(), p);
			
			String url = "http://api.example/topic/like" + "?discuz_id=" + discuzId + "&topic_id=" + tieId
					+ "&floor=" + model.getTopicId();
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.get(url, httpHandler);
			Logger.debug(TAG, "url = " + url);
		}
	}
	
	/**
	 * 更新缓存中的用户信息(发帖数), 并通知界面刷新
	 */
	private void updateUserinfo() {
		// Runs on a worker thread: adds one to the cached topic count, creating an empty Userinfo
		// when none is cached, then broadcasts so listeners reload it.
		ThreadPool.getInstance().execute(new Runnable() {
			public void run() {
				Userinfo userinfo = Global.get().getUserinfo();
				if (userinfo == null) {
					userinfo = new Userinfo();
				}
				// 更新发帖数
				userinfo.setTopic_num(userinfo.getTopic_num() + 1);
				Global.get().updateUserInfo(userinfo);
				// 通知更新ui
				Intent intent = new Intent("com.zl.bulogame.action.UPDATE_USERINFO");
				intent.putExtra("reload", true);
				sendBroadcast(intent);
			}
		});
	}
	
	/**
	 * Sends the request that matches loadState; callers set the state first, and httpHandler later
	 * dispatches the response by that same state. Without network the failure is shown in the way
	 * that fits the state and the state goes straight back to idle.
	 */
	final void loadDataFromServer() {
		if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
			switch (loadState) {
			case LOAD_FIRST:
			case LOAD_LANDLORD_ONLY:
			case LOAD_SLIDABLE:
				footerView.stopLoading("无法检测到可用网络");
				break;
			case LOAD_REFRESHABLE:
				listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
				listView.onRefreshComplete();
				ToastUtil.show(getApplicationContext(), "无法检测到可用网络");
				break;
			case LOAD_VOTE:
				ToastUtil.show(getApplicationContext(), "无法检测到可用网络");
				break;
			}
			// In every no-network case the warning banner is shown and the cover marked failed;
			// tapping the banner retries.
			netWarnView.setVisibility(View.VISIBLE);
			loadingCover.onFailed();
			loadState = LOAD_FAIL;
		} else {
			String URL = null;
			switch (loadState) {
			case LOAD_SLIDABLE:
			case LOAD_FIRST:
				// 首次加载或加载更多
				loadFlag = 0;
				URL = obtainUrl();
				break;
			case LOAD_REFRESHABLE:
				loadFlag = 1;
				// Once landlordModel is set, a refresh asks from lastid 0 and floorid 0, with flag
				// 1. The paging cursor is put back once the URL is built, so a refresh that fails
				// leaves load-more where it was; a refreshed page sets it again.
				int pageId = lastId, pageFloor = floorId;
				if (landlordModel != null) {
					lastId = 0;
					floorId = 0;
				}
				URL = obtainUrl();
				lastId = pageId;
				floorId = pageFloor;
				break;
			// Sends voteOption as the option parameter, so it must be set before a vote request.
			case LOAD_VOTE:
				URL = "http://api.example/invitaion/sumbit_vote?discuz_id=" + discuzId + "&topic_id="
						+ tieId + "&option=" + voteOption;
				break;
			// Same URL as a first load with only=1 added; landlordAction has already reset the
			// cursor.
			case LOAD_LANDLORD_ONLY:
				URL = obtainUrl() + "&only=" + 1;
				break;
			}
			Logger.debug(TAG, "url = " + URL);
			
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.get(URL, httpHandler);
			
		}
	}

	/**
	 * Builds the list URL from the current fields. Example: tieId 5, discuzId 3, loadFlag 0 and a
	 * reset cursor give topic_id=5&discuz_id=3&flag=0&lastid=0&floorid=0; where equal to RECIPE
	 * switches the endpoint.
	 */
	private String obtainUrl() {
		String url = where == RECIPE ? "http://api.example/invitaion/get_tie_item_haha"
				: "http://api.example/invitaion/get_tie_item_v5";
		return url + "?topic_id=" + tieId
				+ "&discuz_id=" + discuzId + "&flag=" + loadFlag + "&lastid=" + lastId + "&floorid=" + floorId;
	}
	
	/**
	 * 刷新主列表语音条目的播放状态
	 */
	private void initVoiceIndicator() {
		// Resets the playback icon only on the row bound to position 0, matching the voice button,
		// which always plays the first item's audio.
		for (View view : itemViews) {
			ViewHolder holder = (ViewHolder) view.getTag();
			// The tag holds the row's bound position, set in getView.
			if ((Integer)holder.voiceIndicator.getTag() == 0) {
				holder.voiceIndicator.setImageResource(R.drawable.ic_voice_playback);
			}
		}
	}
	
	/**
	 * 设置标题头信息
	 */
	private void setInvitationTitle() {
		// Title and reply count are set only on a first load; later loads update only the
		// landlord-only label. A deleted thread shows the deleted text instead of title and count.
		if (loadState == LOAD_FIRST) { // 仅第一次加载的时候显示
			StringBuilder ss = new StringBuilder();
			if (!deleted) {
				// A title sent as the literal string null is treated like an empty one.
				if (title != null && !title.equals("null") && !"".equals(title)) {
					ss.append(title);
				}
				replyCountView.setText(replyCount + "回复");
			} else {
				ss.append("该帖子已被删除");
			}
			titleView.setText(FaceTextUtils.buildFaceText(getApplicationContext(), ss.toString(),
					AppUtil.dipToPx(getApplicationContext(), 16)));
			titleHeader.setVisibility(View.VISIBLE);
		}
		String s = landlordOnlyMode ? "查看全部" : "只看楼主";
		landlordOnlyView.setText(s);
	}
	
	/**
	 * Pull-down refresh clears allLoaded and requests with flag 1; ImageLoader is resumed in case
	 * the pause-on-scroll listener left it paused.
	 */
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		allLoaded = false;
		loadState = LOAD_REFRESHABLE;
		ImageLoader.getInstance().resume();
		loadDataFromServer();
	}
	
	/**
	 * Maps share menu ids to actions. WeChat, QQ and QZone shares start only when no request is
	 * pending; 105 and 108 only log.
	 */
	@Override
	public void onShareItemClick(int id) {
		switch (id) {
		case 101:
			Logger.debug(TAG, "微信好友");
			if (loadState == LOAD_FAIL) {
				shareManager.share(ShareManager.PlatformName.WECHAT_SESSION, discuzId, tieId, shareListener);
			}
			break;
		case 102:
			Logger.debug(TAG, "微信朋友圈");
			if (loadState == LOAD_FAIL) {
				shareManager.share(ShareManager.PlatformName.WECHAT_TIMELINE, discuzId, tieId, shareListener);
			}
			break;
		case 103:
			Logger.debug(TAG, "收藏");
			collectAction();
			break;
		case 104:
			Logger.debug(TAG, "举报");
			reportAction();
			break;
		case 105:
			Logger.debug(TAG, "回复");
			break;
		case 106:
			Logger.debug(TAG, "健康好友");
			Intent intent = new Intent(getApplicationContext(), ShareSession.class);
			intent.putExtra("discuzId", discuzId);
			intent.putExtra("topicId", tieId);
			intent.putExtra("shareTitle", title);
			startActivity(intent);
			break;
		case 107:
			Logger.debug(TAG, "QQ好友");
			if (loadState == LOAD_FAIL) {
				shareHelper.sharePost(QQ.NAME, discuzId, tieId);
			}
			break;
		case 108:
			Logger.debug(TAG, "QQ微博");
			break;
		case 109:
			Logger.debug(TAG, "QQ空间");
			if (loadState == LOAD_FAIL) {
				shareHelper.sharePost(QZone.NAME, discuzId, tieId);
			}
			break;

		}
	}
	
	/**
	 * Long press on reply content copies its text to the clipboard; returning true consumes the
	 * press so no click follows.
	 */
	@Override
	public boolean onLongClick(View v) {
		TextView textView = (TextView) v;
		clipboard.setText(textView.getText());
		ToastUtil.show(this, "内容已被复制", 0);
		return true;
	}
	
	/**
	 * Handles clicks from the header, banner, popup and every list row; row views carry their
	 * adapter position or model in their tag, set in getView.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_net_warn:
			netWarnView.setVisibility(View.GONE);
			footerView.startLoading();
			// A retry after a failure picks a first load until landlordModel exists, then a
			// load-more from the current cursor; otherwise the pending state is requested again.
			if (loadState == LOAD_FAIL) {
				loadState = landlordModel == null ? LOAD_FIRST : LOAD_SLIDABLE;
			}
			loadDataFromServer();
			break;
		case R.id.layout_reply_toolbar: // 回复楼主
			replyLandlord();
			break;
		case R.id.layout_zan: // 赞一下
			zanAction(invitations.get((Integer) v.getTag()));
			break;
		case R.id.iv_collect: // 收藏
			collectAction();
			break;
		case R.id.replier_portrait: // 回复者头像
			final InvitationModel im = (InvitationModel) v.getTag();
			userManager.checkLogin(null, new UserManager.LoginVerifyListener() {
				@Override
				public void verify(int status) {
					if (AppUtil.shouldShowImproveProfile(status)) {
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(), ChatSession.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.putExtra("fuid", im.getUserId());
						intent.putExtra("nickname", im.getNickname());
						intent.putExtra("gender", im.getGender());
						intent.putExtra("face", im.getFace());
						startActivity(intent);
					} else {
						Intent intent = AppUtil.createLoginIntent(getApplicationContext());
						startActivity(intent);
					}
				}
			});
			break;
		case R.id.layout_voice: // 语音播放
			// The voice button always plays the first item's audio. Playback starts only when the
			// download record is complete and the file exists; otherwise the tap does nothing.
			String audioUrl = invitations.get(0).getAudio();
			String audioFileName = audioUrl.substring(audioUrl.lastIndexOf("/") + 1);
			File audioFile = new File(AppUtil.getStorageDir(getApplicationContext(), "audio"), audioFileName);
			DownloadInfo d = downloadManager.getDownloadInfo(audioUrl);
			if (d != null && d.getStatus() == DownloadInfo.STATUS_COMPLETE && audioFile.exists()) {
				Logger.debug(TAG, "语音文件存在");
				voicePlaying = true;
				Handler handler = voicePlayer.getHandler();
				Message message = handler.obtainMessage(VoiceRecorder.MSG_PLAY);
				message.obj = audioFile.getAbsolutePath();
				handler.sendMessage(message);
				ImageView iv = (ImageView) ((RelativeLayout)v).findViewById(R.id.iv_voice_indicator);
				iv.setImageResource(R.drawable.ic_voice_wave);
			}
			break;
		case R.id.iv_reply: // 回复
		case R.id.reply_date: // 回复时间
		case R.id.layout_reply: // 回复
			// The tapped row's position tag goes to all three popup actions so reply, report and
			// praise know their row.
			popupReplyView.setTag(v.getTag());
			popupReportView.setTag(v.getTag());
			popupZanView.setTag(v.getTag());
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			Logger.debug(TAG, "x = " + location[0] + "y = " + location[1]);
			Logger.debug(TAG, "width = " + replyPopup.getContentView().getMeasuredWidth());
			// Places the popup left of the tapped view and slightly above it. Example: a view at x
			// 600 with a 300-pixel popup on a density-2 screen gives x 600 - 300 - 8 = 292.
			replyPopup.showAtLocation((View) listView.getParent().getParent(), Gravity.NO_GRAVITY,
					location[0] - replyPopup.getContentView().getMeasuredWidth() - AppUtil.dipToPx(getApplicationContext(), 4),
					location[1] - AppUtil.dipToPx(getApplicationContext(), 6));
			break;
		case R.id.reply_picture_sub: // 跟帖图片
			/*
			 * 根据传过来的URL,显示大图
			 */
			if (ToastUtil.isValidUrl((String) v.getTag())) {
				// Opens the full-size viewer with this single picture URL, taken from the tag
				// getView set.
				Intent intent = new Intent(this, HDImagePreview.class);
				intent.putExtra("images", new String[] { (String) v.getTag() });
				intent.putExtra("position", 0);
				startActivity(intent);
			}
			break;
		case R.id.tv_popup_report: // 举报
			reportAction();
			replyPopup.dismiss();
			break;
		case R.id.tv_popup_reply: // 回复
			reply((Integer) popupReplyView.getTag());
			replyPopup.dismiss();
			break;
		case R.id.tv_popup_zan: // 赞
			zanAction(invitations.get((Integer)v.getTag()));
			replyPopup.dismiss();
			break;
		case R.id.tv_landlord_only: // 只看楼主
			landlordAction();
			break;
		case R.id.tv_collect: // 收藏
			collectAction();
			break;
		}
	}
	
	/**
	 * Retries the first load from the failed cover, only when no request is pending.
	 */
	@Override
	public void onCoverClick() {
		if (loadState == LOAD_FAIL) {
			loadState = LOAD_FIRST;
			netWarnView.setVisibility(View.GONE);
			loadingCover.onStart();
			loadDataFromServer();
		}
	}
	
	/**
	 * Load-more by footer tap: only after the first load, only while pages remain, and only when
	 * idle.
	 */
	@Override
	public void onFooterViewClick() {
		if (loadState != LOAD_FIRST && allLoaded == false) {
			if (loadState == LOAD_FAIL) {
				loadState = LOAD_SLIDABLE;
				footerView.startLoading();
				loadDataFromServer();
			}
		}
	}
	
	/**
	 * While the reply popup is open, a touch on the activity window only closes it and is not
	 * passed on to the views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (replyPopup.isShowing()) {
			replyPopup.dismiss();
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}
	
	/**
	 * 收藏动作
	 */
	final void collectReq() {
		// Skips when a collect request is pending, the thread is already collected, or it was
		// deleted; the share menu closes in every case.
		if (loadState != LOAD_INVITATION_COLLECT) {
			if (!collected && !deleted) {
				loadState = LOAD_INVITATION_COLLECT;
				String url = null;
				if (where == RECIPE) {
					url = "http://api.example/user/favorite/add_topic_haha";
				} else {
					url = "http://api.example/user/favorite/add_topic";
				}
				httpClient.get(url + "?topic_id=" + tieId + "&discuz_id=" + discuzId, httpHandler);
				Logger.debug(TAG, "url = " + url);
			}
		}
		shareMenu.setVisibility(View.GONE);
	}

	/**
	 * Toasts success or failure of the Tencent Weibo share according to c() on the state cast to
	 * e.
	 */
	@Override
	public void onResult(Object state) {
		if (((e)state).c()) {
			ToastUtil.show(this, "腾讯微博分享成功");
		} else {
			ToastUtil.show(this, "腾讯微博分享失败");
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// An open share menu takes the key first and is just closed.
		if (shareMenu.getVisibility() == View.VISIBLE) {
			shareMenu.setVisibility(View.GONE);
		} else {
			// After a reply was posted, back gives the caller result 12 before this activity
			// finishes.
			if (replied && keyCode == KeyEvent.KEYCODE_BACK) {
				setResult(12);
				finish();
			}
			// Back from a notification opens Plaza, clears the unread SMS count and finishes
			// instead of the default back handling.
			if (keyCode == KeyEvent.KEYCODE_BACK && fromNotification) {
				startActivity(new Intent(getApplicationContext(), Plaza.class));
				Prefs.putInt("unread_count_sms", 0);
				finish();
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		}
		return handled;
	}
	
	/**
	 * Only playback finish is used: it clears voicePlaying and sends message 20, which MyHandler
	 * turns into an indicator reset on the thread that created messageHandler.
	 */
	private class AudioListenerImpl implements PlaybackListener {
		
		@Override
		public void onRecordStart(boolean success) {
			
		}

		@Override
		public void onRecordStop(String filename, long elapsed) {
			
		}

		@Override
		public void onPlaybackFinish() {
			Logger.debug(TAG, "语音播放完毕");
			voicePlaying = false;
			messageHandler.sendEmptyMessage(20);
		}
		
	}
	
	/**
	 * Flipped by onResume and the delayed task in onPause; see onResume for the sequence.
	 */
	boolean imagesCached;
	/**
	 * True from a voice tap until playback finishes; while set, getView shows the wave icon on
	 * rows with audio.
	 */
	private boolean voicePlaying;
	
	/**
	 * Portrait options: reset the view, cache in memory and on disk, a square placeholder while
	 * loading and a fail image for errors and empty URIs.
	 */
	private DisplayImageOptions buildPortraitOptions() {
		return new DisplayImageOptions.Builder()
		  .resetViewBeforeLoading()
		  .bitmapConfig(Bitmap.Config.ARGB_8888)
		  .cacheInMemory()
		  .cacheOnDisc()
		  .showStubImage(R.drawable.ic_load_image_square_default)
		  .showImageOnFail(R.drawable.ic_load_image_square_fail)
		  .showImageForEmptyUri(R.drawable.ic_load_image_square_fail)
		  .build();
	}
	
	/**
	 * Picture options: transparent placeholder and IN_SAMPLE_INT scaling, cached in memory and on
	 * disk.
	 */
	private DisplayImageOptions buildPictureOptions() {
		return new DisplayImageOptions.Builder()
		  .bitmapConfig(Bitmap.Config.ARGB_8888)
		  .cacheInMemory()
		  .cacheOnDisc()
		  .showStubImage(R.drawable.transparent_background)
		  .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		  .build();
	}
	
	/**
	 * Only logs scroll states; the list is given pauseScrollListener as its scroll listener, not
	 * this activity.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			Logger.debug(TAG, "SCROLL_STATE_TOUCH_SCROLL");
			break;
		case OnScrollListener.SCROLL_STATE_FLING: 
			Logger.debug(TAG, "SCROLL_STATE_FLING");
			break;
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}
	
	/**
	 * Reacts only to broadcasts with the complete extra set, by sending message 21 so MyHandler
	 * marks the voice ready; start and suspend actions are only logged. Any completed download
	 * counts, not just the voice file.
	 */
	private class DownloadProgressReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean complete = intent.getBooleanExtra("complete", false);
			if ("com.zl.bulogame.action.DOWNLOAD_START".equals(intent.getAction())) {
				Logger.debug(TAG, "接收到任务开始广播");
			} else if ("com.zl.bulogame.action.DOWNLOAD_SUSPEND".equals(intent.getAction())) {
				Logger.debug(TAG, "接收到暂停广播");
			}
			if (complete) {
				Logger.debug(TAG, "接收到完成广播");
				messageHandler.sendEmptyMessage(21);
			}
		}
	}

	/**
	 * The single response handler for all requests. It reads activity.loadState to choose the
	 * parser and the follow-up, then done puts the activity back to idle. release in onDestroy
	 * clears the activity so later callbacks return early.
	 */
	private static class HttpHandler extends JsonHttpResponseHandler {

		private NewsInvitationFollow activity;

		public HttpHandler(NewsInvitationFollow activity) {
			this.activity = activity;
		}

		/**
		 * Records the start time only for first loads.
		 */
		@Override
		public void onStart() {
			if (activity == null) {
				return;
			}
			if (activity.loadState == LOAD_FIRST) {
				activity.requestStartTime = System.currentTimeMillis();
				Logger.debug(TAG, "请求时间" + System.currentTimeMillis());
			}
		}

		// 成功时的回调
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			if (activity == null) {
				return;
			}
			try {
				// loadState must stay unchanged between sending a request and this callback, since
				// it alone picks the parser.
				switch (activity.loadState) {
				case LOAD_FIRST:
					activity.parseServerResponse(response);
					break;
				case LOAD_REFRESHABLE:
					activity.parseServerResponse(response);
					break;
				case LOAD_SLIDABLE:
					activity.parseServerResponse(response);
					break;
				case LOAD_INVITATION_ZAN:
					activity.parsePraiseResponse(response);
					break;
				case LOAD_INVITATION_COLLECT:
					activity.parseCollectResponse(response);
					break;
				case LOAD_LANDLORD_ONLY: // 只看楼主
					activity.parseServerResponse(response);
					break;
				case LOAD_SHARE: // 分享
					activity.parseShareResponse(response);
					break;
				case LOAD_VOTE: // 投票
					activity.parseVoteResponse(response);
					break;
				case LOAD_REPORT: // 举报
					activity.parseReportResponse(response);
					break;
				}
				done();
			} catch (JSONException e) {
				e.printStackTrace();
				// A missing or mistyped field in any parser lands here. onFailure then sets
				// resultCode to 1, and done takes the failure path of firstGet or the
				// per-state toast.
				onFailure(e, "");
			}
		}

		// 失败时的回调
		@Override
		public void onFailure(Throwable error, String content) {
			// Marks the request failed with result 1 so done takes the failure path of the current
			// state.
			error.printStackTrace();
			if (activity == null) {
				return;
			}
			activity.resultCode = 1;
			done();
		}

		// 访问完成时的回调: async-http 1.4.4 calls onFinish before onSuccess/onFailure (it parses
		// JSON on a thread of its own), so this runs after them instead.
		private void done() {
			if (activity == null) {
				return;
			}
			// States without a case here (share, vote, report) need no follow-up; their parsers
			// already showed the result.
			switch (activity.loadState) {
			case LOAD_FIRST:
			case LOAD_LANDLORD_ONLY:
				activity.firstGet();
				break;
			case LOAD_REFRESHABLE:
				activity.pullToRefresh();
				break;
			case LOAD_SLIDABLE:
				activity.firstGet();
				break;
			case LOAD_INVITATION_ZAN:
				if (activity.resultCode == 0) {
					ToastUtil.show(activity, "赞+1");
				} else {
					ToastUtil.show(activity, "赞操作失败");
				}
				break;
			case LOAD_INVITATION_COLLECT:
				activity.handleCollect();
				break;
			}
			// Every handled response ends here, so the next action sees an idle state and reset
			// result and page counters.
			activity.loadState = LOAD_FAIL;
			activity.resultCode = -1;
			activity.replyIndex = 0;
			activity.loadFlag = 0;
		}
		
		public void release() {
			activity = null;
		}

	};
	
	/**
	 * Parses a page of replies when ret is 0: stores title and reply count, builds models from
	 * items with state 0 or 1, moves the paging cursor to the last raw item, then merges the
	 * models into invitations by loadState. A missing field throws JSONException, which
	 * HttpHandler.onSuccess turns into a failure.
	 */
	protected void parseServerResponse(JSONObject response) throws JSONException {
		String msg = response.getString("msg");
		resultCode = response.getInt("ret");
		Logger.debug(TAG, "帖子详情reqStatus = " + resultCode);
		Logger.debug(TAG, "帖子详情" + "msg = " + msg);
		if (resultCode == 0) { // 正常
			List<InvitationModel> models = new ArrayList<InvitationModel>();
			JSONObject jsonResult = response.getJSONObject("result");
			title = jsonResult.getString("title");
			replyCount = jsonResult.getInt("reply_counts");
			JSONArray jsonArray = jsonResult.getJSONArray("list");
			for (int i = 0; i < jsonArray.length(); i++) {
				// Ends as the raw item count, filtered items included; e.g. a 10-item list leaves
				// 10.
				replyIndex = i + 1;
				JSONObject jsonItem = jsonArray.getJSONObject(i);
				// 显示审核通过的跟帖
				if (jsonItem.getInt("state") == 0 || jsonItem.getInt("state") == 1) {
					InvitationModel model = new InvitationModel();
					model.setContent(FaceTextUtils.buildFaceText(getApplicationContext(), AppUtil.base64Decode(jsonItem.getString("content")), contentPadding));
					model.setDiscuzId(jsonItem.getInt("discuz_id"));
					model.setFace(jsonItem.getString("face"));
					model.setFloor(jsonItem.getInt("floor"));
					model.setGender(jsonItem.getInt("gender"));
					model.setTopicId(jsonItem.getInt("tie_id"));
					model.setNickname(jsonItem.getString("nickname"));
					model.setPicture(jsonItem.getString("picture"));
					model.setRank(jsonItem.getInt("rank"));
					model.setState(jsonItem.getInt("state"));
					model.setUserId(jsonItem.getInt("user_id"));
					model.setWidth(jsonItem.getInt("width"));
					model.setHeight(jsonItem.getInt("height"));
					model.setPlatform(jsonItem.getInt("platform"));
					model.setTime(jsonItem.getLong("dateline"));
					model.setAudio(jsonItem.getString("audio"));
					model.setAudioDuration(jsonItem.getInt("audio_length"));
					model.setPraiseCount(jsonItem.getInt("zans"));
					model.setLevel(jsonItem.getInt("level"));
					model.setNutritionLevel(jsonItem.getInt("nlv"));
					model.setNutritionLevelIcon(jsonItem.getString("nlv_icon"));
					// 回复的跟帖
					JSONObject jsonSub = jsonItem.getJSONObject("is_sub");
					// An empty is_sub object means the reply quotes nothing; otherwise the quoted
					// nickname, ids, floor, gender and face-text content go into a map that
					// getView reads.
					if (jsonSub.length() > 0) {
						Map<String, Object> subComment = new HashMap<String, Object>();
						subComment.put("nickname", jsonSub.getString("nickname"));
						subComment.put("user_id", jsonSub.get("user_id"));
						subComment.put("tie_id", jsonSub.getInt("tie_id"));
						subComment.put("floor", jsonSub.getInt("floor"));
						subComment.put("content", FaceTextUtils.buildFaceText(getApplicationContext(),
								AppUtil.base64Decode(jsonSub.getString("content")), AppUtil.dipToPx(getApplicationContext(),16)));
						subComment.put("gender", jsonSub.getInt("gender"));
						model.setSubComment(subComment);
					}
					// 设置投票信息
					JSONArray jsonArray2 = jsonItem.getJSONArray("vote");
					List<Map<String, Object>> votes = new ArrayList<Map<String, Object>>();
					for (int j = 0; j < jsonArray2.length(); j++) {
						Map<String, Object> functions = new HashMap<String, Object>();
						functions.put("name", jsonArray2.getJSONObject(j).getString("name"));
						functions.put("option", jsonArray2.getJSONObject(j).getString("option"));
						functions.put("num", jsonArray2.getJSONObject(j).getInt("num"));
						votes.add(functions);
					}
					model.setFunctions(votes);
					models.add(model);
				}
				// The cursor follows the last raw item even when it was filtered out, so the next
				// page starts after it.
				if (i == jsonArray.length() - 1) {
					floorId = jsonItem.getInt("floor");
					lastId = jsonItem.getInt("tie_id");
				}
			}
			// 覆盖显示
			if (loadState == LOAD_FIRST || loadState == LOAD_REFRESHABLE || landlordOnlyMode) {
				// First and refresh pages replace the list only when they bring items, so an empty
				// page keeps what is shown. In landlord-only mode a load-more page passes the
				// outer check and is appended here.
				if (loadState == LOAD_SLIDABLE) { // 滑动加载时追加
					invitations.addAll(models);
					return;
				}
				if (models.size() > 0) { // 有数据时才覆盖
					invitations.clear();
					invitations.addAll(models);
				}
			} else if (loadState == LOAD_SLIDABLE) {
				invitations.addAll(models);
			}
		}
	}
	
	/**
	 * 收藏服务器响应
	 */
	private void parseCollectResponse(JSONObject response) throws JSONException {
		// On ret 0 marks the thread collected, which blocks later collect requests; handleCollect
		// then updates the cached favorite count.
		String msg = response.getString("msg");
		resultCode = response.getInt("ret");
		Logger.debug(TAG, "收藏帖子" + "reqStatus = " + resultCode);
		Logger.debug(TAG, "收藏帖子" + "msg = " + msg);
		Logger.debug(TAG, response.toString());
		if (resultCode == 0) { // 收藏成功
			collected = true;
			ToastUtil.show(this, "收藏成功");
		} else { // 收藏失败
			ToastUtil.show(this, "收藏失败");
		}
	}

	/**
	 * Reads status rather than ret, and the floor from content. On success every praise icon and
	 * count view bound to that floor is updated, the matching model's count rises by one and the
	 * praise is saved on a worker thread; on failure the entry added in zanAction is removed.
	 */
	private void parsePraiseResponse(JSONObject response) throws JSONException {
		String msg = response.getString("msg");
		resultCode = response.getInt("status");
		Logger.debug(TAG, "赞帖子" + "reqStatus = " + resultCode);
		Logger.debug(TAG, "赞帖子" + "msg = " + msg);
		JSONObject result = response.getJSONObject("content");
		int floor = result.getInt("floor");
		
		if (resultCode == 0) { // 成功
			// 本地保存赞的楼层
			final InvitationPraiseModel model = new InvitationPraiseModel();
			model.setInvitationId(tieId);
			model.setTopicId(floor);
			model.setDiscuzId(discuzId);
			int newCount = 0;
			Iterator<ImageView> iterator = praiseIconMap.keySet().iterator();
			while (iterator.hasNext()) {
				ImageView v = iterator.next();
				if (floor == praiseIconMap.get(v)) {
					v.setImageResource(R.drawable.ic_zan_press);
				}
			}
			// Example: a model with 4 praises becomes 5, and each count view mapped to that floor
			// then reads 5 followed by the praised label.
			for (InvitationModel m : invitations) {
				if (m.getTopicId() == floor) {
					newCount = m.getPraiseCount() + 1;
					m.setPraiseCount(newCount);
					break;
				}
			}
			Iterator<TextView> tv = praiseCountViewMap.keySet().iterator();
			while (tv.hasNext()) {
				TextView v = tv.next();
				if (floor == praiseCountViewMap.get(v)) {
					v.setText(newCount + " 已赞");
				}
			}
			ThreadPool.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					praiseDao.savePraise(model);
				}
			});
		} else { // 赞失败
			praisedTopics.remove(floor);
		}
	}
	
	/**
	 * 举报服务器响应
	 */
	private void parseReportResponse(JSONObject response) throws JSONException {
		// Shows the report result from ret; 0 means success.
		String msg = response.getString("msg");
		resultCode = response.getInt("ret");
		Logger.debug(TAG, "举报服务器" + "reqStatus = " + resultCode);
		Logger.debug(TAG, "举报服务器" + "msg = " + msg);
		if (resultCode == 0) {
			ToastUtil.show(this, "举报成功");
		} else {
			ToastUtil.show(this, "举报失败");
		}
	}
	
	/**
	 * 分享服务器信息响应
	 */
	private void parseShareResponse(JSONObject response) throws JSONException {
		// Reads result before checking ret, so that object must be present; on success keeps the
		// share URL and image and shows the share menu.
		String msg = response.getString("msg");
		resultCode = response.getInt("ret");
		Logger.debug(TAG, "分享" + "reqStatus = " + resultCode);
		Logger.debug(TAG, "分享" + "msg = " + msg);
		JSONObject jsonResult = response.getJSONObject("result");
		if (resultCode == 0) {
			shareUrl = jsonResult.getString("topic_url");
			shareImageUrl = jsonResult.getString("topic_pic");
			shareMenu.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 投票服务器响应
	 */
	private void parseVoteResponse(JSONObject response) throws JSONException {
		// ret 0 marks the vote done, 2 shows the offline dialog, anything else a failure toast.
		String msg = response.getString("msg");
		resultCode = response.getInt("ret");
		Logger.debug(TAG, "投票" + "reqStatus = " + resultCode);
		Logger.debug(TAG, "投票" + "msg = " + msg);
		switch (resultCode) {
		case 0: // 成功
			voteDone = true;
			ToastUtil.show(this, "投票成功");
			break;
		case 2: // 未登录
			offlineView.show();
			break;
		default:
			ToastUtil.show(this, "投票失败");
			break;
		}
	}
	
	/**
	 * Follow-up for first, load-more and landlord-only responses, and for refreshes through
	 * pullToRefresh, chosen by resultCode: 0 shows the page, 2 the offline view, 4 ends paging, 11
	 * shows the deleted header, anything else a retry footer and a failed cover.
	 */
	private void firstGet() {
		switch (resultCode) {
		case 0:
			checkVoiceData();
			setInvitationTitle();
			// Landlord-only and load-more pages keep their first item; first and refreshed pages
			// hand it to landlordModel, so the list then shows only replies.
			if (loadState == LOAD_FIRST || loadState == LOAD_REFRESHABLE) {
				if (invitations.size() > 0) {
					landlordModel = invitations.remove(0);
				}
			}
			// replyIndex is the raw number of items in the last page, counted before the state
			// filter, and a page shorter than 10 is taken as the end. For example, 7 items ends
			// paging with "已显示全部内容", while exactly 10 keeps the footer offering more. An empty
			// list leaves replyIndex at 0 from the last done reset, so it also ends paging.
			if (replyIndex < 10) {
				allLoaded = true;
				footerView.stopLoading("已显示全部内容");
				listView.setOnScrollListener(null);
			} else {
				allLoaded = false;
				footerView.stopLoading("滑动查看更多");
			    listView.setOnScrollListener(pauseScrollListener);
			}
			adapter.notifyDataSetChanged();
			loadingCover.onFinish();
			break;
		case 2: // 未登录
			offlineView.show();
			break;
		// No more data: paging ends but the list and cover stay as they are.
		case 4: // 无数据
			allLoaded = true;
			footerView.stopLoading("已显示全部内容");
			listView.setOnScrollListener(null);
			break;
		// setInvitationTitle shows the deleted text here only when this was a first load.
		case 11: // 该贴子已删除
			deleted = true;
			setInvitationTitle();
			footerView.stopLoading("已显示全部内容");
			adapter.notifyDataSetChanged();
			loadingCover.onFinish();
			break;
		default:
			footerView.stopLoading("加载失败，滑动重试");
			loadingCover.onFailed();
			break;
		}
		Logger.debug(TAG, "请求后时间" + (System.currentTimeMillis() - requestStartTime));
	}
	
	/**
	 * 处理刷新获取的数据
	 */
	private void pullToRefresh() {
		// Sets the refresh label from resultCode, treating 4 (no data) as success, closes the
		// refresh header, then runs firstGet for the list update.
		if (resultCode == 0) {
			listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新成功");
		} else if (resultCode == 4) {
			listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新成功");
		} else {
			listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
		}
		listView.onRefreshComplete();
		firstGet();
	}
	
	/**
	 * 收藏处理
	 */
	private void handleCollect() {
		// On success, on a worker thread, sets key_new_secret for the RECIPE source and adds one
		// to the cached favorite count, creating an empty Userinfo if none is cached.
		if (resultCode == 0) { // 收藏成功
			ThreadPool.getInstance().execute(new Runnable() {
				public void run() {
					if (where == RECIPE) {
						Prefs.putBoolean("key_new_secret", true);
					}
					// 更新收藏数
					Userinfo information = Global.get().getUserinfo();
					if (information == null) {
						information = new Userinfo();
					}
					information.setFavorite_sum(information.getFavorite_sum() + 1);
					Global.get().updateUserInfo(information);
					Logger.debug(TAG, "更新个人资料");
				}
			});
		}
	}

	/**
	 * 在线程中检查首条跟帖的语音文件, 未下载则开始下载
	 */
	private void checkVoiceData() {
		// Checks on a worker thread whether the first item's audio is already downloaded: if so
		// voiceReady is set, otherwise a DownloadTask fetches it into the audio directory under
		// the URL's last path segment. The receiver's completion broadcast then enables playback.
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				if (invitations.size() > 0) {
					InvitationModel model = invitations.get(0);
					if (model.getAudio() != null && !"".equals(model.getAudio())) {
						String requestUrl = invitations.get(0).getAudio();
						String storageDir = AppUtil.getStorageDir(getApplicationContext(), "audio");
						String fileName = requestUrl.substring(requestUrl.lastIndexOf("/") + 1);
						File specifiedFile = new File(storageDir, fileName);
						DownloadInfo d = downloadManager.getDownloadInfo(requestUrl);
						if (d != null && d.getStatus() == DownloadInfo.STATUS_COMPLETE && specifiedFile.exists()) {
							voiceReady = true;
						} else {
							Logger.debug(TAG, "下载语音");
							DownloadTask task = new DownloadTask(
									getApplicationContext(), requestUrl, "", "语音留言",
									specifiedFile.getAbsolutePath());
							task.start();
						}
						// After the check, a directory over 2 * 1024 * 1024 = 2,097,152 bytes is
						// trimmed by AppUtil.trimOldFiles, which receives the current file name.
						if (AppUtil.getDirSize(storageDir) > 2 * 1024 * 1024) {
							Logger.debug(TAG, "语音文件夹过大, 删除文件");
							AppUtil.trimOldFiles(storageDir, fileName);
						}
					}
				}
			}
		});
	}
	
	// 回复操作
	private void reply(final int position) {
		// Needs a non-empty list; position indexes invitations and comes from the popup tag copied
		// from the tapped row.
		if (invitations != null && invitations.size() > 0) {
			userManager.checkLogin(null, new UserManager.LoginVerifyListener() {
				@Override
				public void verify(int status) {
					// Floor 1, the post (listed in landlord-only mode), replies to the thread itself.
					// Other floors reply to that comment and pass its id as to_comment_id.
					if (AppUtil.shouldShowImproveProfile(status)) {
						// 回复点击视图
						InvitationModel m = invitations.get(position);
						// 回复楼主
						if (m.getFloor() == 1) {
							Intent intent = new Intent("com.zl.bulogame.jiankang.action.REPLY_INVITATION");
							intent.putExtra("discuz_id", discuzId);
							intent.putExtra("topic_id", tieId);
							intent.putExtra("to_uid", m.getUserId());
							intent.putExtra("to_user_name", m.getNickname());
							startActivityForResult(intent, REQUEST_COMMENT);
						} else {
							Intent intent = new Intent("com.zl.bulogame.jiankang.action.REPLY_COMMENT");
							intent.putExtra("discuz_id", discuzId);
							intent.putExtra("topic_id", tieId);
							intent.putExtra("to_uid", m.getUserId());
							intent.putExtra("to_user_name", m.getNickname());
							intent.putExtra("to_comment_id", m.getTopicId());
							startActivityForResult(intent, REQUEST_COMMENT);
						}
					} else {
						Intent intent = AppUtil.createLoginIntent(getApplicationContext());
						startActivity(intent);
					}
				}
			});
		}
	}
	
	/**
	 * 处理页面消息
	 */
	private static class MyHandler extends Handler {

		private NewsInvitationFollow activity;
		
		public MyHandler(NewsInvitationFollow activity) {
			this.activity = activity;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// activity is null after release in onDestroy, so late messages are dropped.
			if (activity == null) {
				return;
			}
			// 20 comes from playback finish and 21 from a completed download.
			switch (msg.what) {
				case 20:	// 播放完毕
					activity.initVoiceIndicator();
					break;
				case 21:	// 音频文件下载完成
					activity.voiceReady = true;
					activity.initVoiceIndicator();
					break;
			}
		}

		public void release() {
			activity = null;
		}
	}
	
	// ************************************** 内容适配器 ********************************
	class PullAdapter extends BaseAdapter {

		private PullAdapter() {
		}

		/**
		 * Counts only invitations; the header and footer belong to the ListView.
		 */
		@Override
		public int getCount() {
			return invitations.size();
		}
		
		@Override
		public Object getItem(int position) {
			return invitations.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Binds one reply row. New rows get a ViewHolder and join itemViews; reused rows take
		 * their holder from the tag. Positions and the model go into view tags for onClick, and
		 * the praise maps are repointed to this row's topic id.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.news_invitation_follow_item, null);
				holder = new ViewHolder();
				holder.dateText = (TextView) convertView.findViewById(R.id.reply_date);
				holder.nameText = (TextView) convertView.findViewById(R.id.reply_name);
				holder.portrait = (ImageView) convertView.findViewById(R.id.replier_portrait);
				holder.referenceLayout = (LinearLayout) convertView.findViewById(R.id.layout_reference);
				holder.referenceContent = (TextView) convertView.findViewById(R.id.reference_content);
				holder.referenceNickname = (TextView) convertView.findViewById(R.id.reference_nickname);
				holder.referenceFloor = (TextView) convertView.findViewById(R.id.reference_floor);
				holder.replyIcon = (ImageView) convertView.findViewById(R.id.iv_reply);
				holder.zanIcon = (ImageView) convertView.findViewById(R.id.iv_zan);
				holder.content = (TextView) convertView.findViewById(R.id.reply_content);
				holder.content.setOnLongClickListener(NewsInvitationFollow.this);
				holder.contentLayout = convertView.findViewById(R.id.layout_content);
				holder.nicknameLayout = convertView.findViewById(R.id.layout_nickname);
				holder.portraitLayout = convertView.findViewById(R.id.rl_portrait);
				holder.mainContentLayout = convertView.findViewById(R.id.layout_main_content);
				holder.divider = (ImageView) convertView.findViewById(R.id.iv_divider);
				holder.layout1  = convertView.findViewById(R.id.layout_1);
				holder.layout2 = convertView.findViewById(R.id.layout2);
				holder.pictureSub = (ImageView) convertView.findViewById(R.id.reply_picture_sub);
				holder.pictureSubLayout = convertView.findViewById(R.id.layout_reply_picture_sub);
				holder.zanLayout = convertView.findViewById(R.id.layout_zan);
				holder.zanLayout.setOnClickListener(NewsInvitationFollow.this);
				holder.zanIconView = (ImageView) convertView.findViewById(R.id.iv_zan);
				holder.praiseText = (TextView) convertView.findViewById(R.id.tv_praise);
				holder.voiceLayout = convertView.findViewById(R.id.layout_voice);
				holder.voiceLayout.setOnClickListener(NewsInvitationFollow.this);
				holder.voiceDuration = (TextView) convertView.findViewById(R.id.tv_voice_duration);
				holder.voiceIndicator = (ImageView) convertView.findViewById(R.id.iv_voice_indicator);
				holder.floorIndicator = (TextView) convertView.findViewById(R.id.tv_floor_indicator);
				holder.levelIndicator = (TextView) convertView.findViewById(R.id.tv_level_indicator);
				holder.zanCountText = (TextView) convertView.findViewById(R.id.tv_zan_count);
				convertView.setTag(holder);
				itemViews.add(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final InvitationModel model = invitations.get(position);
			holder.dateText.setText(AppUtil.formatRelativeTime(getApplicationContext(), model.getTime(), false));
			// This position tag is how initVoiceIndicator finds the row at position 0.
			holder.voiceIndicator.setTag(position);
			// A positive nutrition level wins and is shown with the nutrition icon. Otherwise the
			// plain level picks FaceResIds.ids[level - 1], so that level must be at least 1; e.g.
			// level 3 uses ids[2].
			int displayLevel = model.getNutritionLevel() > 0 ? model.getNutritionLevel() : model.getLevel();
			int levelIcon = model.getNutritionLevel() > 0 ? R.drawable.ic_level_nutrition : FaceResIds.ids[model.getLevel() - 1];
			Drawable d = getResources().getDrawable(levelIcon);
			// The level icon is drawn 5dp smaller than its intrinsic size in each direction.
			d.setBounds(0, 0, d.getIntrinsicWidth() - AppUtil.dipToPx(getApplicationContext(), 5),
					d.getIntrinsicHeight() - AppUtil.dipToPx(getApplicationContext(), 5));
			holder.levelIndicator.setCompoundDrawablePadding(3);
			holder.levelIndicator.setCompoundDrawables(d, null, null, null);
			holder.levelIndicator.setText("LV" + displayLevel);
			((RelativeLayout.LayoutParams)holder.levelIndicator.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
			holder.zanCountText.setTag(position);
			holder.zanCountText.setText("赞" + model.getPraiseCount());
			holder.zanLayout.setTag(position);
			holder.praiseText.setText(model.getPraiseCount() + "");
			ToastUtil.isValidUrl(model.getPicture());
			// The praise icon comes from praisedTopics, so a praise added in zanAction already
			// shows pressed when the row rebinds.
			if (praisedTopics.get(model.getTopicId()) == null) {
				holder.zanIcon.setImageResource(R.drawable.ic_zan_normal);
			} else {
				holder.zanIcon.setImageResource(R.drawable.ic_zan_press);
			}
			holder.zanIcon.setTag(position);
			holder.zanIcon.setOnClickListener(NewsInvitationFollow.this);
			praiseIconMap.put(holder.zanIcon, model.getTopicId());
			praiseCountViewMap.put(holder.zanCountText, model.getTopicId());
			
			holder.replyIcon.setTag(position);
			holder.replyIcon.setOnClickListener(NewsInvitationFollow.this);
			
			// 昵称颜色
			int color = model.getGender() == 1 ? getResources().getColor(
					R.color.male_moderator_name_color)
					: getResources().getColor(R.color.female_moderator_name_color);
			
			if (position > 0) {
				holder.nameText.setText(model.getNickname());
			} else {
				holder.nameText.setText(model.getNickname());
			}
			if (position > 0) {
				((RelativeLayout.LayoutParams)holder.content.getLayoutParams()).leftMargin = AppUtil.dipToPx(getApplicationContext(), 42);
			} else {
				((RelativeLayout.LayoutParams)holder.content.getLayoutParams()).leftMargin = AppUtil.dipToPx(getApplicationContext(), 52);
			}
			holder.content.setText(model.getContent());
			holder.pictureSub.setTag(model.getPicture());
			// Only a valid picture URL shows the picture block, sized by AppUtil.calcScaledSize
			// from the stored width, height and screen width.
			if (model.getPicture() != null && ToastUtil.isValidUrl(model.getPicture())) {
				Logger.debug(TAG, model.getPicture());
				int[] wh = AppUtil.calcScaledSize(model.getWidth(), model.getHeight(), screenWidth);
				holder.divider.setBackgroundResource(R.drawable.listview_item_divider);
				holder.divider.getLayoutParams().height = AppUtil.dipToPx(getApplicationContext(), 1);
				holder.pictureSub.setOnClickListener(NewsInvitationFollow.this);
				holder.pictureSubLayout.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams param = holder.pictureSub.getLayoutParams();
				param.width = wh[0];
				param.height = wh[1];
				ImageLoader.getInstance().displayImage(model.getPicture(), holder.pictureSub, pictureOptions, new MyImageLoadingListener() {
					
					@Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    	// The tag check skips the fade when the view was reused for another
                    	// picture before this one finished loading.
                    	if (imageUri.equals(view.getTag())) {
                    		view.startAnimation(fadeInAnimation);
                    	}
                    }
				});
			} else {
				holder.divider.setBackgroundResource(R.drawable.listview_item_divider);
				holder.divider.getLayoutParams().height = AppUtil.dipToPx(getApplicationContext(), 1);
				holder.pictureSubLayout.setVisibility(View.GONE);
			}
			// The row at position 0 gets top padding, a 40dp portrait and wider left offsets;
			// other rows get a gray background, a 30dp portrait and narrower offsets.
			if (position == 0) {
				convertView.setPadding(0, AppUtil.dipToPx(getApplicationContext(), 10), 0, 0);
				((RelativeLayout.LayoutParams)holder.portraitLayout.getLayoutParams()).topMargin = 0;
				((RelativeLayout.LayoutParams)holder.mainContentLayout.getLayoutParams()).topMargin = AppUtil.dipToPx(getApplicationContext(), 15);
				((LinearLayout.LayoutParams)holder.nicknameLayout.getLayoutParams()).topMargin = AppUtil.dipToPx(getApplicationContext(), 3);
				((RelativeLayout.LayoutParams)holder.layout1.getLayoutParams()).leftMargin = AppUtil.dipToPx(getApplicationContext(), 52);
				((RelativeLayout.LayoutParams)holder.layout2.getLayoutParams()).topMargin = AppUtil.dipToPx(getApplicationContext(), 2);
			} else {
				convertView.setPadding(0, AppUtil.dipToPx(getApplicationContext(), 0), 0, 0);
				((RelativeLayout.LayoutParams)holder.portraitLayout.getLayoutParams()).topMargin = AppUtil.dipToPx(getApplicationContext(), 8);
				holder.mainContentLayout.setBackgroundResource(R.drawable.invitation_bg_gray);
				((RelativeLayout.LayoutParams)holder.mainContentLayout.getLayoutParams()).topMargin = 0;
				((LinearLayout.LayoutParams)holder.nicknameLayout.getLayoutParams()).topMargin = AppUtil.dipToPx(getApplicationContext(), 16);
				((RelativeLayout.LayoutParams)holder.layout1.getLayoutParams()).leftMargin = AppUtil.dipToPx(getApplicationContext(), 42);
				((RelativeLayout.LayoutParams)holder.layout2.getLayoutParams()).topMargin = AppUtil.dipToPx(getApplicationContext(), 0);
			}
			if (position == 0) {
				holder.floorIndicator.setTextColor(color);
			} else {
				holder.floorIndicator.setTextColor(color);
			}
			
			if (position == 0) {
				holder.portrait.getLayoutParams().width = AppUtil.dipToPx(getApplicationContext(), 40);
				holder.portrait.getLayoutParams().height = AppUtil.dipToPx(getApplicationContext(), 40);
				((RelativeLayout.LayoutParams)holder.floorIndicator.getLayoutParams()).leftMargin = AppUtil.dipToPx(getApplicationContext(), 11);
				// The shown floor is the server floor minus one, e.g. floor 2 shows as 1楼.
				holder.floorIndicator.setText(model.getFloor() - 1 + "楼");
			} else {
				holder.portrait.getLayoutParams().width = AppUtil.dipToPx(getApplicationContext(), 30);
				holder.portrait.getLayoutParams().height = AppUtil.dipToPx(getApplicationContext(), 30);
				((RelativeLayout.LayoutParams)holder.floorIndicator.getLayoutParams()).leftMargin = AppUtil.dipToPx(getApplicationContext(), 8);
				holder.floorIndicator.setText(model.getFloor() - 1 + "楼");
			}
			
			holder.portrait.setTag(model);
			holder.portrait.setOnClickListener(NewsInvitationFollow.this);
			ImageLoader.getInstance().displayImage(model.getFace(), holder.portrait, portraitOptions);
			if (model.getSubComment() != null) {
				Map<String, Object> map = model.getSubComment();
				// The cast relies on the content stored by parseServerResponse, which came from
				// FaceTextUtils.buildFaceText.
				holder.referenceContent.setText((SpannableString)map.get("content"));
				holder.referenceNickname.setText((String)map.get("nickname") + "：");
				holder.referenceLayout.setVisibility(View.VISIBLE);
				int referenceFloor = (Integer) map.get("floor");
				holder.referenceFloor.setText((referenceFloor - 1) + "楼-");
				Integer type = (Integer) map.get("gender");
			} else {
				holder.referenceLayout.setVisibility(View.GONE);
			}
			// The voice icon shows the wave while anything plays, the playback icon once the first
			// item's audio is ready, and a disabled icon before that.
			if (model.getAudio() != null && !"".equals(model.getAudio())) {
				holder.voiceDuration.setText(model.getAudioDuration() + "秒");
				holder.voiceLayout.setVisibility(View.VISIBLE);
				if (voicePlaying) {
					holder.voiceIndicator.setImageResource(R.drawable.ic_voice_wave);
				} else {
					if (voiceReady) {
						holder.voiceIndicator.setImageResource(R.drawable.ic_voice_playback);
					} else {
						holder.voiceIndicator.setImageResource(R.drawable.ic_voice_playback_disable);
					}
				}
			} else {
				holder.voiceLayout.setVisibility(View.GONE);
			}
			Logger.debug(TAG, "内容宽度" + holder.contentLayout.getWidth());
			Logger.debug(TAG, "内容高度" + holder.contentLayout.getHeight());
			convertView.setOnClickListener(NewsInvitationFollow.this);
			return convertView;
		}
		
	}
	
	/**
	 * Caches a row's views so reused rows skip findViewById; stored as the row view's tag.
	 */
	static class ViewHolder {
		TextView nameText;
		TextView dateText;
		TextView content;
		ImageView portrait;
		TextView zanCountText;
		/** 楼层 */
		TextView floorIndicator;
		/** 等级 */
		TextView levelIndicator;
		/** 赞数 */
		TextView praiseText;
		/** 回复图标 */
		ImageView replyIcon;
		View portraitLayout;
		View pictureSubLayout;
		View zanLayout;
		ImageView zanIcon;
		ImageView pictureSub;
		ImageView divider;
		ImageView voiceIndicator;
		View nicknameLayout;
		View contentLayout;
		View layout1;
		View layout2;
		LinearLayout referenceLayout;
		TextView referenceContent;
		TextView referenceNickname;
		TextView referenceFloor;
		View voiceLayout;
		TextView voiceDuration;
		View zanIconView;
		View mainContentLayout;
	}
	
	// ********************************* 微信分享 ********************************
	
	@Override
	public void onResp(BaseResp response) {
		String result;

		// Turns the WeChat response code into a toast: success, cancelled, denied or unknown.
		switch (response.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = "成功";
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "取消";
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = "拒绝";
			break;
		default:
			result = "未知";
			break;
		}
		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Any request from WeChat only shows a toast.
	 */
	@Override
	public void onReq(BaseReq arg0) {
		Toast.makeText(this, "微信", Toast.LENGTH_LONG).show();
	}
	
}
