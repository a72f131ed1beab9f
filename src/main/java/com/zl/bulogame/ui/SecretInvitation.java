/*
 * Shows one discussion thread, with the opening post as row 0 and replies below it, loaded page by
 * page from a server into `invitations` and bound by `PullAdapter`. Every network action sets the
 * shared `requestType` and then issues a GET through the shared `httpClient` with `httpHandler`.
 * `HttpHandler.onSuccess` uses that same field to choose a parser, and `finish` uses it to choose
 * the UI follow-up before resetting it to `NONE_REQUEST`, so the field works as both a dispatch
 * key and a busy flag. Praises stored locally are read into `praisedMap` before the first page is
 * requested. The opening post's voice clip is downloaded in the background, and download
 * broadcasts and playback callbacks reach the rows through `uiHandler`.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;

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
import com.zl.bulogame.util.FaceTextUtils;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.ViewUtil;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.io.File;
import java.lang.reflect.Field;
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
 * The activity is itself the listener for clicks, long clicks, pull-to-refresh, footer and cover
 * taps, share-menu items and share-SDK callbacks. Views and helpers register `this`, and `onClick`
 * and `onShareItemClick` branch on the view id or item id.
 */
public class SecretInvitation extends BaseActionBarActivity implements
		View.OnClickListener, View.OnLongClickListener, AbsListView.OnScrollListener,
		IWXAPIEventHandler, b, FooterView.OnFooterViewClickListener,
		LoadingCover.OnCoverClickListener, ShareMenu.OnShareItemClickListener,
		PullToRefreshListView.OnRefreshListener {

	/**
	 * Used as the log tag and also passed to `AppUtil.executeAsync` in `onResume` and `onPause`.
	 */
	private static final String TAG = "InvitationDetail";

	/**
	 * Pixel size of a 20dp face image. `parseServerResponse` passes it when turning a post body
	 * into face text; quoted comments use 16dp instead.
	 */
	private int textSizePx;
	private LayoutInflater inflater;
	private ClipboardManager clipboardManager;
	private PullToRefreshListView listView;
	private View netWarnView;

	/**
	 * Index 0 is always the opening post. `getView`, `replyLandlord`, `checkVoiceData` and the
	 * voice click all rely on this. A first request or a non-empty pull refresh replaces the list,
	 * and a load-more appends to it.
	 */
	List<InvitationModel> invitations;
	private PullAdapter adapter;

	/**
	 * Both handlers are static classes holding an explicit activity reference. `onDestroy` calls
	 * `release()`, which nulls that reference, so late HTTP or playback callbacks become no-ops.
	 */
	private HttpHandler httpHandler;
	private MyHandler uiHandler;

	private UserManager loginChecker;
	private ShareManager2 shareHelper;
	private ShareManager shareManager;

	private AsyncHttpClient httpClient;
	private View titleBar;
	private TextView titleText;
	private TextView replyDateText;
	private TextView replyCountText;

	Dialog loadingDialog;

	/**
	 * When `where` is 100, alternate endpoints and the alternate row-0 background are used, and
	 * collecting skips the login check.
	 */
	int where;
	int topicId;
	int discuzId;
	/**
	 * Set to the number of raw entries in the last list response, counting entries that were
	 * filtered out. `firstGet` compares it with 10 to decide whether more pages exist. `finish`
	 * resets it to 0.
	 */
	private int itemCount;
	private int replyCount;
	/**
	 * 0 asks the list endpoint for entries after the cursor (first page and load-more). 1 asks for
	 * entries newer than the top row (pull refresh). `finish` resets it to 0.
	 */
	private int pageFlag;
	/**
	 * Paging cursor, taken from the last raw entry of the most recent list response and sent as
	 * `lastid` and `floorid`. Both values are 0 until a page arrives.
	 */
	private int lastId;
	private int lastFloor;
	/**
	 * 75% of the screen width. It only seeds the default square `imageSize`.
	 */
	private int scaledWidth;
	private int screenWidth;
	private int topicType;
	private String topicTitle;
	private String shareUrl;
	private String sharePicUrl;

	private FooterView footerView;
	private boolean allLoaded;
	private boolean fromNotification;

	private LoadingCover loadingCover;
	private View replyToolbar;

	private long requestStartTime;

	private DisplayImageOptions portraitOptions;
	private DisplayImageOptions pictureOptions;

	private ShareManager.OnShareListener shareListener;

	// 是否需要返回结果
	private boolean needResult;

	private ShareMenu shareMenu;

	/**
	 * Both maps are keyed by a row's view and hold the `tie_id` of the row last bound to that
	 * view. Recycled views are overwritten in `getView`, so each key points at the row it
	 * currently shows. `parsePraiseResponse` walks them to update the rows that are on screen.
	 */
	private Map praiseIconMap;
	private Map praiseCountMap;

	/**
	 * Keyed by `tie_id`. Any entry means the row is praised or has a praise in flight. Entries
	 * come from the DAO at start, are added in `zanAction` before the response arrives, and are
	 * removed in `parsePraiseResponse` when the server refuses.
	 */
	SparseArray praisedMap;
	/**
	 * Holds every row view ever inflated, including recycled ones. `initVoiceIndicator` and the
	 * delayed task in `onPause` iterate over it to reach the holders.
	 */
	HashSet itemViews;
	InvitationPraiseDao praiseRepository;

	private boolean collected;
	private boolean refreshing;
	/**
	 * Flips between `onResume` and the delayed task from `onPause`. Trace of a normal pause:
	 * `onResume` sets it true, 500 ms after pause the task finds it true, drops the images and
	 * sets it false, and the next `onResume` sees false and rebinds the rows. If the activity
	 * resumes within 500 ms, `onResume` sets it false first, so the task only sets it back to true
	 * and drops nothing.
	 */
	boolean resumed;
	private boolean deleted;
	private PauseOnScrollListener scrollListener;

	private ImageSize imageSize;

	/**
	 * Starts as `FIRST_REQUEST`, so the `loadDataFromServer` call made at the end of `onCreate`
	 * fetches the first page. `ret` stays -1 until a response or failure sets it, and `finish`
	 * puts it back to -1.
	 */
	private int requestType = FIRST_REQUEST;
	private int ret = -1;

	private OfflineView offlineView;

	/**
	 * `what` codes handled by `MyHandler`. 20 only refreshes the voice icons. 21 also marks the
	 * voice as downloaded.
	 */
	private static final int UPDATE_VOICE_INDICATOR = 20;
	private static final int UPDATE_VOICE_STATUS = 21;

	private VoiceRecorder audioPlayer;
	private DownloadProgressReceiver downloadReceiver;
	DownloadManager downloadManager;
	private AudioListenerImpl audioListener;
	AlphaAnimation fadeAnimation;

	/**
	 * `getView` picks the voice icon from these two flags: the wave icon while `audioPlaying` is
	 * set, the playback icon once `voicePlayed` is set, and the disabled icon otherwise.
	 */
	private boolean audioPlaying;
	boolean voicePlayed;
	// 服务器返回的正确结果
	static final int RET_SUCCESS = 0;
	// 更新成功, 没有最新数据
	static final int RET_SUCCESS_BUT_NO_DATA = 4;
	// 请求类型
	static final int NONE_REQUEST = -1;
	/**
	 * Values stored in `requestType`. `NONE_REQUEST` means idle, and reporting, praising, sharing,
	 * cover retry and footer load-more only start from idle.
	 */
	static final int FIRST_REQUEST = 0;
	static final int PULL_REFRESH = 1;
	static final int LOAD_MORE = 2;
	static final int ZAN = 3;
	static final int COLLECT_TOPIC = 4;
	static final int ONLY_LANDLORD = 5;
	static final int SHARE_LINK = 6;
	static final int SEND_VOTE = 7;
	static final int REPORT = 8;

	/**
	 * Set only by a successful vote response. After that, `onClick` ignores the vote buttons.
	 */
	private boolean voted;
	private String voteOption;

	/**
	 * Wires the helpers and reads the extras `where`, `tie_id`, `discuz_id`, `from_notification`
	 * and `title`. It registers the download receiver, which `onDestroy` must unregister, builds
	 * the title bar, dialog, cover, footer and list, and only then starts the background praise
	 * load that leads to the first request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_secret_invitation);

		loginChecker = new UserManager(getApplicationContext());
		shareHelper = new ShareManager2(this);
		shareManager = new ShareManager(getApplicationContext());

		textSizePx = AppUtil.dipToPx(this, 20f);
		// Example: a 1080 px wide screen gives a `scaledWidth` of 810, so `imageSize` starts as
		// 810×810.
		scaledWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.75);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		Logger.log(TAG, "scalewidth" + scaledWidth); 

		inflater = getLayoutInflater();
		adapter = new PullAdapter();
		invitations = new ArrayList<InvitationModel>();

		where = getIntent().getIntExtra("where", 0);
		topicId = getIntent().getIntExtra("tie_id", 0);
		discuzId = getIntent().getIntExtra("discuz_id", 0);
		fromNotification = getIntent().getBooleanExtra("from_notification",
				false);

		imageSize = new ImageSize(scaledWidth, scaledWidth);
		httpClient = SingtonAsyncHttpClient.getInstance();
		httpHandler = new HttpHandler(this);

		praiseIconMap = new HashMap();
		praiseCountMap = new HashMap();

		praisedMap = new SparseArray();
		praiseRepository = new InvitationPraiseDao(this);
		itemViews = new HashSet();

		portraitOptions = buildPortraitOptions();
		pictureOptions = buildPictureOptions();

		scrollListener = new PauseOnScrollListener(ImageLoader.getInstance(),
				true, true, this);
		uiHandler = new MyHandler(this);

		audioListener = new AudioListenerImpl();
		audioPlayer = new VoiceRecorder(getApplicationContext());
		audioPlayer.setListener(audioListener);

		fadeAnimation = new AlphaAnimation(0f, 1f);
		fadeAnimation.setDuration(500);

		clipboardManager = (ClipboardManager) this.getSystemService(
				Context.CLIPBOARD_SERVICE);

		downloadManager = new DownloadManager(getApplicationContext());

		// 注册语音下载广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zl.bulogame.action.DOWNLOAD_SUSPEND");
		filter.addAction("com.zl.bulogame.action.DOWNLOAD_PROGRESS");
		filter.addAction("com.zl.bulogame.action.DOWNLOAD_COMPLETE");
		filter.addAction("com.zl.bulogame.action.DOWNLOAD_START");
		downloadReceiver = new DownloadProgressReceiver();
		registerReceiver(downloadReceiver, filter);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// On screens wider than 320 px and at most 720 px, the size becomes 200×200. Narrower or
		// wider screens keep the `scaledWidth` square.
		if ((dm.widthPixels > 480) && (dm.widthPixels <= 720)) {
			imageSize = new ImageSize(200, 200);
		} else if ((dm.widthPixels > 320) && (dm.widthPixels <= 480)) {
			imageSize = new ImageSize(200, 200);
		}

		// The listener shows and dismisses `loadingDialog`. The dialog is created further down in
		// this method, before any share item can be tapped.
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
		actionBar.setTitle(getIntent().getStringExtra("title"));
		titleBar = inflater.inflate(R.layout.invitation_title, null);
		titleBar.setVisibility(View.GONE);
		netWarnView = this.findViewById(R.id.layout_net_warn);
		netWarnView.setOnClickListener(this);

		titleText = (TextView) titleBar.findViewById(R.id.title);
		replyDateText = (TextView) titleBar.findViewById(R.id.reply_date);
		replyCountText = (TextView) titleBar.findViewById(R.id.reply_count);

		loadingDialog = new Dialog(this, R.style.theme_dialog);
		View dialog_view = View
				.inflate(this, R.layout.loading_data_dialog, null);
		loadingDialog.setContentView(dialog_view);
		loadingDialog.setCanceledOnTouchOutside(false);
		shareHelper.setProgressDialog(loadingDialog);

		loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
		loadingCover.setOnCoverClickListener(this);
		// The cover stays up until `firstGet` calls `onFinish` or `onFailed`, or until the offline
		// path in `loadDataFromServer` fails it.
		loadingCover.onStart();

		footerView = (FooterView) inflater.inflate(R.layout.footer_view, null);
		footerView.setOnFooterViewListener(this);
		footerView.startLoading();

		listView = (PullToRefreshListView) this.findViewById(R.id.list);
		listView.addFooterView(footerView);
		listView.setOnRefreshListener(this);
		// The footer, not the activity, receives the list's scroll events, and it calls
		// `onFooterViewClick` to request the next page.
		listView.setOnScrollListener(footerView);
		listView.setAdapter(adapter);

		offlineView = (OfflineView) inflater.inflate(
				R.layout.alert_offline_dialog, null);

		replyToolbar = findViewById(R.id.layout_reply_toolbar);
		replyToolbar.setOnClickListener(this);

		shareMenu = (ShareMenu) findViewById(R.id.layout_share);
		shareMenu.setOnShareItemClickListener(this);

		getOverflowMenu();

		ShareSDK.initSDK(this);

		// Stored praises are loaded before the first request is issued, so rows that were already
		// praised are bound with the pressed icon when the data arrives. loadDataFromServer then
		// runs on the main thread, since its offline path changes views.
		ThreadPool.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				List<InvitationPraiseModel> praiseModels = praiseRepository
						.loadPraises(discuzId, topicId);
				for (InvitationPraiseModel praiseModel : praiseModels) {
					praisedMap.put(praiseModel.getTopicId(), praiseModel);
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ShareSDK.stopSDK(this);
		// The handlers are released and the receiver unregistered here. Without that, a response
		// or broadcast arriving after destruction would touch views of a finished activity.
		ViewUtil.recycleView(listView);
		itemViews.clear();
		uiHandler.release();
		httpHandler.release();
		unregisterReceiver(downloadReceiver);
		if (audioPlayer != null) {
			audioPlayer.release();
		}
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume the rows are only rebound when some already exist. A later resume
		// whose flag was cleared by the `onPause` task rebinds them, so the portraits and pictures
		// dropped there are loaded again.
		if (!resumed) {
			if (itemViews.size() > 0) {
				adapter.notifyDataSetChanged();
			}
			resumed = true;
		} else {
			resumed = false;
		}
		AppUtil.executeAsync(getApplicationContext(), TAG, "resume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The 500 ms delay lets a quick pause/resume cancel the cleanup through the `resumed`
		// flip. When cleanup runs, it recycles every portrait and evicts every row's picture from
		// the image loader's memory cache.
		uiHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (resumed) {
					Iterator it = itemViews.iterator();
					while (it.hasNext()) {
						View rootView = (View) it.next();
						ViewHolder tag = (ViewHolder) rootView.getTag();
						ViewUtil.recycleView(tag.portraitView);
					}
					for (InvitationModel invitationModel : invitations) {
						Logger.log(
								TAG,
								"内存图片"
										+ ImageLoader
												.getInstance()
												.getMemoryCache()
												.get(invitationModel
														.getPicture()));
						MemoryCacheUtils.removeFromCache(invitationModel
								.getPicture(), ImageLoader.getInstance()
								.getMemoryCache());
					}
					resumed = false;
				} else {
					resumed = true;
				}
			}
		}, 500);

		// Asks whoever listens for this action to reload user info each time the thread goes to
		// the background.
		Intent intent = new Intent("com.zl.bulogame.action.UPDATE_USERINFO");
		intent.putExtra("reload", true);
		sendBroadcast(intent);

		AppUtil.executeAsync(getApplicationContext(), TAG, "pause");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.secret_invitation, menu);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_reply),
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_share),
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		case R.id.action_share: {
			if (shareMenu.getVisibility() == View.VISIBLE) {
				shareMenu.setVisibility(View.GONE);
			} else {
				shareMenu.setVisibility(View.VISIBLE);
			}
			break;
		}
		case R.id.action_reply: {
			replyLandlord();
			break;
		}
		default: {
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		}
		return consumed;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Logger.log(TAG, "帖子对象回收");
	}

	/**
	 * Reply screens are started with request code 11. Result code 10 triggers a pull refresh that
	 * shows the header, adds one to the cached topic count and requests newer rows. It also sets
	 * `needResult`, so leaving this screen then reports result 12.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case 10: {
			needResult = true;
			allLoaded = false;
			requestType = PULL_REFRESH;
			listView.autoRefresh();
			updateUserinfo();
			loadDataFromServer();
			break;
		}
		default: {

			break;
		}
		}
	}

	/**
	 * Uses reflection to clear `ViewConfiguration`'s private `sHasPermanentMenuKey` on the shared
	 * instance, so the action bar shows an overflow button even on devices with a menu key.
	 * `getDeclaredField` throws rather than returning null, so a missing field ends up in the
	 * catch and only prints the stack trace.
	 */
	private void getOverflowMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs on the thread pool. It adds one to the cached `topic_num`, starting from an empty
	 * `Userinfo` when none is cached, stores it through `Global`, and then broadcasts the reload
	 * request.
	 */
	private void updateUserinfo() {
		ThreadPool.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				Userinfo userinfo = Global.get().getUserinfo();
				if (userinfo == null) {
					userinfo = new Userinfo();
				}
				userinfo.setTopic_num(userinfo.getTopic_num() + 1);
				Global.get().updateUserInfo(userinfo);

				Intent intent = new Intent("com.zl.bulogame.action.UPDATE_USERINFO");
				intent.putExtra("reload", true);
				sendBroadcast(intent);
			}
		});
	}

	/**
	 * Callers set `requestType` first, and this method builds the URL from it. When offline, it
	 * shows a message suited to that type, shows the network warning and fails the cover. It then
	 * resets `requestType` to `NONE_REQUEST`, so the warning, the cover and the footer can start a
	 * new attempt.
	 */
	final void loadDataFromServer() {
		// 判断是否有可用网络
		if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
			switch (requestType) {
			case FIRST_REQUEST:
			case LOAD_MORE:
			case ONLY_LANDLORD: {
				footerView.stopLoading("无法检测到可用网络");
				break;
			}
			case PULL_REFRESH: {
				listView.onRefreshFail();
				ToastUtil.show(getApplicationContext(),
						"无法检测到可用网络");
				break;
			}
			case SEND_VOTE: {
				ToastUtil.show(getApplicationContext(),
						"无法检测到可用网络");
				break;
			}
			default: {
				break;
			}
			}
			netWarnView.setVisibility(View.VISIBLE);
			loadingCover.onFailed();
			requestType = NONE_REQUEST;

		} else {
			// 首次请求, 下拉刷新, 加载更多共用同一url
			String url = null;
			switch (requestType) {
			// Both use `flag=0` with the current cursor. Before any page arrives, that cursor is
			// 0/0.
			case FIRST_REQUEST:
			case LOAD_MORE: {
				pageFlag = 0;
				url = obtainUrl();
				break;
			}
			// A pull refresh sends flag=1 with the top row's tie_id and floor, asking for entries
			// newer than the first shown one. With an empty list the cursor keeps its previous
			// values, which are 0 before any page has loaded. The paging cursor is put back once
			// the URL is built, so a refresh that fails or brings nothing leaves load-more where
			// it was; a refreshed page sets it again in parseServerResponse.
			case PULL_REFRESH: {
				pageFlag = 1;
				int pageId = lastId, pageFloor = lastFloor;
				if (invitations.size() > 0) {
					lastId = invitations.get(0).getTopicId();
					lastFloor = invitations.get(0).getFloor();
				}
				url = obtainUrl();
				lastId = pageId;
				lastFloor = pageFloor;
				break;
			}
			case ONLY_LANDLORD: {
				// Adds `only=1` to the normal list URL. `pageFlag` is whatever it currently holds,
				// which is 0 after any `finish`.
				url = obtainUrl() + "&only=" + 1;
				break;
			}
			// 投票
			case SEND_VOTE: {
				url = "http://api.example/invitaion/sumbit_vote?discuz_id="
						+ discuzId + "&topic_id=" + topicId + "&option=" + voteOption;
				break;
			}
			default: {
				break;
			}
			}

			Logger.log(TAG, "url = " + url);
			// The cookie store is taken from `Global` before each list or vote request.
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.get(url, httpHandler);
		}
	}

	/**
	 * Example: with `topicId` 42, `discuzId` 7, `pageFlag` 0 and an empty cursor, the query part
	 * is `?topic_id=42&discuz_id=7&flag=0&lastid=0&floorid=0`. When `where` is 100, only the base
	 * endpoint changes.
	 */
	private String obtainUrl() {
		String baseUrl;
		if (where == 100) {
			baseUrl = "http://api.example/invitaion/get_tie_item_haha";
		} else {
			baseUrl = "http://api.example/invitaion/get_tie_item_v5";
		}
		String url = baseUrl + "?topic_id=" + topicId + "&discuz_id=" + discuzId
				+ "&flag=" + pageFlag + "&lastid=" + lastId + "&floorid="
				+ lastFloor;
		return url;
	}

	// 初始化语音列表项状态
	private void initVoiceIndicator() {
		// Only row 0 can carry a voice clip. `getView` tags each voice indicator with its row
		// position, so only the views currently bound to position 0 get the playback icon back.
		Iterator it = itemViews.iterator();
		while (it.hasNext()) {
			View rootView = (View) it.next();
			ViewHolder tag = (ViewHolder) rootView.getTag();
			Integer position = (Integer) tag.voiceIndicator.getTag();
			if (position == 0) {
				tag.voiceIndicator.setImageResource(R.drawable.ic_voice_playback);
			}
		}
	}

	/**
	 * Runs only for a first request. The title is skipped when it is null, the text "null" or
	 * empty. For a topic that is not deleted, it reads `invitations.get(0)`, so it needs the first
	 * page to contain at least one row.
	 */
	private void setInvitationTitle() {
		if (requestType == FIRST_REQUEST) {
			StringBuilder sb = new StringBuilder();
			if (!deleted) {
				switch (topicType) {
				default: {
					if (topicTitle != null && !topicTitle.equals("null") && !"".equals(topicTitle)) {
						sb.append(topicTitle);
					}
					break;
				}
				}

				replyCountText.setText(replyCount + "回复");
				replyDateText.setText(AppUtil.formatRelativeTime(getApplicationContext(), invitations.get(0).getTime(), false));
			} else {
				sb.append("该帖子已被删除");
			}
			titleText.setText(FaceTextUtils.buildFaceText(getApplicationContext(), sb.toString(), AppUtil.dipToPx(getApplicationContext(), 16)));
			titleBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRefresh() {
		allLoaded = false;
		requestType = PULL_REFRESH;
		ImageLoader.getInstance().resume();
		loadDataFromServer();
	}

	@Override
	public void onShareItemClick(int itemId) {
		// Item ids 101–109 come from `ShareMenu`. The WeChat and QQ shares start only while no
		// request is in flight. 106 opens the in-app share screen with the ids and title. 105 and
		// 108 only log.
		switch (itemId) {
		case 101: {
			Logger.log(TAG, "微信好友");
			if (requestType == NONE_REQUEST) {
				shareManager.share(ShareManager.PlatformName.WECHAT_SESSION, discuzId,
						topicId, shareListener);
			}
			break;
		}
		case 102: {
			Logger.log(TAG, "微信朋友圈");
			if (requestType == NONE_REQUEST) {
				shareManager.share(ShareManager.PlatformName.WECHAT_TIMELINE, discuzId,
						topicId, shareListener);
			}
			break;
		}
		case 103: {
			Logger.log(TAG, "收藏");
			collectAction();
			break;
		}
		case 105: {
			Logger.log(TAG, "回复");
			break;
		}
		case 104: {
			Logger.log(TAG, "举报");
			reportAction();
			break;
		}
		case 106: {
			Logger.log(TAG, "健康好友");
			Intent intent = new Intent(getApplicationContext(),
					ShareSession.class);
			intent.putExtra("discuzId", discuzId);
			intent.putExtra("topicId", topicId);
			intent.putExtra("shareTitle", topicTitle);
			startActivity(intent);
			break;
		}
		case 107: {
			Logger.log(TAG, "QQ好友");
			if (requestType == NONE_REQUEST) {
				shareHelper.sharePost(QQ.NAME, discuzId, topicId);
			}
			break;
		}
		case 108: {
			Logger.log(TAG, "QQ微博");
			break;
		}
		case 109: {
			Logger.log(TAG, "QQ空间");
			if (requestType == NONE_REQUEST) {
				shareHelper.sharePost(QZone.NAME, discuzId, topicId);
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Only the row content `TextView`s register this listener in `getView`, so the cast holds.
		clipboardManager.setText(((TextView) v).getText());
		ToastUtil.show(this, "内容已被复制", Toast.LENGTH_SHORT);
		return true;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.btn_left: {
			// When opened from a notification, the plaza screen is brought to the front before
			// this one finishes. Result 12 is reported only after a reply has refreshed the
			// thread.
			if (fromNotification) {
				Intent intent = new Intent(this, Plaza.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(intent);
			}
			if (needResult) {
				setResult(12);
			}
			finish();
			break;
		}
		case R.id.btn_right: {
			shareMenu.setVisibility(View.VISIBLE);
			break;
		}
		case R.id.layout_net_warn: {
			netWarnView.setVisibility(View.GONE);
			footerView.startLoading();
			// When a request is still marked pending, it is re-sent with its own type. Otherwise,
			// the first page is fetched again if nothing is loaded yet, and the next page if rows
			// exist.
			if (requestType == NONE_REQUEST) {
				requestType = invitations.isEmpty() ? FIRST_REQUEST : LOAD_MORE;
			}
			loadDataFromServer();
			break;
		}
		case R.id.layout_reply_toolbar: {
			replyLandlord();
			break;
		}
		case R.id.btn_hide_share: {
			shareMenu.setVisibility(View.GONE);
			break;
		}
		case R.id.tv_report: {
			reportAction();
			break;
		}
		case R.id.tv_collect: {
			collectAction();
			break;
		}
		case R.id.iv_collect: {
			// With `where` 100, the topic is collected without checking the login state.
			// Otherwise, the login check decides between collecting and opening the login screen.
			if (where == 100) {
				collectInvitation();
			} else {
				loginChecker.checkLogin(null, new UserManager.LoginVerifyListener() {

					@Override
					public void verify(int status) {
						if (AppUtil.shouldShowImproveProfile(status)) {
							collectInvitation();
						} else {
							Intent intent = AppUtil.createLoginIntent(getApplicationContext());
							startActivity(intent);
						}
					}
				});
			}
			break;
		}
		case R.id.layout_zan: {
			// The tag is the row position set in `getView`. `zanAction` then uses that row's
			// `tie_id`.
			zanAction(invitations.get((Integer) v.getTag()));
			break;
		}
		case R.id.tv_zan_count: {
			zanAction(invitations.get((Integer) v.getTag()));
			break;
		}
		case R.id.replier_portrait: {
			// 个人资料页
			final InvitationModel invitationModel = (InvitationModel) v
					.getTag();
			loginChecker.checkLogin(null, new UserManager.LoginVerifyListener() {

				@Override
				public void verify(int status) {
					if (AppUtil.shouldShowImproveProfile(status)) {
						Intent intent = new Intent();
						if (invitationModel.getUserId() == Global.get()
								.getUid()) {
							intent.setClass(getApplicationContext(),
									MyProfileSelf.class);
							intent.putExtra("fuid", invitationModel.getUserId());
							startActivity(intent);
						} else {
							intent.setClass(getApplicationContext(),
									MyProfileOther.class);
							intent.putExtra("fuid", invitationModel.getUserId());
							startActivity(intent);
						}

					} else {
						Intent intent = AppUtil
								.createLoginIntent(getApplicationContext());
						startActivity(intent);
					}
				}
			});

			break;
		}
		case R.id.reply_picture:
		case R.id.reply_picture_sub: {
			// The tag is the picture URL set in `getView`. It opens as a one-image preview
			// starting at index 0.
			if (ToastUtil.isValidUrl((String) v.getTag())) {
				Intent intent = new Intent(this, HDImagePreview.class);
				intent.putExtra("images", new String[] { (String) v.getTag() });
				intent.putExtra("position", 0);
				startActivity(intent);
			}
			break;
		}
		case R.id.layout_voice: {
			// Always plays row 0's clip. The file name is the last path segment of the URL: for
			// example, `.../voice/123.amr` becomes `123.amr` inside the `audio` storage directory,
			// the same path `checkVoiceData` downloads to. If the download is not complete or the
			// file is missing, the tap does nothing.
			String url = invitations.get(0).getAudio();
			String cacheDir = AppUtil.getStorageDir(getApplicationContext(),
					"audio");
			String fileName = url.substring(url.lastIndexOf("/") + 1);
			File voiceFile = new File(cacheDir, fileName);
			DownloadInfo info = downloadManager.getDownloadInfo(url);
			if (info != null && info.getStatus() == DownloadInfo.STATUS_COMPLETE
					&& voiceFile.exists()) {
				Logger.log(TAG, "语音文件存在");
				audioPlaying = true;
				// 交给播放线程播放该语音文件
				Handler handler = audioPlayer.getHandler();
				// The indicator switches to the wave icon at once, and onPlaybackFinish switches
				// it back.
				Message msg = handler.obtainMessage(VoiceRecorder.MSG_PLAY);
				msg.obj = voiceFile.getAbsolutePath();
				handler.sendMessage(msg);

				RelativeLayout rootView = (RelativeLayout) v;
				ImageView indicator = (ImageView) rootView
						.findViewById(R.id.iv_voice_indicator);
				indicator.setImageResource(R.drawable.ic_voice_wave);
			}
			break;
		}
		case R.id.btn_function1:
		case R.id.btn_function2: {
			// The option value comes from the button's tag. A vote that succeeded or is still
			// pending makes further taps no-ops.
			if (voted || requestType == SEND_VOTE) {
				break;
			}
			requestType = SEND_VOTE;
			voteOption = (String) v.getTag();
			loadDataFromServer();
			break;
		}
		case R.id.iv_reply: 
		case R.id.reply_date: 
		case R.id.layout_reply: {
			// The row position is read from the tag inside the login callback. Position 0 opens
			// the reply-to-post screen; any other row opens the reply-to-comment screen with that
			// row's `tie_id` as `to_comment_id`. Both screens use request code 11, which
			// `onActivityResult` watches.
			if (invitations != null && invitations.size() > 0) {
				loginChecker.checkLogin(null, new UserManager.LoginVerifyListener() {
					@Override
					public void verify(int statusCode) {
						if (AppUtil.shouldShowImproveProfile(statusCode)) {
							InvitationModel model = invitations.get((Integer) v.getTag());
							// 回复当前评论
							if ((Integer) v.getTag() == 0) {
								Intent intent = new Intent("com.zl.bulogame.jiankang.action.REPLY_SECRET_INVITATION");
								intent.putExtra("discuz_id", discuzId);
								intent.putExtra("topic_id", topicId);
								intent.putExtra("to_uid", model.getUserId());
								intent.putExtra("to_user_name", model.getNickname());
								startActivityForResult(intent, 11);
							} else {
								Intent intent = new Intent("com.zl.bulogame.jiankang.action.REPLY_SECRET_COMMENT");
								intent.putExtra("discuz_id", discuzId);
								intent.putExtra("topic_id", topicId);
								intent.putExtra("to_uid", model.getUserId());
								intent.putExtra("to_user_name", model.getNickname());
								intent.putExtra("to_comment_id", model.getTopicId());
								startActivityForResult(intent, 11);
							}
						} else {
							Intent intent = AppUtil
									.createLoginIntent(getApplicationContext());
							startActivity(intent);
						}
					}
				});
				if (shareMenu.getVisibility() == View.VISIBLE) {
					shareMenu.setVisibility(View.GONE);
				}
			}
			break;
		}
		default: {
			break;
		}
		}

	}

	@Override
	public void onCoverClick() {
		// Accepted only while idle. This is the case after an offline failure, because
		// `loadDataFromServer` resets the type then, and after any finished response.
		if (requestType == NONE_REQUEST) {
			requestType = FIRST_REQUEST;
			netWarnView.setVisibility(View.GONE);
			loadingCover.onStart();
			loadDataFromServer();
		}
	}

	private void collectAction() {
		loginChecker.checkLogin(null, new UserManager.LoginVerifyListener() {

			@Override
			public void verify(int status) {
				if (AppUtil.shouldShowImproveProfile(status)) {
					collectInvitation();
				} else {
					Intent intent = AppUtil.createLoginIntent(getApplicationContext());
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Skipped while a collect is pending, after a successful collect, and for a deleted topic. The
	 * share menu is hidden in every case, including when the request is skipped.
	 */
	final void collectInvitation() {
		if (requestType != COLLECT_TOPIC && !collected && !deleted) {
			requestType = COLLECT_TOPIC;
			String addFav;
			if (where == 100) {
				addFav = "http://api.example/user/favorite/add_topic_haha";
			} else {
				addFav = "http://api.example/user/favorite/add_topic";
			}
			httpClient.get(addFav + "?topic_id=" + topicId + "&discuz_id=" + discuzId,
					httpHandler);
			Logger.log(TAG, "url = " + addFav);
		}

		shareMenu.setVisibility(View.GONE);
	}

	private void replyLandlord() {
		if (invitations != null && invitations.size() > 0) {
			// Always replies to the opening post. Without loaded rows, the method does nothing at
			// all.
			final InvitationModel model = invitations.get(0);
			loginChecker.checkLogin(null, new UserManager.LoginVerifyListener() {

				@Override
				public void verify(int status) {
					if (AppUtil.shouldShowImproveProfile(status)) {
						Intent intent = new Intent("com.zl.bulogame.jiankang.action.REPLY_SECRET_INVITATION");
						intent.putExtra("discuz_id", discuzId);
						intent.putExtra("topic_id", topicId);
						intent.putExtra("to_uid", model.getUserId());
						intent.putExtra("to_user_name", model.getNickname());
						startActivityForResult(intent, 11);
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

	private void reportAction() {
		// Only starts while idle. It reports the whole topic with `type=0`, and
		// `parseReportResponse` toasts the outcome.
		if (requestType == NONE_REQUEST) {
			requestType = REPORT;
			String url = "http://api.example/invitaion/jubao?discuz_id=" + discuzId
					+ "&topic_id=" + topicId + "&type=" + 0;
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.get(url, httpHandler);
			Logger.log(TAG, "url = " + url);
		}
	}

	private void zanAction(InvitationModel data) {
		Logger.log(TAG, "赞一下");
		// 未赞过时才发送请求
		if (praisedMap.get(data.getTopicId()) == null && requestType == NONE_REQUEST) {
			requestType = ZAN;
			InvitationPraiseModel model = new InvitationPraiseModel();
			model.setInvitationId(topicId);
			model.setTopicId(data.getTopicId());
			praisedMap.put(data.getTopicId(), model);
			String url = "http://api.example/topic/like?discuz_id=" + discuzId
					+ "&topic_id=" + topicId + "&floor=" + data.getTopicId();
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.get(url, httpHandler);
			Logger.log(TAG, "url = " + url);
		}
	}

	@Override
	public void onResult(Object obj) {
		e result = (e) obj;

		if (result.c()) {
			ToastUtil.show(SecretInvitation.this, "腾讯微博分享成功", new int[0]);
		} else {
			ToastUtil.show(SecretInvitation.this, "腾讯微博分享失败", new int[0]);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume = true;
		// While the share menu is open, any key only closes it and is consumed. Otherwise, back
		// sets result 12 when a reply refreshed the thread, and the key still reaches the
		// superclass.
		if (shareMenu.getVisibility() == View.VISIBLE) {
			shareMenu.setVisibility(View.GONE);
		} else {
			if (needResult && keyCode == KeyEvent.KEYCODE_BACK) {
				setResult(12);
				finish();
			}
			consume = super.onKeyDown(keyCode, event);
		}
		return consume;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			Logger.log(TAG, "SCROLL_STATE_FLING");
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			Logger.log(TAG, "SCROLL_STATE_TOUCH_SCROLL");
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	private DisplayImageOptions buildPortraitOptions() {
		// Resetting the view before loading keeps a recycled row from showing the previous face.
		// Empty URIs and failed loads both show the fail drawable.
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
	 * `IN_SAMPLE_INT` decodes pictures down by an integer sample factor. The transparent stub
	 * leaves the sized slot blank until the image arrives.
	 */
	private DisplayImageOptions buildPictureOptions() {
		return new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory()
				.cacheOnDisc().showStubImage(R.drawable.transparent_background)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	// 检查楼主的语音是否已下载, 未下载则开始下载
	private void checkVoiceData() {
		// Runs on the thread pool and does nothing unless row 0 has a non-empty audio URL. An
		// already complete download only sets `voicePlayed`. Otherwise, a task downloads the clip
		// to the path the voice click reads, and the receiver reports its completion. In both
		// cases the directory is trimmed once it exceeds 2 × 1024 × 1024 = 2,097,152 bytes.
		ThreadPool.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				if (invitations.size() > 0 && invitations.get(0).getAudio() != null && !"".equals(invitations.get(0).getAudio())) {
					String url = invitations.get(0).getAudio();
					String cacheDir = AppUtil.getStorageDir(getApplicationContext(), "audio");
					String fileName = url.substring(url.lastIndexOf("/") + 1);
					File voiceFile = new File(cacheDir, fileName);
					DownloadInfo info = downloadManager.getDownloadInfo(url);
					if (info != null && info.getStatus() == DownloadInfo.STATUS_COMPLETE && voiceFile.exists()) {
						voicePlayed = true;
					} else {
						Logger.log(TAG, "下载语音");
						DownloadTask voiceTask = new DownloadTask(
								getApplicationContext(), url, "", "语音留言", voiceFile.getAbsolutePath());
						voiceTask.start();
					}
					long voiceDirSize = AppUtil.getDirSize(cacheDir);
					if (voiceDirSize > 2 * 1024 * 1024) {
						Logger.log(TAG, "语音文件夹过大, 删除文件");
						AppUtil.trimOldFiles(cacheDir, fileName);
					}
				}
			}
		});
	}

	/**
	 * Reads `msg` and `ret` for every response, and reads the list only when `ret` is 0. The
	 * `timestamp` value is discarded, but `getLong` still throws when the key is missing, which
	 * sends the response down the failure path.
	 */
	protected void parseServerResponse(JSONObject root) throws JSONException {
		String msg = root.getString("msg");
		int reqStatus = root.getInt("ret");
		ret = reqStatus;
		Logger.log(TAG, "帖子详情reqStatus = " + reqStatus);
		Logger.log(TAG, "帖子详情msg = " + msg);

		if (reqStatus == RET_SUCCESS) {
			root.getLong("timestamp");
			List<InvitationModel> temp = new ArrayList<InvitationModel>();
			JSONObject result = root.getJSONObject("result");
			topicTitle = result.getString("title");
			topicType = result.getInt("topic_type");
			replyCount = result.getInt("reply_counts");

			JSONArray data = result.getJSONArray("list");
			for (int i = 0; i < data.length(); i++) {
				// `itemCount` counts raw entries, including ones dropped below. A page of 10
				// entries with one hidden entry still counts as 10 and so offers load-more.
				itemCount = i + 1;
				JSONObject itemData = data.getJSONObject(i);
				// Only entries with `state` 0 become rows.
				if (itemData.getInt("state") == 0) {
					InvitationModel model = new InvitationModel();
					model.setContent(FaceTextUtils.buildFaceText(
							getApplicationContext(),
							AppUtil.base64Decode(
									itemData.getString("content")
							),
							textSizePx
					));
					model.setDiscuzId(itemData.getInt("discuz_id"));
					model.setFace(itemData.getString("face"));
					model.setFloor(itemData.getInt("floor"));
					model.setGender(itemData.getInt("gender"));
					model.setTopicId(itemData.getInt("tie_id"));
					model.setNickname(itemData.getString("nickname"));
					model.setPicture(itemData.getString("picture"));
					model.setRank(itemData.getInt("rank"));
					model.setState(itemData.getInt("state"));
					model.setUserId(itemData.getInt("user_id"));
					model.setWidth(itemData.getInt("width"));
					model.setHeight(itemData.getInt("height"));
					model.setPlatform(itemData.getInt("platform"));
					model.setTime(itemData.getLong("dateline"));
					model.setAudio(itemData.getString("audio"));
					model.setAudioDuration(itemData.getInt("audio_length"));
					model.setPraiseCount(itemData.getInt("zans"));
					model.setLocation(itemData.getString("location"));

					JSONObject subComment = itemData.getJSONObject("is_sub");
					// `is_sub` must be present. An empty object means the entry quotes nothing, so
					// the model has no sub-comment map and `getView` hides the quote block.
					if (subComment.length() > 0) {
						Map sub = new HashMap();
						sub.put("nickname", subComment.getString("nickname"));
						sub.put("user_id", subComment.get("user_id"));
						sub.put("tie_id", subComment.getInt("tie_id"));
						sub.put("floor", subComment.getInt("floor"));
						sub.put("content", FaceTextUtils.buildFaceText(
														getApplicationContext(),
														AppUtil.base64Decode(
																subComment
																.getString("content")
														),
														AppUtil.dipToPx(getApplicationContext(), 16)));
						sub.put("gender", subComment.getInt("gender"));
						model.setSubComment(sub);
					}

					// Each vote option becomes a map with `name`, `option` and `num`. `vote` must
					// be an array, and it may be empty.
					JSONArray voteArray = itemData.getJSONArray("vote");
					List voteItems = new ArrayList();
					for (int j = 0; j < voteArray.length(); j++) {
						Map function = new HashMap();
						function.put("name", voteArray.getJSONObject(j).getString("name"));
						function.put("option", voteArray.getJSONObject(j).getString("option"));
						function.put("num", voteArray.getJSONObject(j).getInt("num"));
						voteItems.add(function);
					}

					model.setFunctions(voteItems);
					temp.add(model);
				}

				// 记录跳转页数
				if (i == data.length() - 1) {
					// Example: if the last raw entry has `floor` 11 and `tie_id` 905, the next
					// load-more sends `lastid=905&floorid=11`. The cursor is taken even when that
					// entry was filtered out.
					lastFloor = itemData.getInt("floor");
					lastId = itemData.getInt("tie_id");
				}
			}

			// A first request or pull refresh replaces the rows only when at least one entry
			// survived the filter, so an empty refresh keeps the current list. A load-more always
			// appends, even when nothing is added.
			if ((requestType == FIRST_REQUEST
					|| requestType == PULL_REFRESH || refreshing == true)
					&& requestType != LOAD_MORE && temp.size() > 0) {
				invitations.clear();
				invitations.addAll(temp);
			} else if (requestType == LOAD_MORE) {
				invitations.addAll(temp);
			}
		}
	}

	private void parseCollectResponse(JSONObject root) throws JSONException {
		String msg = root.getString("msg");
		int reqStatus = root.getInt("ret");
		ret = reqStatus;
		Logger.log(TAG, "收藏帖子reqStatus = " + reqStatus);
		Logger.log(TAG, "收藏帖子msg = " + msg);
		Logger.log(TAG, root.toString());
		// `collected` is set only on success. That is what stops later collect attempts in
		// `collectInvitation`.
		if (reqStatus == RET_SUCCESS) {
			collected = true;
			ToastUtil.show(this, "收藏成功", new int[0]);
		} else {
			ToastUtil.show(this, "收藏失败", new int[0]);
		}
	}

	/**
	 * Unlike the other parsers, this one reads the status from `status` and the payload from
	 * `content`. `content.floor` holds the `tie_id` that `zanAction` sent.
	 */
	private void parsePraiseResponse(JSONObject root) throws JSONException {
		String msg = root.getString("msg");
		int reqStatus = root.getInt("status");
		ret = reqStatus;
		Logger.log(TAG, "赞帖子reqStatus = " + reqStatus);
		Logger.log(TAG, "赞帖子msg = " + msg);
		JSONObject result = root.getJSONObject("content");
		final int floor = result.getInt("floor");
		if (reqStatus == 0) {
			final InvitationPraiseModel model = new InvitationPraiseModel();
			model.setInvitationId(topicId);
			model.setTopicId(floor);
			model.setDiscuzId(discuzId);

			// Only views whose current mapping equals the praised `tie_id` get the pressed icon.
			// Rows bound later pick it up from `praisedMap` in `getView`.
			Iterator it = praiseIconMap.keySet().iterator();
			while (it.hasNext()) {
				ImageView v = (ImageView) it.next();
				if (floor == (Integer) praiseIconMap.get(v)) {
					v.setImageResource(R.drawable.ic_zan_press);
				}
			}

			// Example: a row with 3 praises goes to 4, and the mapped count views show `4已赞`. If
			// no loaded row matches, the count stays 0.
			int praiseCount = 0;
			for (InvitationModel data : invitations) {
				if (data.getTopicId() == floor) {
					data.setPraiseCount(data.getPraiseCount() + 1);
					praiseCount = data.getPraiseCount();
					break;
				}
			}
			final int count = praiseCount;

			Iterator ic = praiseCountMap.keySet().iterator();
			while (ic.hasNext()) {
				TextView textView = (TextView) ic.next();
				if (floor == (Integer) praiseCountMap.get(textView)) {
					textView.setText(count + "已赞");
				}
			}
			// The praise is stored on the thread pool, so the next visit to this topic starts with
			// the row already marked in `praisedMap`.
			ThreadPool.getInstance().execute(new Runnable() {

				@Override
				public void run() {
					praiseRepository.savePraise(model);
				}
			});
		} else {
			// Removing the entry lets the user tap praise on this row again.
			praisedMap.remove(floor);
		}
	}

	private void parseReportResponse(JSONObject root) throws JSONException {
		String msg = root.getString("msg");
		int reqStatus = root.getInt("ret");
		ret = reqStatus;
		Logger.log(TAG, "举报服务器reqStatus = " + reqStatus);
		Logger.log(TAG, "举报服务器msg = " + msg);
		if (reqStatus == RET_SUCCESS) {
			ToastUtil.show(this, "举报成功", new int[0]);
		} else {
			ToastUtil.show(this, "举报失败", new int[0]);
		}
	}

	private void parseShareResponse(JSONObject root) throws JSONException {
		String msg = root.getString("msg");
		int reqStatus = root.getInt("ret");
		ret = reqStatus;
		Logger.log(TAG, "分享reqStatus = " + reqStatus);
		Logger.log(TAG, "分享msg = " + msg);
		JSONObject result = root.getJSONObject("result");
		if (reqStatus == RET_SUCCESS) {
			// Keeps the topic link and picture for sharing, and then opens the share menu.
			shareUrl = result.getString("topic_url");
			sharePicUrl = result.getString("topic_pic");
			shareMenu.setVisibility(View.VISIBLE);
		}
	}

	private void parseVoteResponse(JSONObject root) throws JSONException {
		String msg = root.getString("msg");
		int reqStatus = root.getInt("ret");
		ret = reqStatus;
		Logger.log(TAG, "投票reqStatus = " + reqStatus);
		Logger.log(TAG, "投票msg = " + msg);
		switch (reqStatus) {
		// Any code other than 0 and 2 falls through to the failure toast.
		case RET_SUCCESS: {
			voted = true;
			ToastUtil.show(this, "投票成功", new int[0]);
			break;
		}
		case 2: {
			offlineView.show();
			break;
		}
		default: {
			ToastUtil.show(this, "投票失败", new int[0]);
			break;
		}
		}
	}

	// 处理列表数据请求的结果
	private void firstGet() {
		// Handles first-page, load-more and landlord-only results, and `pullToRefresh` passes
		// refresh results here too. On success, fewer than 10 entries mean the end: 7 entries set
		// `allLoaded`, so footer taps are ignored, while 10 entries invite scrolling for more. The
		// title is set only for a first request.
		switch (ret) {
		case RET_SUCCESS: {
			checkVoiceData();
			setInvitationTitle();
			if (itemCount < 10) {
				allLoaded = true;
				footerView.stopLoading("已显示全部内容");
			} else {
				footerView.stopLoading("滑动查看更多");
			}
			adapter.notifyDataSetChanged();
			loadingCover.onFinish();
			break;
		}
		case 2: {
			offlineView.show();
			break;
		}
		case RET_SUCCESS_BUT_NO_DATA: {
			// For a pull refresh this only means nothing newer, so older pages stay loadable.
			if (requestType != PULL_REFRESH) {
				allLoaded = true;
				footerView.stopLoading("已显示全部内容");
			}
			break;
		}
		// 不可见
		case 11: {
			deleted = true;
			setInvitationTitle();
			footerView.stopLoading("该帖子已被删除");
			adapter.notifyDataSetChanged();
			loadingCover.onFinish();
			break;
		}
		// This branch also covers `ret` 1, which `onFailure` sets for network errors and malformed
		// JSON.
		default: {
			footerView.stopLoading("加载失败，滑动重试");
			loadingCover.onFailed();
			break;
		}
		}
		Logger.log(TAG, "请求后时间"
				+ (System.currentTimeMillis() - requestStartTime));
	}

	// 下拉刷新
	private void pullToRefresh() {
		// Sets the header's state first: success, nothing newer, or failure. The shared list
		// handling in `firstGet` runs after that.
		if (ret == RET_SUCCESS) {
			listView.onRefreshSuccess();
		} else if (ret == RET_SUCCESS_BUT_NO_DATA) {
			listView.onRefreshLatest();
		} else {
			listView.onRefreshFail();
		}
		firstGet();
	}

	private void handleCollect() {
		// Runs only after a successful collect. On the thread pool, it adds one to the cached
		// favorite count, again starting from an empty `Userinfo` when none is cached. With
		// `where` 100 it also sets the `key_new_secret` preference.
		if (ret == RET_SUCCESS) {
			ThreadPool.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					if (where == 100) {
						Prefs.putBoolean("key_new_secret", true);
					}
					Userinfo userinfo = Global.get().getUserinfo();
					if (userinfo == null) {
						userinfo = new Userinfo();
					}
					userinfo.setFavorite_sum(userinfo.getFavorite_sum() + 1);
					Global.get().updateUserInfo(userinfo);
					Logger.log(TAG, "更新个人资料");
				}
			});
		}
	}

	// 计算原始图片适应屏幕后的尺寸
	private int[] fixSize(int orignialW, int originalH) {
		Logger.log(TAG, "原始宽" + orignialW);
		Logger.log(TAG, "原始高" + originalH);
		int[] size = new int[2];
		// Pictures at least as wide as the screen are scaled proportionally. For example, a 720 px
		// screen and a 1440×900 image give a factor of 2.0 and a size of 720×450. Narrower
		// pictures keep their size, so a width of 0 stays 0×0.
		if (orignialW >= screenWidth) {
			double destHeight = originalH / (Double.valueOf(orignialW) / Double.valueOf(screenWidth));
			size[0] = screenWidth;
			size[1] = (int) destHeight;
		} else {
			size[0] = orignialW;
			size[1] = originalH;
		}
		return size;
	}

	// 微信回调
	@Override
	public void onResp(BaseResp resp) {
		String result;
		// Turns the WeChat result code into a short toast text; any code other than OK, cancel or
		// denied shows the unknown text.
		switch (resp.errCode) {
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

	@Override
	public void onReq(BaseReq req) {
		Toast.makeText(this, "微信", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onFooterViewClick() {
		// Starts a load-more only while idle and not yet at the end. Tapping the footer during a
		// request or after the last page does nothing.
		if (requestType != FIRST_REQUEST && !allLoaded
				&& requestType == NONE_REQUEST) {
			requestType = LOAD_MORE;
			footerView.startLoading();
			loadDataFromServer();
		}
	}

	private class AudioListenerImpl implements PlaybackListener {

		@Override
		public void onRecordStart(boolean success) {

		}

		@Override
		public void onRecordStop(String filePath, long duration) {

		}

		/**
		 * Playback may finish off the main thread, so the icon reset goes through `uiHandler`,
		 * which was created on the main thread in `onCreate`. `audioPlaying` is cleared first, so
		 * rows rebound later show the playback icon.
		 */
		@Override
		public void onPlaybackFinish() {
			Logger.log(TAG, "语音播放完毕");
			audioPlaying = false;
			uiHandler.sendEmptyMessage(UPDATE_VOICE_INDICATOR);
		}
	}

	/**
	 * A static class with an explicit reference, cleared by `release()`, so queued responses do
	 * not keep a destroyed activity reachable. Every callback checks for null.
	 */
	private static class HttpHandler extends JsonHttpResponseHandler {
		private SecretInvitation activity;

		public HttpHandler(SecretInvitation activity) {
			this.activity = activity;
		}

		@Override
		public void onStart() {
			// Only first requests are timed. `firstGet` logs the time elapsed since this start.
			if (activity != null && activity.requestType == FIRST_REQUEST) {
				activity.requestStartTime = System.currentTimeMillis();
				Logger.log(TAG, "请求时间" + System.currentTimeMillis());
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			if (activity != null) {
				try {
					// The parser is chosen by the `requestType` in force when the response
					// arrives. Changing that field while a request is in flight changes how the
					// response is read.
					switch (activity.requestType) {
					case FIRST_REQUEST: {
						activity.parseServerResponse(response);
						break;
					}
					case PULL_REFRESH: {
						activity.parseServerResponse(response);
						break;
					}
					case LOAD_MORE: {
						activity.parseServerResponse(response);
						break;
					}
					case ZAN: {
						activity.parsePraiseResponse(response);
						break;
					}
					case COLLECT_TOPIC: {
						activity.parseCollectResponse(response);
						break;
					}
					case REPORT: {
						activity.parseReportResponse(response);
						break;
					}
					case SHARE_LINK: {
						activity.parseShareResponse(response);
						break;
					}
					case SEND_VOTE: {
						activity.parseVoteResponse(response);
						break;
					}
					case ONLY_LANDLORD: {
						activity.parseServerResponse(response);
						break;
					}
					default: {
						break;
					}
					}
					finish();
				} catch (JSONException ex) {
					ex.printStackTrace();
					// A malformed response is reported as a failure, which sets ret to 1. finish
					// then takes its non-success path.
					onFailure(ex, "");
				}
			}
		}

		@Override
		public void onFailure(Throwable throwable, String errorResponse) {
			// Sets `ret` to 1, which no branch treats as success. `finish` then shows the failure
			// UI for the pending type.
			throwable.printStackTrace();
			if (activity != null) {
				activity.ret = 1;
			}
			finish();
		}

		// loopj 1.4.4 parses JSON on a thread of its own and calls onSuccess after onFinish, so
		// the outcome is handled once the response has been read.
		void finish() {
			if (activity != null) {
				switch (activity.requestType) {
				case FIRST_REQUEST:
					activity.firstGet();
					break;
				case PULL_REFRESH: {
					activity.pullToRefresh();
					break;
				}
				case LOAD_MORE: {
					activity.firstGet();
					break;
				}
				case ONLY_LANDLORD: {
					activity.firstGet();
					break;
				}
				case COLLECT_TOPIC: {
					activity.handleCollect();
					break;
				}
				case ZAN: {
					if (activity.ret == RET_SUCCESS) {
						ToastUtil.show(activity, "赞+1", new int[0]);
					} else {
						ToastUtil.show(activity, "赞操作失败", new int[0]);
					}
					break;
				}
				default: {
					break;
				}
				}
				// This reset after every outcome, success or failure, is what re-enables all the
				// actions that wait for `NONE_REQUEST`.
				activity.requestType = NONE_REQUEST;
				activity.ret = -1;
				activity.itemCount = 0;
				activity.pageFlag = 0;
			}
		}

		public void release() {
			activity = null;
		}
	}

	/**
	 * Delivers voice-related UI updates on the main thread. `release()` in `onDestroy` turns later
	 * messages into no-ops.
	 */
	private static class MyHandler extends Handler {
		private SecretInvitation activity;

		public MyHandler(SecretInvitation activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (activity != null) {
				switch (msg.what) {
				case UPDATE_VOICE_INDICATOR: {
					// 停止播放, 播放按钮变为可点击状态
					activity.initVoiceIndicator();
					break;
				}
				case UPDATE_VOICE_STATUS: {
					// Reached when a download completes, so from then on the voice icon shows as
					// playable.
					activity.voicePlayed = true;
					activity.initVoiceIndicator();
					break;
				}
				default: {
					break;
				}
				}
			}
		}

		public void release() {
			activity = null;
		}
	}

	private class DownloadProgressReceiver extends BroadcastReceiver {

		/**
		 * Any broadcast carrying `complete` true, under any of the four registered actions, marks
		 * the voice as downloaded. It does not check which URL the broadcast was for. The start
		 * and suspend actions are only logged.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getLongExtra("total", 0);
			intent.getLongExtra("receive", 0);
			final boolean complete = intent.getBooleanExtra("complete", false);
			if ("com.zl.bulogame.action.DOWNLOAD_START"
					.equals(intent.getAction())) {
				Logger.log(TAG, "接收到任务开始广播");
			} else if ("com.zl.bulogame.action.DOWNLOAD_SUSPEND"
					.equals(intent.getAction())) {
				Logger.log(TAG, "接收到暂停广播");
			}

			if (complete) {
				Logger.log(TAG, "接收到完成广播");
				uiHandler.sendEmptyMessage(UPDATE_VOICE_STATUS);
			}
		}
	}

	class PullAdapter extends BaseAdapter {

		private PullAdapter() {
		}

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
			// Row ids are positions, so they shift whenever the list is replaced or refreshed.
			return position;
		}

		/**
		 * Inflates each new row once, fills a holder, wires the listeners that never change, and
		 * adds the row to `itemViews`. Every bind then resets the position-dependent tags,
		 * margins, icons and texts, because recycled views carry the values of their previous row.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View rootView;
			ViewHolder holder;
			if (convertView == null) {
				rootView = inflater.inflate(R.layout.secret_invitation_detail,
						null);
				holder = new ViewHolder();

				holder.replyDateView = (TextView) rootView
						.findViewById(R.id.reply_date);
				holder.replyNameText = (TextView) rootView
						.findViewById(R.id.reply_name);
				holder.portraitView = (ImageView) rootView
						.findViewById(R.id.replier_portrait);
				holder.referenceLayout = (LinearLayout) rootView
						.findViewById(R.id.layout_reference);
				holder.referenceContentText = (TextView) rootView
						.findViewById(R.id.reference_content);
				holder.referenceNicknameText = (TextView) rootView
						.findViewById(R.id.reference_nickname);
				holder.referenceFloorText = (TextView) rootView
						.findViewById(R.id.reference_floor);
				holder.replyIcon = (ImageView) rootView
						.findViewById(R.id.iv_reply);
				holder.zanIcon = (ImageView) rootView.findViewById(R.id.iv_zan);
				holder.contentText = (TextView) rootView
						.findViewById(R.id.reply_content);
				holder.contentText.setOnLongClickListener(SecretInvitation.this);
				holder.collectIcon = (ImageView) rootView
						.findViewById(R.id.iv_collect);
				holder.platformIcon = (ImageView) rootView
						.findViewById(R.id.platform);
				holder.contentLayout = rootView
						.findViewById(R.id.layout_content);
				holder.nicknameLayout = rootView
						.findViewById(R.id.layout_nickname);
				holder.portraitLayout = rootView
						.findViewById(R.id.rl_portrait);
				holder.mainContentLayout = rootView.findViewById(R.id.layout_main_content);
				holder.dividerView = (ImageView) rootView
						.findViewById(R.id.iv_divider);
				holder.layout1 = rootView.findViewById(R.id.layout_1);
				holder.layout2 = rootView.findViewById(R.id.layout2);
				holder.replyPictureSubView = (ImageView) rootView
						.findViewById(R.id.reply_picture_sub);
				holder.replyPictureLayout = rootView
						.findViewById(R.id.layout_reply_picture_sub);
				holder.zanLayout = rootView.findViewById(R.id.layout_zan);
				holder.zanLayout.setOnClickListener(SecretInvitation.this);
				holder.zanIconView = (ImageView) rootView.findViewById(R.id.iv_zan);
				holder.praiseText = (TextView) rootView
						.findViewById(R.id.tv_praise);
				holder.voiceLayout = rootView.findViewById(R.id.layout_voice);
				holder.voiceLayout.setOnClickListener(SecretInvitation.this);
				holder.voiceDurationText = (TextView) rootView
						.findViewById(R.id.tv_voice_duration);
				holder.voiceIndicator = (ImageView) rootView
						.findViewById(R.id.iv_voice_indicator);
				holder.floorIndicatorText = (TextView) rootView
						.findViewById(R.id.tv_floor_indicator);
				holder.locationLayout = rootView
						.findViewById(R.id.layout_location);
				holder.locationText = (TextView) rootView
						.findViewById(R.id.tv_location);
				holder.zanCountText = (TextView) rootView
						.findViewById(R.id.tv_zan_count);
				holder.zanCountText.setOnClickListener(SecretInvitation.this);
				holder.collectText = (TextView) rootView
						.findViewById(R.id.tv_collect);
				holder.collectText.setOnClickListener(SecretInvitation.this);
				holder.reportText = (TextView) rootView
						.findViewById(R.id.tv_report);
				holder.reportText.setOnClickListener(SecretInvitation.this);

				rootView.setTag(holder);
				itemViews.add(rootView);
			} else {
				rootView = convertView;
				holder = (ViewHolder) rootView.getTag();
			}

			InvitationModel invitationModel = invitations.get(position);
			// Platform 0 shows one logo and 1 the other. Any other value leaves whatever icon the
			// recycled view last had.
			if (invitationModel.getPlatform() == 0) {
				holder.platformIcon
						.setImageResource(R.drawable.android_logo);
			} else if (invitationModel.getPlatform() == 1) {
				holder.platformIcon
						.setImageResource(R.drawable.iphone_logo);
			}

			holder.replyDateView.setText(AppUtil.formatRelativeTime(getApplicationContext(), invitationModel.getTime(), false));
			// Position tags on the voice indicator, reply icon and praise views are how
			// `initVoiceIndicator` and `onClick` find the row.
			holder.voiceIndicator.setTag(position);
			holder.replyIcon.setTag(position);
			holder.replyIcon.setOnClickListener(SecretInvitation.this);
			int nicknameColor;
			if (invitationModel.getGender() == 1) {
				nicknameColor = getResources().getColor(
						R.color.male_moderator_name_color);
			} else {
				nicknameColor = getResources().getColor(
						R.color.female_moderator_name_color);
			}
			// Reply rows show the portrait block and use 45dp/10dp content margins while hiding
			// the location and collect text. Row 0 does the reverse with 28dp on both sides.
			if (position > 0) {
				holder.replyNameText.setTextColor(nicknameColor);
				holder.replyNameText.setText(invitationModel.getNickname());
				holder.collectIcon.setVisibility(View.INVISIBLE);
				holder.replyIcon.setImageResource(R.drawable.ic_sub_reply_selector);
				holder.layout1.setVisibility(View.VISIBLE);
				holder.portraitLayout.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.contentText
						.getLayoutParams();
				params.leftMargin = AppUtil.dipToPx(
						getApplicationContext(), 45);
				params.rightMargin = AppUtil.dipToPx(
						getApplicationContext(), 10);
				holder.locationText.setVisibility(View.INVISIBLE);
				holder.collectText.setVisibility(View.GONE);
			} else {
				holder.replyNameText.setTextColor(nicknameColor);
				holder.replyNameText.setText(invitationModel.getNickname());
				holder.replyIcon.setImageResource(R.drawable.ic_lord_reply_selector);
				holder.layout1.setVisibility(View.INVISIBLE);
				holder.portraitLayout.setVisibility(View.GONE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.contentText
						.getLayoutParams();
				params.leftMargin = AppUtil.dipToPx(
						getApplicationContext(), 28);
				params.rightMargin = AppUtil.dipToPx(
						getApplicationContext(), 28);
				holder.locationText.setText(invitationModel.getLocation());
				holder.locationText.setVisibility(View.VISIBLE);
				holder.collectText.setVisibility(View.VISIBLE);
			}
			holder.zanCountText.setTag(position);
			holder.zanLayout.setTag(position);
			holder.praiseText.setText(invitationModel.getPraiseCount()
					+ "");
			if (ToastUtil.isValidUrl(invitationModel.getPicture())) {
				holder.zanLayout.setVisibility(View.GONE);
			} else {
				holder.zanLayout.setVisibility(View.GONE);
			}

			// 是否已赞
			if (praisedMap.get(invitationModel.getTopicId()) == null) {
				holder.zanIcon.setImageResource(R.drawable.ic_zan_normal);
				holder.zanCountText.setText(invitationModel.getPraiseCount()
						+ " " + "赞");
			} else {
				holder.zanIcon.setImageResource(R.drawable.ic_zan_press);
				holder.zanCountText.setText(invitationModel.getPraiseCount()
						+ " " + "已赞");
			}
			holder.zanIcon.setTag(position);
			holder.zanIcon.setOnClickListener(SecretInvitation.this);
			// These puts overwrite the view's previous mapping, which keeps the maps in step with
			// the recycled views that `parsePraiseResponse` updates.
			praiseIconMap.put(holder.zanIcon,
					invitationModel.getTopicId());
			praiseCountMap.put(holder.zanCountText,
					invitationModel.getTopicId());

			holder.contentText.setText(invitationModel.getContent());
			// The picture URL is also the view's tag. The load listener fades in only when the
			// finished URI still equals the tag, so a recycled view that now shows another row
			// does not animate.
			holder.replyPictureSubView.setTag(invitationModel.getPicture());

			// 有图片
			if (invitationModel.getPicture() != null &&
			ToastUtil.isValidUrl(invitationModel.getPicture())) {
				Logger.log(TAG, invitationModel.getPicture());
				// 缩放图片
				int[] newSize = fixSize(invitationModel.getWidth(), invitationModel.getHeight());

				holder.dividerView.setBackgroundResource(
						R.drawable.listview_item_divider
				);
				holder.dividerView.getLayoutParams().height = AppUtil.dipToPx(getApplicationContext(), 1);
				holder.replyPictureSubView.setOnClickListener(SecretInvitation.this);
				holder.replyPictureLayout.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams params = holder.replyPictureSubView.getLayoutParams();
				params.width = newSize[0];
				params.height = newSize[1];
				
				ImageLoader.getInstance().displayImage(invitationModel.getPicture(),
								holder.replyPictureSubView,
								pictureOptions,
								new MyImageLoadingListener() {
									@Override
									public void onLoadingComplete(String uri, View view, Bitmap bitmp) {
										if (uri.equals(view.getTag())) {
											view.startAnimation(fadeAnimation);
										}
									}
								}
				);

			} else {
				holder.dividerView.setBackgroundResource(
						R.drawable.listview_item_divider
				);
				holder.dividerView.getLayoutParams().height = AppUtil.dipToPx(getApplicationContext(), 1);
				holder.replyPictureLayout.setVisibility(View.GONE);
			}

			// 设置item背景, 适应帖子
			if (position == 0) {
				rootView.setPadding(0, AppUtil.dipToPx(getApplicationContext(), 10), 0, 0);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.portraitLayout.getLayoutParams();
				params.topMargin = 0;
				holder.platformIcon.setVisibility(View.VISIBLE);
				int resId;
				if (where == 100) {
					resId = R.drawable.bg_secret_invitation;
				} else {
					resId = R.drawable.invitation_bg_white;
				}
				holder.mainContentLayout.setBackgroundResource(resId);
				((RelativeLayout.LayoutParams)holder.mainContentLayout.getLayoutParams()).topMargin = AppUtil.dipToPx(getApplicationContext(), 15);
				((LinearLayout.LayoutParams)holder.nicknameLayout.getLayoutParams()).topMargin = AppUtil.dipToPx(getApplicationContext(), 3);
				((RelativeLayout.LayoutParams)holder.layout1.getLayoutParams()).leftMargin = AppUtil.dipToPx(getApplicationContext(), 55);
				((RelativeLayout.LayoutParams)holder.layout2.getLayoutParams()).topMargin = AppUtil.dipToPx(getApplicationContext(), 2);
				((RelativeLayout.LayoutParams)holder.replyDateView.getLayoutParams()).topMargin = AppUtil.dipToPx(getApplicationContext(), 5);
				holder.replyDateView.setVisibility(View.GONE);
			} else {
				rootView.setPadding(0, AppUtil.dipToPx(getApplicationContext(), 0), 0, 0);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.portraitLayout.getLayoutParams();
				params.topMargin = AppUtil.dipToPx(getApplicationContext(), 8);
				holder.platformIcon.setVisibility(View.INVISIBLE);
				holder.mainContentLayout.setBackgroundResource(R.drawable.invitation_bg_gray);
				((RelativeLayout.LayoutParams)holder.mainContentLayout.getLayoutParams()).topMargin = 0;
				((LinearLayout.LayoutParams)holder.nicknameLayout.getLayoutParams()).topMargin = AppUtil.dipToPx(getApplicationContext(), 6);
				((RelativeLayout.LayoutParams)holder.layout1.getLayoutParams()).leftMargin = AppUtil.dipToPx(getApplicationContext(), 45);
				((RelativeLayout.LayoutParams)holder.layout2.getLayoutParams()).topMargin =  AppUtil.dipToPx(getApplicationContext(), 0);
				((RelativeLayout.LayoutParams)holder.replyDateView.getLayoutParams()).topMargin = AppUtil.dipToPx(getApplicationContext(), 0);
				holder.replyDateView.setVisibility(View.VISIBLE);
			}

			if (position == 0) {
				ViewGroup.LayoutParams portraitParams = holder.portraitView
						.getLayoutParams();
				portraitParams.width = AppUtil.dipToPx(
						getApplicationContext(), 40);
				portraitParams.height = AppUtil.dipToPx(
						getApplicationContext(), 40);
				RelativeLayout.LayoutParams floorParams = (RelativeLayout.LayoutParams) holder.floorIndicatorText
						.getLayoutParams();
				floorParams.leftMargin = AppUtil.dipToPx(
						getApplicationContext(), 11);
				holder.floorIndicatorText.setText("楼主");
			} else {
				ViewGroup.LayoutParams portraitParams = holder.portraitView
						.getLayoutParams();
				portraitParams.width = AppUtil.dipToPx(
						getApplicationContext(), 30);
				portraitParams.height = AppUtil.dipToPx(
						getApplicationContext(), 30);
				RelativeLayout.LayoutParams floorParams = (RelativeLayout.LayoutParams) holder.floorIndicatorText
						.getLayoutParams();
				floorParams.leftMargin = AppUtil.dipToPx(
						getApplicationContext(), 8);
				// Floors are shown minus one, so `floor` 2 reads `1楼`. Row 0 is always labeled as
				// the landlord, whatever its floor.
				holder.floorIndicatorText.setText((invitationModel.getFloor() - 1) + "楼");
			}

			holder.floorIndicatorText.setTextColor(nicknameColor);
			holder.portraitView.setTag(invitationModel);
			holder.portraitView.setOnClickListener(SecretInvitation.this);

			ImageLoader.getInstance().displayImage(invitationModel.getFace(), holder.portraitView, portraitOptions);

			// 引用
			Map subComment = invitationModel.getSubComment();
			if (subComment != null) {
				holder.referenceContentText.setText(
						(SpannableString) subComment.get("content")
				);
				holder.referenceNicknameText.setText(
						(String) subComment.get("nickname") + "："
				);
				holder.referenceLayout.setVisibility(View.VISIBLE);
				int referenceFloor = (Integer) subComment.get("floor");
				holder.referenceFloorText.setText(referenceFloor - 1 + "楼" + "-");
				int gender = (Integer) subComment.get("gender");
				if (gender == 1) {
					holder.referenceNicknameText.setTextColor(getResources().getColor(
							R.color.male_moderator_name_color));
					holder.referenceFloorText.setTextColor(getResources().getColor(
							R.color.male_moderator_name_color));
				} else {
					holder.referenceNicknameText.setTextColor(getResources().getColor(
							R.color.female_moderator_name_color));
					holder.referenceFloorText.setTextColor(getResources().getColor(
							R.color.female_moderator_name_color));
				}
			} else {
				holder.referenceLayout.setVisibility(View.GONE);
			}
			// Only rows with a non-empty audio URL show the voice block. In practice only row 0
			// can play it, because the voice click always uses row 0's clip.
			if (invitationModel.getAudio() != null && !"".equals(invitationModel.getAudio())) {
				holder.voiceDurationText.setText(invitationModel.getAudioDuration() + "秒");
				holder.voiceLayout.setVisibility(View.VISIBLE);
				if (audioPlaying) {
					holder.voiceIndicator.setImageResource(R.drawable.ic_voice_wave);
				} else {
					if (voicePlayed) {
						holder.voiceIndicator.setImageResource(R.drawable.ic_voice_playback);
					} else {
						holder.voiceIndicator.setImageResource(R.drawable.ic_voice_playback_disable);
					}
				}
			} else {
				holder.voiceLayout.setVisibility(View.GONE);
			}

			Logger.log(TAG, "内容宽度" + holder.contentLayout.getWidth());
			Logger.log(TAG, "内容高度" + holder.contentLayout.getHeight());
			rootView.setOnClickListener(SecretInvitation.this);
			return rootView;
		}
	}

	/**
	 * One holder per row view, stored as the view's tag, so binding avoids repeated `findViewById`
	 * calls.
	 */
	static class ViewHolder {
		TextView replyDateView;
		TextView floorIndicatorText;
		TextView praiseText;
		TextView locationText;
		TextView zanCountText;
		TextView collectText;
		TextView reportText;

		ImageView portraitView;
		// 内容
		TextView contentText;
		TextView replyNameText;
		ImageView replyIcon;
		ImageView collectIcon;
		ImageView zanIcon;
		LinearLayout referenceLayout;
		TextView referenceContentText;
		TextView referenceNicknameText;
		TextView referenceFloorText;
		ImageView platformIcon;
		View contentLayout;
		View nicknameLayout;
		View portraitLayout;
		View mainContentLayout;
		ImageView dividerView;
		View layout1;
		View layout2;

		ImageView replyPictureSubView;
		View replyPictureLayout;
		View zanLayout;
		View locationLayout;
		View zanIconView;

		View voiceLayout;
		TextView voiceDurationText;
		ImageView voiceIndicator;
	}
}
