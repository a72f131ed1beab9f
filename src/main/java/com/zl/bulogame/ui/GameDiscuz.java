/*
 * Shows one forum board as a pull-to-refresh list of posts under a header with the board icon,
 * counts, advert and a row of label tabs, and handles paging, label switching, subscribing,
 * posting and opening posts. On start and on a board change, loadCacheFromDB reads the cached
 * header and posts on a pool thread and sends MyHandler either message 100, to show them, or 101,
 * to fetch from the server. Server replies arrive in the anonymous GameDiscuzHandler from
 * buildHttpHandler, which replaces or extends the shared invitations list, stores PULL results
 * through saveInfoNew and redraws the header. Label clicks fall through onClick to labelEvent,
 * which reads that label's cache through loadInvitationFromDB (message 104) or falls back to the
 * server. The fields labelId, pageNumber, headModel and invitations carry this state between the
 * callbacks.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.GameDiscuzHeadDao;
import com.zl.bulogame.dao.GameDiscuzInvitationDao;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.GameDiscuzHeadModel;
import com.zl.bulogame.po.GameDiscuzInvitationModel;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.response.ColumnSubscribeHandler;
import com.zl.bulogame.response.GameDiscuzHandler;
import com.zl.bulogame.response.LoadMode;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.ui.FooterView.OnFooterViewClickListener;
import com.zl.bulogame.ui.LoadingCover.OnCoverClickListener;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.FaceTextUtils;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.ViewUtil;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One activity serves as the listener for clicks, list items, pull refresh, the footer and the
 * loading cover, so onClick dispatches on view ids. As an Observer it is registered with
 * EventCenter under code 103 for the activity's lifetime.
 */
public class GameDiscuz extends BaseActionBarActivity implements OnClickListener, OnItemClickListener,
		OnRefreshListener, OnFooterViewClickListener, OnCoverClickListener, Observer {

	public static final String TAG = GameDiscuz.class.getSimpleName();
	/**
	 * Holds a strong reference to this activity until release() is called in onDestroy; after
	 * that, messages still queued are ignored.
	 */
	MyHandler handler;
	private View headerView;
	private TextView titleView;
	private UserManager loginVerifier;
	private TextView subjectCountView;
	private ImageView iconView;
	private TextView memberCountView;
	private RelativeLayout labelContainer;
	private AsyncHttpClient httpClient;
	private TextView selectedLabelView;
	private LayoutInflater inflater;
	private Advert advertView;
	OfflineView offlineView;
	LoadingCover loadingCover;
	AlphaAnimation fadeIn;
	FooterView footerView;
	TextView subscribeButton;
	private QuickNavigateWidget quickNavigate;
	PullToRefreshListView listView;
	private DisplayImageOptions logoOptions;
	private DisplayImageOptions pictureOptions;
	private DisplayImageOptions imageOptions;
	/**
	 * Label TextViews in the same order as headModel's labels and labelContainer's children;
	 * labelsChanged compares them index by index.
	 */
	private List labelViews;
	GameDiscuzHeadDao headCache;
	GameDiscuzInvitationDao invitationCache;
	/**
	 * Backing list of the adapter: replaced wholesale by messages 100/104 and by PULL responses,
	 * appended to by SCROLL responses.
	 */
	LinkedList invitations;
	private BroadcastReceiver changeReceiver;
	/**
	 * Pixel size of 20dp, used as the square size of face images and passed to FaceTextUtils and
	 * GameDiscuzHandler.
	 */
	int dpUnit;
	int discuzId;
	/**
	 * Currently selected label; 0 means none chosen. Responses whose boardId no longer matches it
	 * are dropped.
	 */
	int labelId;
	/**
	 * Sent as the page parameter: 0 for a PULL, 1 after cached rows are shown, otherwise the page
	 * the server last returned.
	 */
	int pageNumber;
	/**
	 * Every assignment in this class sets it to 0.
	 */
	private int requestFlag = 0;
	/**
	 * Paging cursor for SCROLL loads: the sortId of the last post in the list, or 0 for a PULL or
	 * an empty list.
	 */
	private int lastSortId;
	private long lastDateline;
	private int previousLabelId;
	/**
	 * Flipped by onResume and by the delayed runnable in onPause; whichever of the two sees it
	 * true resets it instead of doing its work.
	 */
	boolean refreshToggle;
	/**
	 * Every row view the adapter has inflated; onPause walks it to recycle images and onDestroy
	 * clears it.
	 */
	HashSet visibleViews;
	/**
	 * True after creation or a board change so the next onResume skips checkTimeout.
	 */
	private boolean firstResume;
	/**
	 * Three quarters of the screen width, e.g. 810 px on a 1080 px wide screen; caps the width of
	 * post pictures.
	 */
	private int maxImageWidth;
	private ColumnSubscribeHandler subscribeHandler;
	/**
	 * Joined board ids read once in onCreate; a successful subscription writes the pref but leaves
	 * this array as it was.
	 */
	Integer[] subscribeIds;
	private View chatRoomButton;
	private View netWarnView;
	List labelList;
	private View loadingView;
	View notifyView;
	/**
	 * Posts returned from the publish screen are pushed to the front here.
	 */
	private LinkedList newInvitations;
	/**
	 * Null until a cached or downloaded header arrives; the chat room click checks for null before
	 * using it.
	 */
	GameDiscuzHeadModel headModel;
	PullAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_discuz);

		// Paired with unregister in onDestroy so EventCenter does not keep the activity alive.
		EventCenter.getInstance().register(103, this);

		loginVerifier = new UserManager(getApplicationContext());

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app has posted.
		manager.cancelAll();

		// Board id comes from the launch intent, else the last stored one, else 39; it is written
		// back so changeDiscuz and later launches read the same value.
		discuzId = getIntent().getIntExtra("discuzId", Prefs.getInt("key_discuz_id", 39));
		Prefs.putInt("key_discuz_id", discuzId);

		firstResume = true;
		// E.g. at density 2.0 this is 40 px.
		dpUnit = AppUtil.dipToPx(this, 20);

		inflater = getLayoutInflater();
		adapter = new PullAdapter();
		// The int argument is the port used for plain HTTP requests.
		httpClient = new AsyncHttpClient(80);
		invitationCache = new GameDiscuzInvitationDao(getApplicationContext());
		headCache = new GameDiscuzHeadDao(getApplicationContext());
		imageOptions = buildImageOptions();
		logoOptions = buildLogoOptions();
		invitations = new LinkedList();
		visibleViews = new HashSet();
		newInvitations = new LinkedList();
		// Must exist before loadCacheFromDB runs, because the pool thread posts its results to
		// this handler.
		handler = new MyHandler(this);
		labelViews = new ArrayList();

		maxImageWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.75);

		pictureOptions = buildPictureOptions();
		labelList = new ArrayList();

		fadeIn = new AlphaAnimation(0f, 1f);
		fadeIn.setDuration(500);

		// Parsed here once; subscribeAction and the subscribe success callback both prefix these
		// ids to the current board id.
		subscribeIds = getSubscribeIds();

		initHandler();

		actionBar.setTitle(getIntent().getStringExtra("name"));

		netWarnView = findViewById(R.id.layout_net_warn);
		netWarnView.setOnClickListener(this);

		// Inflated without a parent and added as a list header, so it scrolls with the posts.
		headerView = inflater.inflate(R.layout.game_discuz_header, null);
		titleView = (TextView) headerView.findViewById(R.id.tv_game_discuz_title);
		titleView.setText(getIntent().getStringExtra("sign"));

		subjectCountView = (TextView) headerView.findViewById(R.id.tv_subject_count);
		subjectCountView.setText("主题" + getIntent().getIntExtra("invitationCount", 0));

		iconView = (ImageView) headerView.findViewById(R.id.iv_discuz_icon);
		memberCountView = (TextView) headerView.findViewById(R.id.tv_member_count);
		headerView.findViewById(R.id.layout_member_count).setOnClickListener(this);
		advertView = (Advert) headerView.findViewById(R.id.layout_advert_hint);
		advertView.setOnClickListener(this);
		labelContainer = (RelativeLayout) headerView.findViewById(R.id.layout_label);
		// Attached as an action view in onCreateOptionsMenu; its clicks reach onClick, which
		// handles the id action_view_reddot.
		chatRoomButton = inflater.inflate(R.layout.action_view_reddot, null);
		chatRoomButton.setOnClickListener(this);
		subscribeButton = (TextView) headerView.findViewById(R.id.tv_subscribe);
		subscribeButton.setOnClickListener(this);

		loadingView = findViewById(R.id.layout_discuz_loading);
		loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
		loadingCover.setOnCoverClickListener(this);
		// The cover stays up until a handler message or a response callback calls onFinish or
		// onFailed.
		loadingCover.onStart();

		footerView = (FooterView) inflater.inflate(R.layout.footer_view, null);
		footerView.setOnFooterViewListener(this);
		footerView.startLoading();

		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.getRefreshableView().addHeaderView(headerView);
		listView.setOnRefreshListener(this);
		// Pauses image loading while the list flings and forwards scroll events to the footer;
		// later setOnScrollListener calls replace this wrapper with the footer itself or with
		// null.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, footerView));
		// Header and footer are added before setAdapter, which older ListView versions require for
		// header and footer views.
		listView.getRefreshableView().addFooterView(footerView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		offlineView = (OfflineView) inflater.inflate(R.layout.alert_offline_dialog, null);
		quickNavigate = (QuickNavigateWidget) inflater.inflate(R.layout.quick_navigate, null);

		// Another screen can switch the board by broadcasting this action; the receiver is
		// unregistered in onDestroy.
		IntentFilter listenFilter = new IntentFilter("com.zl.bulogame.action.ACTION_CHANGE_DISCU");
		changeReceiver = new ChangeDiscuzReceiver();
		registerReceiver(changeReceiver, listenFilter);

		// 如果是第一次登录就显示操作界面
		if (Prefs.getBoolean("key_first_login", true)) {
			// The flag is cleared before the dialog is shown, so the hint appears at most once per
			// install.
			Prefs.putBoolean("key_first_login", false);
			Activity activity = getParent();
			if (activity != null) {
				if (activity instanceof MainTab) {
					MainTab tab = (MainTab) activity;
					tab.showHintDialog();
					Logger.debug(TAG, "firstLogin");
				}
			}
		}

		// Starts the data flow: cache first, server on a miss.
		loadCacheFromDB();

		// Display metrics are read only to be logged.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int density = dm.densityDpi;// 屏幕密度

		Logger.debug(TAG, "屏幕密度" + density);
		Logger.debug(TAG, "density" + dm.density);
		Logger.debug(TAG, "heightPixels" + dm.heightPixels);
		Logger.debug(TAG, "widthPixels" + dm.widthPixels);
		Logger.debug(TAG, "scaledDensity" + dm.scaledDensity);
		Logger.debug(TAG, "xdpi" + dm.xdpi);
		Logger.debug(TAG, "ydpi" + dm.ydpi);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.game_discuz, menu);
		MenuItem item = menu.findItem(R.id.action_post);
		// When the launch intent carries property 2, the post item gets the consult layout, whose
		// clicks reach onClick and then postTopic.
		if (getIntent().getIntExtra("property", 1) == 2) {
			MenuItemCompat.setActionView(item, R.layout.action_view_consult);
			MenuItemCompat.getActionView(item).setOnClickListener(this);
		}
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		// The chat room button is inflated in onCreate; it shows as an action view of its own.
		MenuItemCompat.setShowAsAction(MenuItemCompat.setActionView(menu.add("聊天室"), chatRoomButton), MenuItem.SHOW_AS_ACTION_ALWAYS);

		handler.sendEmptyMessage(103);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// The tag is set to true only by a successful subscription, and the broadcast lets
			// other screens learn about the new board.
			if (subscribeButton.getTag() != null && (Boolean) subscribeButton.getTag()) {
				Intent intent = new Intent("com.zl.bulogame.action.SUBSCRIBE_DISCUZ");
				sendBroadcast(intent);
			}
			finish();
			break;
		case R.id.action_quick_navigate:
			if (!quickNavigate.isShowing()) {
				quickNavigate.show(this);
			} else { quickNavigate.dismiss(); }
			break;
		case R.id.action_post:
			postTopic();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	protected void onDestroy() {
		super.onDestroy();
		EventCenter.getInstance().unregister(103, this);
		// 只要是广播对应有个取消监听的动作
		unregisterReceiver(changeReceiver);
		// Row views are recycled and the set of rows cleared so the destroyed activity's views are
		// not held.
		ViewUtil.recycleView(listView);
		// 清空view的引用
		visibleViews.clear();
		// Detaches the handler from the activity so late messages from pool threads do nothing.
		handler.release();
		System.gc();
	}

	protected void onPause() {
		super.onPause();
		// Runs 500 ms after pausing. Trace: onResume sets the toggle true, this runnable then
		// finds it true, recycles the icon views of the tracked rows and sets it false; the next
		// onResume sees false, rebinds the rows with notifyDataSetChanged and sets it true. If the
		// activity resumes within the 500 ms, onResume sees true and resets it, this runnable then
		// sees false and just sets it true, and nothing is recycled.
		handler.postDelayed(new Runnable() {
			public void run() {

				if (refreshToggle) {
					Iterator iterator = visibleViews.iterator();
					while (iterator.hasNext()) {
						View view = (View) iterator.next();
						ViewHolder holder = (ViewHolder) view.getTag();
						ViewUtil.recycleView(holder.iconView);
					}
					refreshToggle = false;

				} else {
					refreshToggle = true;
				}
			}
		}, 500);
		// The task name uses the launch intent's board id, which after changeDiscuz can differ
		// from discuzId.
		String taskName = TAG + "_discuzId-"
				+ getIntent().getIntExtra("discuzId", Prefs.getInt("key_discuz_id", 39));
		AppUtil.executeAsync(getApplicationContext(), taskName, "pause");

	}

	protected void onResume() {
		super.onResume();
		Logger.debug(TAG, "论坛onResume");
		// Skips the staleness check on the first resume after creation or a board change, when
		// data was just loaded.
		if (firstResume) {
			firstResume = false;
		} else {
			Logger.debug(TAG, "onResume里面检查超时");
			checkTimeout();
		}

		if (refreshToggle) {
			refreshToggle = false;

		} else {
			if (visibleViews.size() > 0) {
				adapter.notifyDataSetChanged();
			}
			refreshToggle = true;
		}

		String taskName = TAG + "_discuzId-"
				+ getIntent().getIntExtra("discuzId", Prefs.getInt("key_discuz_id", 39));
		AppUtil.executeAsync(getApplicationContext(), taskName, "resume");
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatches on the result code set by the child screen, not on the request code.
		switch (resultCode) {
		case 12:
			// 帖子详情更新用户信息
			updateUserinfo();
			needAutoRefresh();
			break;
		case 11:
			// 切换社区
			changeDiscuz();
			break;
		case 10:
			Logger.debug(TAG, "发帖成功，更新本地用户信息");
			// Posts returned from publishing hold raw strings; they are turned into face-text
			// spannables with dpUnit-sized images, as cached posts are.
			GameDiscuzInvitationModel model = data.getParcelableExtra("result");
			// 说明是发帖进入到贴子详情， 发帖成功之后要将帖子加到第一个position
			if (model != null) {
				model.setInvitationContent(FaceTextUtils.buildFaceText(getApplicationContext(),
						model.getInvitationContentStr(), dpUnit));
				model.setInvitationTitle(FaceTextUtils.buildFaceText(getApplicationContext(),
						model.getInvitationTitleStr(), dpUnit));
				model.setLatestReplyContent(FaceTextUtils.buildFaceText(getApplicationContext(),
						model.getLatestReplyContentStr(), dpUnit));
				newInvitations.addFirst(model);
			}
			updateUserinfo();
			// Reloads the first page from the server so the new post and counts show.
			needAutoRefresh();
			break;
		}
	}

	/**
	 * For data rows the wrapping header adapter passes through PullAdapter's id, which is the
	 * index into invitations, so the list header rows do not shift the index; clicks on the board
	 * header itself are ignored.
	 */
	public void onItemClick(AdapterView parent, View view, int position, long id) {

		Logger.debug(TAG, "onItemClick");
		if (view != headerView) {
			Intent intent;

			// 点击的是新闻帖子
			if (((GameDiscuzInvitationModel) invitations.get((int) id)).getTopicType() == 4) {
				intent = new Intent(this, NewsInvitation.class);

				intent.putExtra("url", ((GameDiscuzInvitationModel) invitations.get((int) id))
						.getInvitationContent().toString().split("\\|")[1]);
				intent.putExtra("reply", ((GameDiscuzInvitationModel) invitations.get((int) id)).getReplyCount());
				intent.putExtra("discuzId", ((GameDiscuzInvitationModel) invitations.get((int) id)).getDiscuzId());
				intent.putExtra("topicId",
						((GameDiscuzInvitationModel) invitations.get((int) id)).getInvitationId());
				intent.putExtra("title", ((GameDiscuzInvitationModel) invitations.get((int) id)).getInvitationTitle()
						.toString());
				startActivity(intent);

			} else {
				intent = new Intent(this, InvitationDetail.class);
				intent.putExtra("discuz_id", discuzId);
				intent.putExtra("tie_id", ((GameDiscuzInvitationModel) invitations.get((int) id))
						.getInvitationId());
				intent.putExtra("isCompile", ((GameDiscuzInvitationModel) invitations.get((int) id)).getIscompile());
				// Request code 10; the detail screen's result code decides in onActivityResult
				// whether to refresh or switch boards.
				startActivityForResult(intent, 10);
			}

		}

	}

	public void update(Observable observable, Object data) {
	}

	public class ChangeDiscuzReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			Logger.debug(TAG, "切换坛子广播");
			changeDiscuz();
		}
	}

	/**
	 * Reloads the board chosen elsewhere: title and id come from prefs written by the sender or by
	 * checkUnReadMsg, the label and page are reset, and the cache is read again. The stored chat
	 * room id is cleared until checkUnReadMsg stores the new board's one.
	 */
	private void changeDiscuz() {
		Logger.debug(TAG, "切换社区");

		// 首先要更改标题
		actionBar.setTitle(Prefs.getString("key_discuz_name", ""));

		loadingCover.onStart();
		discuzId = Prefs.getInt("key_discuz_id", 39);
		Prefs.putInt("key_chat_room_id", 0);
		previousLabelId = labelId;
		labelId = 0;
		pageNumber = 0;
		firstResume = true;
		loadCacheFromDB();
	}

	/**
	 * Decides whether the current label's data is stale. saveInfoNew stores the save time per
	 * label in ms; both sides are divided by 1000 to compare seconds. Because && binds tighter
	 * than ||, label 1 refreshes after 10 minutes only while the list is at its top (first visible
	 * position 0 or 1), and any other label after an hour wherever it is scrolled. E.g. saved 700
	 * s ago: label 1 at the top sends 102, label 3 does not. A label never saved reads 0, so its
	 * interval is huge and it always refreshes.
	 */
	private void checkTimeout() {

		long timestamp = Prefs.getLong("label-" + labelId, 0);
		long interval = System.currentTimeMillis() / 1000 - timestamp / 1000;
		if ((interval > 10 * 60 && labelId == 1) && listView.getRefreshableView().getFirstVisiblePosition() <= 1 || interval > 60 * 60
				&& labelId != 1) {
			handler.sendEmptyMessage(102);
			Logger.debug(TAG, "标签数据超时, 服务器获取");
		}
		Logger.debug(TAG, "标签时间戳 = " + timestamp);
		Logger.debug(TAG, "超时时长= " + interval);
	}

	/**
	 * Turns the button into a subscribed badge and removes its click listener so it cannot
	 * subscribe twice. Setting a background can replace the view's padding, so the padding is
	 * applied again afterwards.
	 */
	final void disableSubscribeFunction() {
		subscribeButton.setText("已订阅");
		subscribeButton.setTextColor(getResources().getColor(R.color.RGB_666666));
		subscribeButton.setCompoundDrawables(null, null, null, null);
		subscribeButton.setBackgroundResource(R.drawable.btn_subscribe_discuz_disable);
		subscribeButton.setPadding(AppUtil.dipToPx(this.getApplicationContext(), 15), AppUtil.dipToPx(
				this.getApplicationContext(), 7), AppUtil.dipToPx(this.getApplicationContext(), 15), AppUtil.dipToPx(
				this.getApplicationContext(), 7));
		subscribeButton.setOnClickListener(null);

	}

	// PullToRefresh 2.1.1's setRefreshing only shows the header; it calls no refresh listener.
	private void needAutoRefresh() {
		listView.setRefreshing();
		// Calls the refresh listener directly because setRefreshing only shows the header.
		onRefresh(listView);
	}

	/**
	 * Only logs when the activity is collected.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		Logger.debug(TAG, "论坛回收了");
	}

	/**
	 * Static so queued messages do not hold the activity through an implicit outer reference; the
	 * activity is reached through the field that release() clears.
	 */
	static class MyHandler extends Handler {
		private GameDiscuz discuz;

		public MyHandler(GameDiscuz discuz) {
			this.discuz = discuz;
		}

		public void handleMessage(Message message) {

			if (discuz != null) {

				switch (message.what) {
				// 100 carries cached posts together with a new header; it redraws the header and
				// then falls through into 104, which only swaps the post list.
				case 100:
					discuz.refreshHeadView();
					// 刷新头部后继续显示列表数据
				case 104:
					discuz.invitations.clear();
					discuz.invitations.addAll((List) message.obj);
					// Fewer than 10 rows is taken as the last page: the footer shows the end text
					// and scroll events no longer reach it. With 10 or more, scroll events go to
					// footerView again.
					if (discuz.invitations.size() < 10) {
						discuz.footerView.stopLoading("已显示全部内容");
						discuz.listView.setOnScrollListener(null);
					} else {
						discuz.footerView.stopLoading("滑动查看更多");
						discuz.listView.setOnScrollListener(discuz.footerView);
					}

					discuz.adapter.notifyDataSetChanged();
					discuz.loadingCover.onFinish();
					// Cached rows count as page 1, so the next SCROLL asks for the following page.
					discuz.pageNumber = 1;
					// Cached data may be old; checkTimeout can trigger a server refresh through
					// message 102.
					discuz.checkTimeout();
					break;
				case 101:
					// Cache miss: fetch the first page of the current label from the server.
					discuz.loadDataFromServer(discuz.buildHttpHandler(discuz.discuzId, discuz.dpUnit, discuz.labelId,
							LoadMode.PULL));
					break;
				case 102:
					// Shows the refresh header and calls onRefresh itself, since setRefreshing
					// does not call the listener.
					discuz.listView.setRefreshing();
					discuz.onRefresh(discuz.listView); // PullToRefresh 2.1.1 does not call the listener on a manual refresh
					break;
				}
			}
		}

		/**
		 * Called in onDestroy; messages handled after this find discuz null and do nothing.
		 */
		public void release() {
			discuz = null;
		}
	}

	/**
	 * Parses the "_"-joined id pref, e.g. "5_12" gives [5, 12]; an empty pref gives an empty
	 * array. A part that is not a number throws NumberFormatException.
	 */
	private Integer[] getSubscribeIds() {
		String idStr = Prefs.getString("key.join.discuz", "");

		if (!"".equals(idStr)) {
			String[] idStrList = idStr.split("_");
			Integer[] ids = new Integer[idStrList.length];
			for (int i = 0; i < idStrList.length; i++) {
				ids[i] = Integer.valueOf(idStrList[i]);

			}
			return ids;

		} else {
			return new Integer[0];
		}
	}

	/**
	 * Builds the callback for subscription requests sent by subscribeAction.
	 */
	public void initHandler() {
		subscribeHandler = new ColumnSubscribeHandler() {

			public void onResponseFailed() {
				ToastUtil.show(GameDiscuz.this, "订阅失败, 请重新操作");

			}

			public void onOffline() {
				offlineView.show();

			}

			// Marks the button's tag true, which the home and back handlers read, and stores the
			// old ids plus the current board, e.g. [5, 12] with board 39 becomes "5_12_39". The id
			// is appended without checking whether it is already in the list.
			public void onResponseSuccess() {
				subscribeButton.setTag(true);
				disableSubscribeFunction();
				StringBuilder builder = new StringBuilder();

				for (int id : subscribeIds) {
					builder.append(id + "_");
				}

				Prefs.putString("key.join.discuz", builder.append(discuzId).toString());
			}

		};
	}

	/**
	 * Adds one to the stored user's topic count on a pool thread, creating an empty Userinfo when
	 * none is stored, and broadcasts so other screens reload the user info.
	 */
	private void updateUserinfo() {
		ThreadPool.getInstance().execute(new Runnable() {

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
	 * Options for portraits: square placeholder while loading, square failure image for a failed
	 * or empty uri, images cached in memory and on disk.
	 */
	private DisplayImageOptions buildImageOptions() {
		return new DisplayImageOptions.Builder().bitmapConfig(Config.ARGB_8888).cacheInMemory(true)
				.cacheOnDisk(true).showImageOnLoading(R.drawable.ic_load_image_square_default)
				.showImageOnFail(R.drawable.ic_load_image_square_fail)
				.showImageForEmptyUri(R.drawable.ic_load_image_square_fail)
				.imageScaleType(ImageScaleType.EXACTLY).build();
	}

	/**
	 * Options for post pictures: the view is reset before each load and only a loading background
	 * is set; no failure image is configured.
	 */
	private DisplayImageOptions buildPictureOptions() {
		return new DisplayImageOptions.Builder().resetViewBeforeLoading(true).bitmapConfig(Config.ARGB_8888)
				.cacheInMemory(true).cacheOnDisk(true).showImageOnLoading(R.drawable.image_background)
				.imageScaleType(ImageScaleType.EXACTLY).build();
	}

	/**
	 * Options for the board icon: rounded square placeholders and corners rounded by 3dp.
	 */
	private DisplayImageOptions buildLogoOptions() {
		return new DisplayImageOptions.Builder().resetViewBeforeLoading(true).bitmapConfig(Config.ARGB_8888)
				.cacheInMemory(true).cacheOnDisk(true)
				.showImageOnLoading(R.drawable.ic_load_image_square_rounded_default)
				.showImageForEmptyUri(R.drawable.ic_load_image_square_rounded_fail)
				.showImageOnFail(R.drawable.ic_load_image_square_rounded_default).imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new RoundedBitmapDisplayer(AppUtil.dipToPx(getApplicationContext(), 3))).build();
	}

	/**
	 * Copies headModel into the header views and the label list used by postTopic. Label views are
	 * rebuilt only when labelsChanged reports a difference, which avoids resetting the selection
	 * on every response.
	 */
	final void refreshHeadView() {
		if (headModel != null) {
			labelList.clear();
			labelList.addAll(headModel.getLabels());
			actionBar.setTitle(headModel.getDiscuzName());
			ImageLoader.getInstance().displayImage(headModel.getDiscuzIcon(), iconView, logoOptions);
			memberCountView.setText(headModel.getMemberCount() + "");
			subjectCountView.setText(headModel.getSubjectCount() + "");
			titleView.setText(headModel.getDiscuzMood());

			if (headModel.getAdvertPicture() != null && !"".equals(headModel.getAdvertPicture())) {
				// An advert is shown only for a non-empty picture url; otherwise it is hidden.
				advertView.showAdvert(headModel.getAdvertPicture(), 1);
			} else {
				advertView.hide();
			}

			if (labelsChanged()) {

				// 显示标签
				if (headModel.getLabels().size() > 0) {
					labelViews.clear();
					labelContainer.removeAllViews();
					selectedLabelView = null;
					for (int i = 0; i < headModel.getLabels().size(); i++) {
						// Each label i gets view id 100 + i and, from the second on, is placed to
						// the right of id 99 + i, e.g. label 2 (id 102) sits right of id 101. Ids
						// of this kind are not handled by any case in onClick, so label clicks
						// reach its default branch.
						TextView label = (TextView) inflater.inflate(R.layout.game_discuz_label, null);

						// The view is added before its layout params are used: inflated with a
						// null parent it has none, and addView supplies RelativeLayout params.
						labelContainer.addView(label);
						((RelativeLayout.LayoutParams) label.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
						if (i > 0) {
							((RelativeLayout.LayoutParams) label.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, i
									+ 100 - 1);
							((RelativeLayout.LayoutParams) label.getLayoutParams()).leftMargin = AppUtil.dipToPx(
									getApplicationContext(), 10);
						}

						label.setId(i + 100);
						label.setOnClickListener(this);
						label.setText((String) ((Map) headModel.getLabels().get(i)).get("name"));
						label.setTag(((Map) headModel.getLabels().get(i)).get("id"));
						label.setPadding(AppUtil.dipToPx(getApplicationContext(), 14), 5,
								AppUtil.dipToPx(getApplicationContext(), 14), 5);
						labelViews.add(label);
						// labelId is boxed so it can be compared with the map value stored as the
						// tag; a matching label becomes the selected view.
						if (Integer.valueOf(labelId).equals(label.getTag())) {
							selectedLabelView = label;
						}
					}
					// 如果选中的标签已经被null后加以处理
					if (selectedLabelView == null) {
						// If the current labelId matches no label, the first label is highlighted
						// and labelId switches to its id, without loading that label's posts.
						TextView selectedLabel = (TextView) labelContainer.getChildAt(0);
						selectedLabel.setTextColor(getResources().getColor(R.color.sliding_tab_select_color));
						selectedLabelView = (TextView) labelContainer.getChildAt(0);
						selectedLabelView.setBackgroundResource(R.drawable.ic_discuz_label_focus);
						selectedLabelView.setTextColor(getResources().getColor(R.color.white));
						selectedLabelView.setPadding(AppUtil.dipToPx(getApplicationContext(), 14), 5,
								AppUtil.dipToPx(getApplicationContext(), 14), 5);
						labelId = (Integer) selectedLabelView.getTag();

					} else {
						// Otherwise only the matching view gets the selected colour and
						// background.
						Iterator iterator = labelViews.iterator();
						while (iterator.hasNext()) {
							View label = (View) iterator.next();
							if (selectedLabelView == label) {
								((TextView) label).setTextColor(getResources().getColor(R.color.white));
								label.setBackgroundResource(R.drawable.ic_discuz_label_focus);
							}

						}
					}
				}

			}

		}
	}

	/**
	 * Returns true when the container is empty, the counts differ, or any label differs in name or
	 * id at the same index. Ids are compared as strings, so a map id 7 and a tag 7 both become
	 * "7".
	 */
	private boolean labelsChanged() {
		List labels = headModel.getLabels();
		if (labelContainer.getChildCount() <= 0 || labelViews.size() != labels.size()) {
			return true;
		}
		for (int i = 0; i < labels.size(); i++) {
			TextView view = (TextView) labelViews.get(i);
			Map map = (Map) labels.get(i);
			if (!String.valueOf(map.get("name")).equals(view.getText().toString())
					|| !String.valueOf(map.get("id")).equals(String.valueOf(view.getTag()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The label id at the call is captured as startLabelId. On a pool thread the cached header is
	 * decoded and its first label's id (or 0 when it has none) is chosen. Posts for that label are
	 * then read and sent as message 100, or 101 on a miss.
	 */
	private void loadCacheFromDB() {
		final int startLabelId = labelId;
		ThreadPool.getInstance().execute(new Runnable() {
			public void run() {

				try {
					List heads = headCache.loadHeadsByDiscuzId(discuzId);
					int cacheLabelId = startLabelId;
					if (heads != null && heads.size() > 0) {
						final GameDiscuzHeadModel head = (GameDiscuzHeadModel) heads.get(0);
						head.decodeLabel();
						if (head.getLabels().size() <= 0) {
							cacheLabelId = 0;
						} else {
							cacheLabelId = (Integer) ((Map) head.getLabels().get(0)).get("id");
						}
						final int cachedLabelId = cacheLabelId;
						// Posted before message 100 is sent to the same handler, so headModel is
						// set before refreshHeadView runs. labelId is replaced only if the user
						// has not picked another label meanwhile.
						handler.post(new Runnable() {
							public void run() {
								headModel = head;
								if (labelId == startLabelId) {
									labelId = cachedLabelId;
								}
							}
						});
					}

					// Uses the header's first label, not startLabelId, so the cached posts match
					// the label refreshHeadView falls back to.
					List cached = invitationCache.loadInvitations(discuzId, cacheLabelId);
					if (cached != null && cached.size() > 0) {
						Logger.debug(TAG, "有坛子缓存数据,不需要联网");

						for (GameDiscuzInvitationModel model : (List<GameDiscuzInvitationModel>) cached) {
							model.setInvitationContent(FaceTextUtils.buildFaceText(getApplicationContext(),
									model.getInvitationContentStr(), dpUnit));
							model.setInvitationTitle(FaceTextUtils.buildFaceText(getApplicationContext(),
									model.getInvitationTitleStr(), dpUnit));
							model.setLatestReplyContent(FaceTextUtils.buildFaceText(getApplicationContext(),
									model.getLatestReplyContentStr(), dpUnit));
						}
						Message message = new Message();
						message.obj = cached;
						message.what = 100;
						handler.sendMessage(message);
					} else {
						Logger.debug(TAG, "没有坛子缓存数据, 网络访问");
						handler.sendEmptyMessage(101);
					}

				} catch (JSONException e) {
					Logger.log(e);
				}
			}
		});
	}

	/**
	 * Reads the current label's cached posts on a pool thread; unlike loadCacheFromDB it sends
	 * 104, so the header is not redrawn.
	 */
	private void loadInvitationFromDB() {
		ThreadPool.getInstance().execute(new Runnable() {
			public void run() {
				List cached = invitationCache.loadInvitations(discuzId, labelId);
				if (cached != null && cached.size() > 0) {
					Logger.debug(TAG, "有坛子缓存数据,不需要联网");
					for (GameDiscuzInvitationModel model : (List<GameDiscuzInvitationModel>) cached) {
						model.setInvitationContent(FaceTextUtils.buildFaceText(getApplicationContext(),
								model.getInvitationContentStr(), dpUnit));
						model.setInvitationTitle(FaceTextUtils.buildFaceText(getApplicationContext(),
								model.getInvitationTitleStr(), dpUnit));
						model.setLatestReplyContent(FaceTextUtils.buildFaceText(getApplicationContext(),
								model.getLatestReplyContentStr(), dpUnit));
					}
					Message message = new Message();
					message.obj = cached;
					message.what = 104;
					handler.sendMessage(message);
				} else {
					Logger.debug(TAG, "没有坛子缓存数据, 网络访问");
					handler.sendEmptyMessage(101);
				}

			}
		});
	}

	/**
	 * With no network, the refresh header and footer show failure and the request is not sent. The
	 * parameter shadows the field handler, so handler.listener here is the response handler's load
	 * mode.
	 */
	private void loadDataFromServer(GameDiscuzHandler handler) {

		if (!AppUtil.isNetworkAvailable(this)) {
			listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
			listView.onRefreshComplete();
			footerView.stopLoading("无法检测到可用网络");
			loadingCover.onFailed();
			return;
		}

		switch (handler.listener) {
		// A PULL starts over: cursors and page go back to 0.
		case PULL:
			requestFlag = 0;
			lastDateline = 0;
			lastSortId = 0;
			pageNumber = 0;
			break;
		case SCROLL:
			requestFlag = 0;
			// A SCROLL continues after the last shown post, e.g. a last post with sortId 532 sends
			// lastid=532; an empty list sends 0. pageNumber keeps the page from the last
			// successful response.
			lastSortId = invitations.size() > 0 ? ((GameDiscuzInvitationModel) invitations.get(invitations.size() - 1))
					.getSortId() : 0;
			break;
		}

		String url = "http://api.example/category/getdiscuz_cache_v6?discuz_id=" + discuzId + "&flag=" + requestFlag
				+ "&lastid=" + lastSortId + "&dateline=" + lastDateline + "&labelid=" + labelId + "&version="
				+ AppUtil.getVersionName(getApplicationContext()) + "&page=" + pageNumber;
		// The shared cookie store from Global goes with each request.
		httpClient.setCookieStore(Global.get().getCookie());
		httpClient.get(url, handler);
		Logger.debug(TAG, "url = " + url);
	}

	/**
	 * The parameters shadow the fields, so the data saved is the response's label, header and
	 * posts, not the current ones. The label's timestamp is written first for checkTimeout, so it
	 * is set even if the save below throws. Old rows for the label and the board's header are
	 * deleted before the new ones are stored, so each label keeps one cached set and each board
	 * one header.
	 */
	final void saveInfoNew(final int labelId, final GameDiscuzHeadModel headModel, final List invitations) {
		Logger.debug(TAG, "保存坛子数据到数据库");
		ThreadPool.getInstance().execute(new Runnable() {
			public void run() {
				try {
					Prefs.putLong("label-" + labelId, System.currentTimeMillis());
					for (GameDiscuzInvitationModel model : (List<GameDiscuzInvitationModel>) invitations) {
						model.encode();

					}
					invitationCache.deleteByLabelId(labelId);
					invitationCache.saveInvitations(invitations);
					headCache.deleteByDiscuzId(discuzId);
					headCache.saveHead(headModel);

				} catch (Exception e) {
					Logger.log(e);
				}
			}
		});
	}

	/**
	 * The ids are captured when the request starts; the callbacks compare them with the activity's
	 * fields when the response arrives.
	 */
	private GameDiscuzHandler buildHttpHandler(final int discuzId, final int dpUnit, final int labelId, LoadMode mode) {
		return new GameDiscuzHandler(getApplicationContext(), discuzId, dpUnit, labelId, mode) {
			// Each failure path ends the pull refresh if one is running, so the header does not
			// spin.
			public void onResponseFailed() {
				loadingCover.onFailed();
				footerView.stopLoading("加载失败，滑动重试");
				if (listView.isRefreshing()) {
					listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
					listView.onRefreshComplete();
				}
			}

			public void onOffline() {
				if (listView.isRefreshing()) {
					listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
					listView.onRefreshComplete();
				}
				offlineView.show();

			}

			public void onNoMoreData() {
				loadingCover.onFinish();
				footerView.stopLoading("已显示全部内容");
				listView.setOnScrollListener(null);
				if (listView.isRefreshing()) {
					listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新成功");
					listView.onRefreshComplete();
				}
			}

			public void onResponseSuccess(int page, GameDiscuzHeadModel head, List invitations) {
				// The user switched labels while this request was in flight; its data belongs to
				// another tab and is dropped.
				if (GameDiscuz.this.labelId != this.boardId) {
					return;
				}
				// 先获取分页页码数
				pageNumber = page;
				headModel = head;
				// PULL with posts replaces the list and updates the cache; SCROLL with posts
				// appends; PULL with none clears the list; an empty SCROLL leaves the list
				// unchanged. Only PULL results are cached.
				if (this.listener == LoadMode.PULL && invitations.size() > 0) {
					GameDiscuz.this.invitations.clear();
					GameDiscuz.this.invitations.addAll(invitations);
					saveInfoNew(this.boardId, head, invitations);
				} else if (this.listener == LoadMode.SCROLL && invitations.size() > 0) {
					Logger.debug(TAG, "滚动加载");
					GameDiscuz.this.invitations.addAll(invitations);
				} else if (this.listener == LoadMode.PULL && invitations.size() < 1) {
					GameDiscuz.this.invitations.clear();
				}

				refreshHeadView();

				// Based on this response's rows, e.g. a SCROLL page of 7 posts marks the end of
				// the list.
				if (invitations.size() < 10) {
					footerView.stopLoading("已显示全部内容");
					listView.setOnScrollListener(null);
				} else {
					footerView.stopLoading("滑动查看更多");
					listView.setOnScrollListener(GameDiscuz.this.footerView);
				}

				adapter.notifyDataSetChanged();
				if (GameDiscuz.this.listView.isRefreshing()) {
					GameDiscuz.this.listView
							.getLoadingLayoutProxy(true, false)
							.setRefreshingLabel("刷新成功");
					GameDiscuz.this.listView.onRefreshComplete();
				}

				loadingCover.onFinish();
				// Uses the header just received, so headModel is set before it runs.
				checkUnReadMsg();

			}
		};
	}

	class PullAdapter extends BaseAdapter {

		public int getCount() {
			return invitations.size();
		}

		public Object getItem(int position) {
			return invitations.get(position);
		}

		public long getItemId(int position) {
			// The id is the position, which onItemClick uses as the index into invitations.
			return position;
		}

		/**
		 * Rows are recycled through LabelViewHolder. Each new row gets one image listener stored
		 * in its picture layout's tag and reused for every post the row later shows.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LabelViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.game_discuz_body_label, null);
				holder = new LabelViewHolder();
				holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
				holder.portraitView = (ImageView) convertView.findViewById(R.id.iv_portrait);
				holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
				holder.contentView = (TextView) convertView.findViewById(R.id.reply_content);
				holder.pictureView = (ImageView) convertView.findViewById(R.id.reply_picture);
				holder.pictureLayout = convertView.findViewById(R.id.layout_pic);
				holder.visitCountView = (TextView) convertView.findViewById(R.id.tv_visit_count);
				MyImageLoadingListener listener = new MyImageLoadingListener() {
					public void onLoadingStarted(String imageUri, View view) {
						// Clears the previous post's picture while the new one loads.
						getDisplayView().setImageBitmap(null);
					}

					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// Post pictures are loaded with loadImage, not displayImage, so a recycled
						// row could receive an older request's bitmap; it is set only when the uri
						// still equals the picture view's tag.
						if (imageUri.equals(getDisplayView().getTag())) {
							this.getDisplayView().setImageBitmap(loadedImage);
							this.getDisplayView().startAnimation(fadeIn);
						}
					}
				};
				holder.pictureLayout.setTag(listener);
				convertView.setTag(holder);
				// Recorded so onPause can reach every row.
				visibleViews.add(convertView);
			} else {
				holder = (LabelViewHolder) convertView.getTag();
			}

			GameDiscuzInvitationModel model = (GameDiscuzInvitationModel) invitations.get(position);

			// The nickname view's tag carries the post id, which onClick reads for layout_content
			// clicks.
			holder.nicknameView.setTag(model.getInvitationId());

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.nicknameView.getLayoutParams();
			// Posts with iscompile 1 show a 31x11dp flag image in place of the nickname; others
			// get wrap-content size and the nickname back.
			if (model.getIscompile() != 1) {
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				params.topMargin = 0;
				// 设置id(标签)为空
				holder.nicknameView.setBackgroundResource(0);
				holder.nicknameView.setText(model.getNickname());
			} else {
				params.height = AppUtil.dipToPx(getApplicationContext(), 11);
				params.width = AppUtil.dipToPx(getApplicationContext(), 31);
				params.topMargin = AppUtil.dipToPx(getApplicationContext(), 3);
				holder.nicknameView.setBackgroundResource(R.drawable.ic_flag_compile);
				holder.nicknameView.setText("");
			}

			holder.dateView.setText(AppUtil.formatRelativeTime(GameDiscuz.this, model.getLatestReplyTime(), false));
			holder.visitCountView.setText(model.getVisitCount() + "浏览");

			// 处理新闻帖子
			if (model.getTopicType() == 4) {
				// News posts show only the text before the first '|'.
				holder.contentView.setText(model.getInvitationContent().toString().split("\\|")[0]);
			} else {
				holder.contentView.setText(model.getInvitationContent());
			}
			holder.portraitView.setTag(model);
			holder.portraitView.setOnClickListener(GameDiscuz.this);
			// 用户头像
			ImageLoader.getInstance().displayImage(model.getPortrait(), holder.portraitView, imageOptions);

			// Set on every bind, including posts without a picture, so the load guard compares
			// against the current post.
			holder.pictureView.setTag(model.getPicture());
			// 判断是否存在图片
			if (!TextUtils.isEmpty(model.getPicture())) {
				MyImageLoadingListener mListener = (MyImageLoadingListener) holder.pictureLayout.getTag();
				mListener.setDisplayView(holder.pictureView);
				// The picture view is sized from the post's width and height scaled to at most
				// maxImageWidth; the decode target is that width by the post's height.
				int[] size = AppUtil.calcScaledSize(model.getWidth(), model.getHeight(), maxImageWidth);
				ViewGroup.LayoutParams layoutParams = holder.pictureView.getLayoutParams();
				layoutParams.width = size[0];
				layoutParams.height = size[1];
				ImageLoader.getInstance().loadImage(model.getPicture(),
						new ImageSize(GameDiscuz.this.maxImageWidth, model.getHeight()),
						GameDiscuz.this.pictureOptions, mListener);
				holder.pictureView.setVisibility(View.VISIBLE);
			} else {
				holder.pictureView.setVisibility(View.GONE);
			}

			// Builds a prefix of flag tokens that getEmotionString turns into images, each flag
			// followed by the spacer token that getResourceId maps to a 6dp transparent drawable.
			// E.g. a top post by a dietician gets "<ef0600ef><ef0603ef><ef0602ef><ef0603ef>"
			// before its title.
			StringBuilder discuzFlag = new StringBuilder();
			if (model.getIsTop() == 1) {
				discuzFlag.append("<ef0600ef>");
				discuzFlag.append("<ef0603ef>");
				// Top posts hide body and picture and align the nickname line to the portrait's
				// bottom, as news posts do.
				holder.contentView.setVisibility(View.GONE);
				holder.pictureView.setVisibility(View.GONE);
				((RelativeLayout.LayoutParams) ((ViewGroup) holder.nicknameView.getParent()).getLayoutParams())
						.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.iv_portrait);
			} else if (model.getTopicType() == 4) {
				holder.contentView.setVisibility(View.GONE);
				holder.pictureView.setVisibility(View.GONE);
				((RelativeLayout.LayoutParams) ((ViewGroup) holder.nicknameView.getParent()).getLayoutParams())
						.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.iv_portrait);
			} else {
				getEmotionString(getApplicationContext(), model.getInvitationTitle() + "");
				holder.contentView.setVisibility(View.VISIBLE);
				((RelativeLayout.LayoutParams) ((ViewGroup) holder.nicknameView.getParent()).getLayoutParams())
						.addRule(RelativeLayout.BELOW, R.id.layout_pic);
				((RelativeLayout.LayoutParams) ((ViewGroup) holder.nicknameView.getParent()).getLayoutParams())
						.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
			}
			if (model.getHasJinhua() == 1) {
				discuzFlag.append("<ef0601ef>");
				discuzFlag.append("<ef0603ef>");
			} else {
				getEmotionString(getApplicationContext(), model.getInvitationTitle() + "");
			}
			if (model.getIsDietician() == 1) {
				discuzFlag.append("<ef0602ef>");
				discuzFlag.append("<ef0603ef>");
			} else {
				getEmotionString(getApplicationContext(), model.getInvitationTitle() + "");
			}
			// The title shown is the flag prefix plus the title, with every token replaced by its
			// image.
			SpannableString builder = getEmotionString(getApplicationContext(), discuzFlag.toString()
					+ model.getInvitationTitle());
			holder.titleView.setText(builder);
			return convertView;
		}
	}

	/**
	 * Dispatches by view id; any id not listed, such as the label views with ids 100 and up, goes
	 * to labelEvent.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.action_view_reddot:
			// 进入聊天室
			if (headModel == null) {
				break;
			}
			Intent intent = new Intent(this, ChatRooms.class);

			intent.putExtra("chatRoomId", headModel.getChatRoomId());
			intent.putExtra("chatRoomName", headModel.getDiscuzName());
			intent.putExtra("discuzId", headModel.getDiscuzId());
			startActivity(intent);
			break;
		case R.id.tv_subscribe:
			subscribeAction();
			break;
		case R.id.layout_member_count:
			break;
		case R.id.iv_portrait:
			// 查看用户资料时,事件发给头像,获取点击的用户id
			final GameDiscuzInvitationModel model = (GameDiscuzInvitationModel) view.getTag();
			Intent i;

			// The portrait's tag is the post; the signed-in user's own posts open their own
			// profile, others open the other-user profile.
			if (model.getUserId() == Global.get().getUid()) {
				i = new Intent();
				i.setClass(getApplicationContext(), MyProfileSelf.class);
				i.putExtra("fuid", model.getUserId());
				startActivity(i);
			} else {
				i = new Intent();
				i.setClass(getApplicationContext(), MyProfileOther.class);
				i.putExtra("fuid", model.getUserId());
				startActivity(i);
			}

			break;
		case R.id.layout_top_content:
			// 跳转到贴子详情
			Logger.debug(TAG, "layout_top_content跳到帖子详情界面");
			// 把事件传递到跟布局

			View parent = (View) view.getParent();
			Intent intent1 = new Intent(this, InvitationDetail.class);
			intent1.putExtra("discuz_id", discuzId);

			// The clicked view's parent carries a ViewHolder whose nickname tag holds the post id.
			intent1.putExtra("tie_id", (Integer) ((ViewHolder) parent.getTag()).nicknameView.getTag());
			startActivityForResult(intent1, 10);
			break;
		case R.id.layout_root:
			Logger.debug(TAG, "跳到帖子详情界面");
			((ViewHolder) view.getTag()).rootView.performClick();
			break;
		case R.id.layout_content:

			// The content view's parent row carries the LabelViewHolder; its nickname tag holds
			// the post id set in getView.
			LabelViewHolder viewHolder = (LabelViewHolder) ((View) view.getParent()).getTag();

			Intent intent2 = new Intent(this, InvitationDetail.class);
			intent2.putExtra("discuz_id", discuzId);

			intent2.putExtra("tie_id", (Integer) viewHolder.nicknameView.getTag());

			startActivityForResult(intent2, 10);
			break;
		case R.id.btn_sms:
		case R.id.btn_right:
			// Opens the notification screen only when the login check allows it and resets the
			// stored unread count; otherwise opens login.
			loginVerifier.checkLogin(null, new UserManager.LoginVerifyListener() {
				public void verify(int loginCode) {
					if (AppUtil.shouldShowImproveProfile(loginCode)) {
						Intent i = new Intent(GameDiscuz.this, Notification.class);
						startActivity(i);
						notifyView.setVisibility(View.GONE);
						Prefs.putInt("unread_count_notify", 0);
					} else {
						Intent login = AppUtil.createLoginIntent(getApplicationContext());
						startActivity(login);
					}
				}
			});
			break;
		case R.id.layout_title_bar:
			// Scrolls the list back to its top.
			listView.getRefreshableView().setSelection(0);
			break;
		case R.id.layout_advert_hint:
			break;
		case R.id.action_view_consult:
			postTopic();
			break;
		case R.id.layout_net_warn:
			break;
		case R.id.progress_ll:
			break;
		default:
			labelEvent(view);
		}
	}

	/**
	 * Retry from the failure cover: reload the first page of the current label.
	 */
	public void onCoverClick() {
		Logger.debug(TAG, "点击" + LoadingCover.class.getSimpleName() + "进行加载");
		loadingCover.onStart();
		loadDataFromServer(buildHttpHandler(discuzId, dpUnit, labelId, LoadMode.PULL));
	}

	/**
	 * Loads the next page after the last shown post.
	 */
	public void onFooterViewClick() {
		footerView.startLoading();
		loadDataFromServer(buildHttpHandler(discuzId, dpUnit, labelId, LoadMode.SCROLL));
	}

	/**
	 * Sends the already joined ids plus the current board joined by "_", e.g. [5, 12] and board 39
	 * give "5_12_39"; the reply goes to subscribeHandler.
	 */
	private void subscribeAction() {

		if (AppUtil.isNetworkAvailable(this)) {

			StringBuilder builder = new StringBuilder();
			for (int id : subscribeIds) {
				builder.append(id + "_");
			}
			String url = "http://api.example/invitaion/mutiljoin?discuzids=" + builder.append(discuzId);
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.get(url, subscribeHandler);
			Logger.debug(TAG, "url = " + url);
		} else {
			ToastUtil.show(getApplicationContext(), "无法检测到可用网络");
		}
	}

	/**
	 * Clicking the selected label does nothing. Otherwise any pull refresh is ended, the loading
	 * cover is moved below the header so the tabs stay visible, the highlight moves to the clicked
	 * label, and its posts are read from the cache (server on a miss). The tag must be an Integer
	 * for these casts.
	 */
	private void labelEvent(View label) {
		if (labelId == (Integer) label.getTag()) {

			return;
		}
		listView.onRefreshComplete();
		this.footerView.stopLoading("已显示全部内容");

		((RelativeLayout.LayoutParams) loadingView.getLayoutParams()).setMargins(0, headerView.getHeight(), 0, 0);
		loadingCover.onStart();

		previousLabelId = labelId;
		labelId = (Integer) label.getTag();
		selectedLabelView.setTextColor(getResources().getColor(R.color.RGB_666666));
		selectedLabelView.setBackgroundResource(getResources().getColor(R.color.transparent));

		((TextView) label).setTextColor(getResources().getColor(R.color.white));
		label.setBackgroundResource(R.drawable.ic_discuz_label_focus);
		label.setPadding(AppUtil.dipToPx(getApplicationContext(), 14), 5, AppUtil.dipToPx(getApplicationContext(), 14),
				5);
		selectedLabelView = (TextView) label;
		labelContainer.requestLayout();

		loadInvitationFromDB();
	}

	/**
	 * Back returns result 3 to the caller when a subscription succeeded here, so the caller can
	 * react.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (subscribeButton.getTag() != null && (Boolean) subscribeButton.getTag()) {
				setResult(3);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Base holder; LabelViewHolder adds the fields getView fills in, and onClick reads the
	 * nickname tag through either type.
	 */
	static class ViewHolder {
		ImageView iconView;
		TextView titleView;
		TextView nicknameView;
		TextView visitCountView;
		View rootView;
	}

	static class LabelViewHolder extends ViewHolder {
		ImageView portraitView;
		TextView dateView;
		TextView contentView;
		ImageView pictureView;
		View pictureLayout;
	}

	/**
	 * Image loading is resumed in case the scroll listener paused it, then the first page of the
	 * current label is requested.
	 */
	public void onRefresh(PullToRefreshBase refreshView) {
		ImageLoader.getInstance().resume();
		loadDataFromServer(buildHttpHandler(discuzId, dpUnit, labelId, LoadMode.PULL));
	}

	/**
	 * Compares the last chat message id stored for this board's room with the header's latest one
	 * and logs when there are newer messages. It also stores the room id and board name, which
	 * changeDiscuz reads for the title.
	 */
	final void checkUnReadMsg() {

		Logger.debug(TAG, "PreferenceModel KEY_MESSAGE_ID ："
				+ Prefs.getInt("key_message_id_" + headModel.getChatRoomId(), 0));
		Logger.debug(TAG, "PreferenceModel getMessageId ：" + headModel.getMessageId());
		if (Prefs.getInt("key_message_id_" + headModel.getChatRoomId(), 0) < headModel.getMessageId()) {
			Log.e(TAG, "聊天室有新消息来了,显示小红点");
		}
		Prefs.putInt("key_chat_room_id", this.headModel.getChatRoomId());
		Prefs.putString("key_discuz_name", this.headModel.getDiscuzName());
	}

	/**
	 * Consumes every touch that reaches the activity.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		Logger.debug(TAG, "gamediscuz事件没有被处理");
		return true;
	}

	/**
	 * Finds the first token at or after start, replaces it with an image span, then recurses from
	 * the end of that token and stops its own loop, so each token is handled by one call. E.g.
	 * "<ef0600ef><ef0603ef>Hi" spans 0–10, recurses from 10, spans 10–20, and stops since "Hi"
	 * holds no token. Recursion depth equals the number of tokens.
	 */
	public void dealEmotion(Context context, SpannableString spannable, Pattern sinaPatten, int start)
			throws IllegalAccessException, NoSuchFieldException {
		Matcher sinsB = sinaPatten.matcher(spannable);
		while (sinsB.find()) {
			if (sinsB.start() >= start) {
				int verName[] = getResourceId(context, sinsB.group());
				// A zero resource id leaves the token as text.
				if (verName[0] == 0) continue;
				Drawable drawable = context.getResources().getDrawable(verName[0]);
				drawable.setBounds(0, 0, verName[1], verName[2]);
				ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
				int j = sinsB.start();
				int k = j + sinsB.group().length();

				spannable.setSpan(span, sinsB.start(), k, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				if (k < spannable.length()) {// 如果整个字符串还未验证完，则继续。。
					dealEmotion(context, spannable, sinaPatten, k);
				}
				break;
			}
		}
	}

	/**
	 * Returns {drawable id, width px, height px} for a token. Four tokens map to fixed flag
	 * drawables and sizes; any other token has its angle brackets removed and is looked up by that
	 * name as a drawable field through reflection, sized dpUnit square. A name with no such field
	 * throws NoSuchFieldException.
	 */
	public int[] getResourceId(Context context, String flag) throws IllegalAccessException, NoSuchFieldException {

		int result[] = null;
		Logger.debug(TAG, "获取flag " + flag);

		if ("<ef0602ef>".equals(flag)) {
			result = new int[] { R.drawable.ic_level_nutrition, AppUtil.dipToPx(context, 17),
					AppUtil.dipToPx(context, 14) };
		} else if ("<ef0601ef>".equals(flag)) {
			result = new int[] { R.drawable.ic_flag_jing, AppUtil.dipToPx(context, 11), AppUtil.dipToPx(context, 11) };
		} else if ("<ef0600ef>".equals(flag)) {

			result = new int[] { R.drawable.ic_flag_top, AppUtil.dipToPx(context, 39), AppUtil.dipToPx(context, 14) };

		} else if ("<ef0603ef>".equals(flag)) {
			result = new int[] { R.drawable.transparent_background, AppUtil.dipToPx(context, 6),
					AppUtil.dipToPx(context, 6) };

		} else {
			// 通过反射按名字获取资源id
			int v = Integer.parseInt(R.drawable.class
					.getDeclaredField(flag.replaceAll("<", "").replaceAll(">", "")).get(null).toString());

			if (v != 0) {
				result = new int[] { v, dpUnit, dpUnit };
			} else {
				result = new int[] {};
			}
		}
		return result;
	}

	/**
	 * Null or empty input becomes an empty string. Tokens are "<ef", four digits and "ef>",
	 * matched case-insensitively. An exception while building spans is printed and the string is
	 * returned with the spans set so far.
	 */
	public SpannableString getEmotionString(Context context, String str) {
		Pattern sinaPatten = null;
		if (TextUtils.isEmpty(str)) str = "";

		SpannableString spannable = new SpannableString(str);
		sinaPatten = Pattern.compile("<ef\\d{4}ef>", Pattern.CASE_INSENSITIVE);
		try {
			dealEmotion(context, spannable, sinaPatten, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return spannable;
	}

	/**
	 * After the login check, opens the publish screen for this board. The labels go as parallel id
	 * and name arrays in the same order, e.g. labels (3, "a") and (5, "b") become id [3, 5] and
	 * name ["a", "b"]. Property 2 is passed on, and the new post returns through onActivityResult
	 * with result code 10.
	 */
	private void postTopic() {
		loginVerifier.checkLogin(null, new UserManager.LoginVerifyListener() {
			public void verify(int loginCode) {
				if (AppUtil.shouldShowImproveProfile(loginCode)) {
					Intent intent = new Intent("com.zl.bulogame.jiankang.action.PUBLISH_INVITATION");
					intent.putExtra("discuz_id", GameDiscuz.this.discuzId);
					if (labelList.size() > 0) {
						int[] ids = new int[labelList.size()];
						String[] names = new String[labelList.size()];
						int index = 0;
						for (Map map : (List<Map>) labelList) {
							ids[index] = (Integer) map.get("id");
							names[index] = (String) map.get("name");
							index++;
						}
						intent.putExtra("id", ids);
						intent.putExtra("name", names);
					}
					if (getIntent().getIntExtra("property", 1) == 2) {
						intent.putExtra("property", getIntent().getIntExtra("property", 1));
					}
					startActivityForResult(intent, 10);
				} else {
					Intent intent = AppUtil.createLoginIntent(getApplicationContext());
					startActivity(intent);
				}

			}
		});
	}
}
