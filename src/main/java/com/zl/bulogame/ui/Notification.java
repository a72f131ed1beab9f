/*
 * Shows a list of NotifyModel entries, loaded first from the local database and then from an HTTP
 * endpoint, and opens a detail screen when an entry is tapped. onCreate starts a background
 * database read, and MyHandler delivers the result to the UI thread; an empty result triggers a
 * first server request. Most server requests are gated by mLoadState: a caller sets it to one of
 * the NOTIFY_REQ_* values only while it equals LOAD_STATE_NONE. loadDataFromServer then builds its
 * parameters from that value, and GetNotifyReponse.onFinish branches on it and resets it. On
 * success the response parser saves the results to the database and rebuilds mDataList from it,
 * and EventCenter events of type 103 start a refresh.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.NotifyModelUtil;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.event.ListLoader;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.NotifyModel;
import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ViewUtil;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification extends BaseActionBarActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, LoadingCover.OnCoverClickListener,
		PullToRefreshListView.OnRefreshListener, Observer {

	private static final String TAG = "Notification";

	/**
	 * Spin animation for refreshView, switched to a linear interpolator in onCreate so the
	 * rotation speed stays constant.
	 */
	private Animation mRotateAnimation;
	private QuickNavigateWidget mQuickNavigate;
	private LinearLayout mProgressLayout;
	private View mNetWarnView;
	private LoadingCover mLoadingCover;
	/**
	 * Used only by GetNotifyReponse.onStart to show a loading state when a request begins.
	 */
	private ListLoader mProgressHelper;

	private PullToRefreshListView mListView;
	/**
	 * Raw list of NotifyModel that is shared by the adapter, MyHandler and the response parser.
	 * Refresh requests send the nid of its last element, and pull requests send the nid of its
	 * first element.
	 */
	private List mDataList;
	private ViewAdapter mAdapter;

	/**
	 * Read from the launching intent; when true, leaving the screen through home, back or btn_left
	 * starts Plaza first.
	 */
	private boolean mFromNotify;
	private AsyncHttpClient mHttpClient;
	private DisplayImageOptions mImageOptions;
	private OfflineView mOfflineView;
	private int mStatusBarHeight;
	private String mDiscuzId;

	/**
	 * Stays 0 until the database returns a non-empty list; while it is 0, onCreateOptionsMenu
	 * hides the refresh item.
	 */
	private int hasData;

	static final int LOAD_STATE_NONE = -1;
	/**
	 * Request kinds kept in mLoadState: 32 refreshes from the newest known nid, 33 pulls from the
	 * oldest with flag 1, and 31 is a first load with id 0.
	 */
	static final int NOTIFY_REQ_REFRESH = 32;
	static final int NOTIFY_REQ_ALLDATA = 33;
	static final int NOTIFY_REQ_ONCE = 31;
	/**
	 * Message codes handled by MyHandler; 21 is sent one second after a server response ends, to
	 * finish the list's loading state.
	 */
	static final int MSG_RET_DATA_FROM_DB = 11;
	static final int MSG_RET_DATA_FROM_DB_EMPTY = 12;
	static final int MSG_OFFLINE_LOAD_FROM_SERVER_FINISH = 21;
	MyHandler handler;
	/**
	 * Inflated without a parent and set as refreshItem's action view by showProgress, so clicks on
	 * it reach onClick.
	 */
	private View refreshView;

	private MenuItem refreshItem;

	// current request type, LOAD_STATE_NONE when idle
	private int mLoadState = LOAD_STATE_NONE;

	/**
	 * Options give a stub image while loading, a failure image for an empty URI or a failed load,
	 * disk caching, and in-sample scaling to reduce memory use.
	 */
	private DisplayImageOptions buildImageOptions() {
		return new DisplayImageOptions.Builder().resetViewBeforeLoading()
				.bitmapConfig(Bitmap.Config.ARGB_8888).cacheOnDisc()
				.showStubImage(R.drawable.ic_load_image_ract_default)
				.showImageForEmptyUri(R.drawable.ic_load_image_ract_fail)
				.showImageOnFail(R.drawable.ic_load_image_ract_fail)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_notification_old);

		// Registers for event type 103 so that update() receives it; onDestroy unregisters the
		// same type.
		EventCenter.getInstance().register(103, this);

		mFromNotify = getIntent().getBooleanExtra("from_notify", false);
		mHttpClient = new AsyncHttpClient();
		mImageOptions = buildImageOptions();

		// Builds the id as text from the stored int, so a stored 5 is sent as "5" and a missing
		// key is sent as "0".
		mDiscuzId = Prefs.getInt("key_discuz_id", 0) + "";

		// Looks up the platform status bar dimension by name; if it is not found, the height falls
		// back to 25dp converted to pixels.
		int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (statusBarHeightId > 0) {
			mStatusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);
		} else {
			mStatusBarHeight = AppUtil.dipToPx(getApplicationContext(), 25.0F);
		}

		LinearInterpolator lir = new LinearInterpolator();
		mRotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
		mRotateAnimation.setInterpolator(lir);

		actionBar.setTitle("活动礼包");

		refreshView = getLayoutInflater().inflate(R.layout.refresh_action_view,null);

		mNetWarnView = findViewById(R.id.layout_net_warn);
		mNetWarnView.setOnClickListener(this);
		mProgressLayout = (LinearLayout) findViewById(R.id.progress_ll);
		mProgressLayout.setOnClickListener(this);
		mListView = (PullToRefreshListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);
		mListView.setDownStr("下拉加载");
		mListView.setReleaseStr("松开即可加载");

		// Both views are inflated without a parent and are shown only on demand: the offline view
		// when the server returns ret 2, the navigator from the menu.
		mOfflineView = (OfflineView) getLayoutInflater().inflate(
				R.layout.alert_offline_dialog, null);
		mQuickNavigate = (QuickNavigateWidget) getLayoutInflater().inflate(
				R.layout.quick_navigate, null);

		mLoadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
		mLoadingCover.setOnCoverClickListener(this);

		mProgressHelper = new ListLoader(this);
		mDataList = new ArrayList();
		mAdapter = new ViewAdapter();
		mListView.setAdapter(mAdapter);

		handler = new MyHandler(this);
		// The cover stays visible until a database or server result hides it, or until a first
		// load with ret 4 switches it to its failed hint.
		mLoadingCover.setVisibility(LoadingCover.VISIBLE);
		//首先从本地DB中获取数据
		loadDataFromCache();
	}

	@Override
	public void onRefresh() {
		if (mLoadState == LOAD_STATE_NONE) {
			mLoadState = NOTIFY_REQ_ALLDATA;
			loadDataFromServer();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.notification_refresh, menu);

		refreshItem = menu.findItem(R.id.action_refresh);
		// The menu may be created before or after the database result arrives, so MyHandler also
		// makes refreshItem visible when it already exists, which covers both orders.
		if (hasData == 0){
			refreshItem.setVisible(false);
		}

		MenuItemCompat.setShowAsAction(refreshItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// When the screen was opened from a notification, Plaza is started before this
			// activity finishes.
			if (mFromNotify) {
				Intent i = new Intent(getApplicationContext(), Plaza.class);
				startActivity(i);
			}
			finish();
			break;
		case R.id.action_quick_navigate:
			if (!mQuickNavigate.isShowing()) {
				mQuickNavigate.show(this);
			} else {
				mQuickNavigate.dismiss();
			}
			break;
		case R.id.action_refresh:
			// The icon is blanked while showProgress puts the spinning refreshView in its place;
			// the tap is ignored if a request is already running.
			if (mLoadState == LOAD_STATE_NONE) {
				item.setIcon(R.drawable.transparent_background);
				showProgress();
				mLoadState = NOTIFY_REQ_REFRESH;
				loadDataFromServer();
			}
			break;
		default:
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opening the screen counts as reading the notifications, so both unread counters are
		// reset on each resume.
		Prefs.putInt("unread_count_notify", 0);
		Prefs.putInt("unread_count_notify_main", 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void loadDataFromCache() {
		// The database read runs on the pool thread, and only the Message carries the list back to
		// the UI thread. For example, zero rows sends MSG_RET_DATA_FROM_DB_EMPTY, which leads to a
		// first server load.
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				List<NotifyModel> list = NotifyModelUtil.loadNotifies(getApplicationContext(), 0);
				if (list.size() > 0) {
					Message msg = new Message();
					msg.obj = list;
					msg.what = MSG_RET_DATA_FROM_DB;
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.obj = list;
					msg.what = MSG_RET_DATA_FROM_DB_EMPTY;
					handler.sendMessage(msg);
				}
			}
		});
	}

	private void loadDataFromServer() {
		// With no network, each request kind fails in its own way; only the first-load case resets
		// mLoadState and shows a toast here.
		if (!AppUtil.isNetworkAvailable(this)) {
			switch (mLoadState) {
			case NOTIFY_REQ_ONCE:
				mListView.onAddMoreFail();
				mLoadingCover.onFailed();
				mLoadState = LOAD_STATE_NONE;
				Toast.makeText(getApplicationContext(), "网络不给力额..", Toast.LENGTH_SHORT).show();
				break;
			case NOTIFY_REQ_REFRESH:
				hideProgress();
				mNetWarnView.setVisibility(View.VISIBLE);
				break;
			case NOTIFY_REQ_ALLDATA:
				mListView.onAddMoreFail();
				mNetWarnView.setVisibility(View.VISIBLE);
				break;
			}
		} else {
			RequestParams params = new RequestParams();
			// Parameters depend on mLoadState. For a list whose nids are 10, 11, 12, a refresh
			// sends id "12", a pull sends id "10" with flag "1", and a first load always sends
			// "0". An empty list sends "0" in every case.
			switch (mLoadState) {
			case NOTIFY_REQ_ONCE:
				params.put("id", "0");
				params.put("packname", "jiankang");
				params.put("discuz_id", mDiscuzId);
				break;
			case NOTIFY_REQ_REFRESH:
				String notifyid = "0";
				if (mDataList.size() > 0) {
					notifyid = ((NotifyModel) mDataList.get(mDataList.size() - 1)).getNid() + "";
				}
				params.put("id", notifyid);
				params.put("packname", "jiankang");
				params.put("discuz_id", mDiscuzId);
				break;
			case NOTIFY_REQ_ALLDATA:
				String notifyidOld = "0";
				if (mDataList.size() > 0) {
					notifyidOld = ((NotifyModel) mDataList.get(0)).getNid() + "";
				}
				params.put("id", notifyidOld);
				params.put("flag", "1");
				params.put("packname", "jiankang");
				params.put("discuz_id", mDiscuzId);
				break;
			}
			// Requests reuse the cookies kept in Global, so the server sees the current session.
			mHttpClient.setCookieStore(Global.get().getCookie());
			// A new handler is created for each request, so retCode starts at -1 and an unparsed
			// response falls through to the failure branch of onFinish.
			mHttpClient.get("http://api.example/activitymsg/getamlist", params, new GetNotifyReponse());
		}
	}

	@Override
	public void onClick(View v) {

		// The network warning view retries with mLoadState unchanged; the refresh view starts a
		// refresh only when idle.
		if (v.getId() == R.id.btn_left) {
			if (mFromNotify) {
				Intent i = new Intent();
				i.setClass(this, Plaza.class);
				startActivity(i);
				finish();
			} else {
				finish();
			}
		} else if (v == mNetWarnView) {
			mNetWarnView.setVisibility(View.GONE);
			showProgress();
			loadDataFromServer();
		} else if (v == refreshView) {
			if (mLoadState == LOAD_STATE_NONE) {
				refreshView.startAnimation(mRotateAnimation);
				mLoadState = NOTIFY_REQ_REFRESH;
				loadDataFromServer();
			}
		}
	}

	/**
	 * Receives the server reply: parseResponse updates the database and mDataList, onSuccess
	 * records ret, and onFinish updates the views according to mLoadState and that ret.
	 */
	class GetNotifyReponse extends JsonHttpResponseHandler {
		private int retCode = -1;

		/**
		 * async-http 1.4.4 parses JSON on a thread of its own and reports onFinish before that
		 * parse ends; parsing here keeps onSuccess ahead of onFinish, which reads its ret.
		 */
		@Override
		public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
			try {
				// A reply that does not parse to a JSONObject is ignored, and any exception,
				// including a missing ret, goes to onFailure, which only prints the stack trace.
				Object response = parseResponse(new String(responseBody, "UTF-8"));
				if (response instanceof JSONObject) {
					onSuccess(statusCode, (JSONObject) response);
				}
			} catch (Exception e) {
				onFailure(e, (String) null);
			}
		}

		@Override
		public void onStart() {
			mProgressHelper.showLoadingState();
		}

		@Override
		protected synchronized Object parseResponse(String content) throws JSONException {
			Object retval = super.parseResponse(content);

			if (retval instanceof JSONObject) {
				JSONObject jsonObj = (JSONObject) retval;
				int ret = jsonObj.getInt("ret");
				if (ret == 0) {
					List<NotifyModel> resultList = NotifyModelUtil
							.parseNotifyList(jsonObj.getJSONArray("result"));
					//保存到数据库中
					NotifyModelUtil.saveAll(getApplicationContext(), resultList);
					//不按页加载，全部显示
					mDataList.clear();
					List<NotifyModel> list = NotifyModelUtil.loadNotifies(getApplicationContext(), 0);
					mDataList.addAll(list);
					//清除获取未读消息的id
					Prefs.putString("key_notify_id_list","");
				}
			}
			return retval;
		}

		@Override
		public void onFailure(Throwable e, String content) {
			e.printStackTrace();
		}

		@Override
		public void onSuccess(int statusCode, JSONObject jsonObj) {
			Logger.debug(TAG, "response :" + jsonObj.toString());
			try {
				// ret is read a second time here because onFinish keys its branches on retCode. If
				// ret is missing, retCode stays -1.
				retCode = jsonObj.getInt("ret");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinish() {
			// Each kind follows the same pattern. ret 0 updates the adapter, 2 shows the offline
			// view, 4 reports that the list is up to date, and any other value reports failure.
			// All of these except a first load with ret 4 hide the cover and schedule the
			// finishing message one second later.
			switch (mLoadState) {
			case NOTIFY_REQ_REFRESH:
				if (retCode == 0) {
					mAdapter.notifyDataSetChanged();
					mListView.onAddMoreSuccess();
					mLoadingCover.setVisibility(LoadingCover.GONE);
					// Only this branch passes NOTIFY_REQ_REFRESH as arg1, which makes MyHandler
					// scroll to the last row after a successful refresh.
					handler.sendMessageDelayed(handler.obtainMessage(MSG_OFFLINE_LOAD_FROM_SERVER_FINISH, NOTIFY_REQ_REFRESH, 0), 1000);
				} else if (retCode == 2) {
					mLoadingCover.setVisibility(LoadingCover.GONE);
					handler.sendEmptyMessageDelayed(MSG_OFFLINE_LOAD_FROM_SERVER_FINISH, 1000);
					mOfflineView.show();
				} else if (retCode == 4) {
					mLoadingCover.setVisibility(LoadingCover.GONE);
					handler.sendEmptyMessageDelayed(MSG_OFFLINE_LOAD_FROM_SERVER_FINISH, 1000);
					mListView.onAddMoreLatest();
				} else {
					mLoadingCover.setVisibility(LoadingCover.GONE);
					handler.sendEmptyMessageDelayed(MSG_OFFLINE_LOAD_FROM_SERVER_FINISH, 1000);
					mListView.onAddMoreFail();
				}
				refreshView.clearAnimation();
				break;
			case NOTIFY_REQ_ALLDATA:
				if (retCode == 0) {
					mAdapter.notifyDataSetChanged();
					mListView.onAddMoreSuccess();
					mLoadingCover.setVisibility(LoadingCover.GONE);
					handler.sendEmptyMessageDelayed(MSG_OFFLINE_LOAD_FROM_SERVER_FINISH, 1000);
				} else if (retCode == 2) {
					mLoadingCover.setVisibility(LoadingCover.GONE);
					handler.sendEmptyMessageDelayed(MSG_OFFLINE_LOAD_FROM_SERVER_FINISH, 1000);
					mOfflineView.show();
				} else if (retCode == 4) {
					mLoadingCover.setVisibility(LoadingCover.GONE);
					handler.sendEmptyMessageDelayed(MSG_OFFLINE_LOAD_FROM_SERVER_FINISH, 1000);
					mListView.onAddMoreLatest();
				} else {
					mLoadingCover.setVisibility(LoadingCover.GONE);
					handler.sendEmptyMessageDelayed(MSG_OFFLINE_LOAD_FROM_SERVER_FINISH, 1000);
					mListView.onAddMoreFail();
				}
				break;
			case NOTIFY_REQ_ONCE:
				if (retCode == 0) {
					mAdapter.notifyDataSetChanged();
					mListView.onAddMoreSuccess();
					mLoadingCover.setVisibility(LoadingCover.GONE);
					handler.sendEmptyMessageDelayed(MSG_OFFLINE_LOAD_FROM_SERVER_FINISH, 1000);
					if (refreshItem != null) {
						refreshItem.setVisible(true);
					}
				} else if (retCode == 2) {
					mLoadingCover.setVisibility(LoadingCover.GONE);
					handler.sendEmptyMessageDelayed(MSG_OFFLINE_LOAD_FROM_SERVER_FINISH, 1000);
					mOfflineView.show();
				} else if (retCode == 4) {
					// A first load with ret 4 keeps the cover visible in its failed state with a
					// hint, so a tap on it calls onCoverClick and retries.
					mLoadingCover.onFailed();
					mLoadingCover.setHintText("暂无礼包，点击刷新");
					mListView.onAddMoreLatest();
				} else {
					mLoadingCover.setVisibility(LoadingCover.GONE);
					handler.sendEmptyMessageDelayed(MSG_OFFLINE_LOAD_FROM_SERVER_FINISH, 1000);
					mListView.onAddMoreFail();
				}
				break;
			}
			// The state is reset at once, so a new request may start before the delayed finishing
			// message resets it again.
			mLoadState = LOAD_STATE_NONE;
		}
	}

	/**
	 * Holds the activity through a field that release() clears in onDestroy, so messages handled
	 * after that do nothing.
	 */
	static class MyHandler extends Handler {
		private Notification activity;

		public MyHandler(Notification activity) {
			this.activity = activity;
		}

		public void release() {
			activity = null;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (activity != null) {
				switch (msg.what) {
				case MSG_RET_DATA_FROM_DB:
					activity.mDataList.clear();
					// Replaces the whole list with the database rows, then selects position size,
					// which is the last row given the one-row offset that onItemClick also
					// assumes; for 3 rows, position 3 is the third entry.
					activity.mDataList.addAll((Collection<? extends NotifyModel>) msg.obj);
					activity.mAdapter.notifyDataSetChanged();
					if (activity.mDataList.size() > 0) {
						activity.mListView.setSelection(activity.mDataList.size());
					}
					activity.mLoadingCover.setVisibility(LoadingCover.GONE);

					if (activity.refreshItem != null){
						activity.refreshItem.setVisible(true);
					}
					activity.hasData = 1;
					break;
				case MSG_RET_DATA_FROM_DB_EMPTY:
					// An empty database starts a first server load, but only when no other request
					// is running.
					if ( activity.mLoadState == LOAD_STATE_NONE){
						activity.mLoadState = NOTIFY_REQ_ONCE;
						activity.loadDataFromServer();
					}
					break;
				case MSG_OFFLINE_LOAD_FROM_SERVER_FINISH:
					// Ends the list's loading indicator and clears the state, the progress layout
					// and the cover, whatever the outcome of the request.
					activity.mListView.onAddMoreComplete();
					//如果是刷新，把最后一个item显示出来
					if (msg.arg1 == NOTIFY_REQ_REFRESH) {
						if (activity.mDataList != null || activity.mDataList.size() > 0){
							activity.mListView.setSelection(activity.mDataList.size());
						}
					}
					activity.mLoadState = LOAD_STATE_NONE;
					activity.mProgressLayout.setVisibility(View.GONE);
					activity.mLoadingCover.setVisibility(LoadingCover.GONE);
					break;
				default:
					break;
				}
			}
		}

	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The list position counts one leading row before the data, so position 1 maps to
		// mDataList index 0.
		NotifyModel notifyModel = (NotifyModel) mDataList.get(position - 1);
		// mtype 1 does nothing. mtype 2 opens NewsDetail with the url from linkdata, and a parse
		// failure or an empty url opens nothing. mtype 3 opens a topic screen.
		if (notifyModel.getMtype() == 1) {
		} else if (notifyModel.getMtype() == 2) {
			// 进入News详情页
			String url = null;
			JSONObject object;
			try {
				object = new JSONObject(notifyModel.getLinkdata());
				url = object.getString("url");
			} catch (JSONException e) {
				e.printStackTrace();
				url = "";
			}
			if (!TextUtils.isEmpty(url)) {
				Intent i = new Intent(this, NewsDetail.class);
				i.putExtra("url", url);
				i.putExtra("title", "新闻");
				startActivity(i);
			}
		} else if (notifyModel.getMtype() == 3) {
			// 进入贴子详情页 贴子分为两种
			int discuz_id = 0;
			int tie_id = 0;
			try {
				// On a parse failure both ids stay 0 and the topic screen is still started with
				// them.
				JSONObject object = new JSONObject(notifyModel.getLinkdata());
				discuz_id = object.getInt("discuz_id");
				tie_id = object.getInt("topic_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (notifyModel.getTieType() == 4) {
				Intent i = new Intent(this, NewsInvitation.class);
				// The url is the second '|'-separated field of the base64-decoded topic content.
				i.putExtra("url", AppUtil.base64Decode(notifyModel.getTieContent()).split("\\|")[1]);
				i.putExtra("reply", notifyModel.getReplyCount());
				i.putExtra("topicId", tie_id);
				i.putExtra("discuzId", discuz_id);
				i.putExtra("title", notifyModel.getTitle());
				startActivity(i);
			} else {
				// 进入贴子详情页
				Intent intent = new Intent(this, InvitationDetail.class);
				intent.putExtra("discuz_id", discuz_id);
				intent.putExtra("tie_id", tie_id);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregistering, emptying the list and releasing the handler stop late events and messages
		// from reaching this finished activity.
		EventCenter.getInstance().unregister(103, this);

		if (mDataList != null) {
			mDataList.clear();
			mDataList = null;
		}

		handler.release();

		ViewUtil.recycleView(mListView);

		System.gc();
	}

	@Override
	public void update(Observable arg0, Object arg1) {
		// arg1 is first read as an EventMessage; type 103 starts a refresh if idle and clears the
		// unread counters when this screen is on top.
		EventCenter.EventMessage eventMessage = (EventCenter.EventMessage) arg1;
		if (eventMessage.type == 103) {
			Logger.debug(TAG, "收到notify通知：meta.msgType：" + eventMessage.type);
			// 收到通知后拉取最新数据
			if (mLoadState == LOAD_STATE_NONE) {
				mLoadState = NOTIFY_REQ_REFRESH;
				loadDataFromServer();
			}
			if (AppUtil.isTopActivity(this.getClass(), getApplicationContext())) {
				Prefs.putInt("unread_count_notify", 0);
				Prefs.putInt("unread_count_notify_main", 0);
			}
		} else {
			// 删除缓存数据
			SessionBean bean = (SessionBean) arg1;
			for (int i = mDataList.size() - 1; i >= 0; i--) {
				if ( ((NotifyModel)mDataList.get(i)).equals(bean)) {
					mDataList.remove(i);
				}
			}
		}
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();

		if (mFromNotify) {
			Intent i = new Intent();
			i.setClass(this, Plaza.class);
			startActivity(i);
			finish();
		}
	}

	/**
	 * Puts the spinning refreshView in place of refreshItem; hideProgress removes it and stops the
	 * animation.
	 */
	private void showProgress(){
		MenuItemCompat.setActionView(refreshItem, refreshView);
		refreshView.setOnClickListener(this);
		refreshView.startAnimation(mRotateAnimation);
	}

	private void hideProgress(){
		MenuItemCompat.setActionView(refreshItem, null);
		mRotateAnimation.cancel();
		refreshView.clearAnimation();
	}

	@Override
	public void onCoverClick() {
		if (mLoadState == LOAD_STATE_NONE) {
			mLoadState = NOTIFY_REQ_ONCE;
			mLoadingCover.onStart();
			loadDataFromServer();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here: the method returns true for it and passes other keys to
		// super. When opened from a notification, it also resets the SMS unread counter and starts
		// Plaza.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mFromNotify) {
				startActivity(new Intent(getApplicationContext(), Plaza.class));
				Prefs.putInt("unread_count_sms", 0);
				finish();
			} else {
				finish();
			}
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads mDataList directly, so the list must be changed on the UI thread and followed by
	 * notifyDataSetChanged.
	 */
	private class ViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Reuses the row and its ViewHolder when convertView is given; otherwise it inflates a
			// new row and stores the holder as its tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.notify_list_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				Logger.debug(TAG, "convertview复用");
			}


			NotifyModel notifyModel = (NotifyModel) mDataList.get(position);
			holder.dateView.setText(AppUtil.formatRelativeTime(getApplicationContext(),
					notifyModel.getDateline(), false));
			holder.titleView.setText(notifyModel.getTitle());
			holder.shotDateView.setText(AppUtil.formatRelativeTime(getApplicationContext(),
					notifyModel.getDateline(),false));
			holder.contentView.setText(notifyModel.getContent());

			Logger.debug(TAG,
					"mDataList.get(position):" + position + ":" +((NotifyModel) mDataList.get(position)).toString());
			// An empty pic hides the image; otherwise the image is shown and loaded asynchronously
			// with mImageOptions, whose reset option clears any image left from an earlier row.
			if (TextUtils.isEmpty( notifyModel.getPic())){
				holder.imageView.setVisibility(View.GONE);
			} else {
				holder.imageView.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(notifyModel.getPic(), holder.imageView, mImageOptions);
			}
			return convertView;
		}
	}

	/**
	 * Caches the row's child views, found once per inflated row, so getView skips repeated
	 * lookups.
	 */
	static class ViewHolder {
		TextView dateView;
		TextView titleView;
		TextView shotDateView;
		ImageView imageView;
		TextView contentView;
		RelativeLayout gotoLayout;

		public ViewHolder(View view) {
			dateView = (TextView) view.findViewById(R.id.txt_date);
			titleView = (TextView) view.findViewById(R.id.txt_title);
			shotDateView = (TextView) view.findViewById(R.id.txt_shot_date);
			imageView = (ImageView) view.findViewById(R.id.img_picture);
			contentView = (TextView) view.findViewById(R.id.txt_content);
			gotoLayout = (RelativeLayout) view.findViewById(R.id.layout_goto);
		}
	}

}
