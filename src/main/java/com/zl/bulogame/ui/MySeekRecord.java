/*
 * Shows the current user's history of asked questions in a pull-to-refresh list. A cached copy is
 * loaded from the local database first, and then the list is fetched from the server. Each server
 * load starts in loadDataFromServer, and its callback HttpHandler parses the JSON into
 * pendingRecords. HttpHandler.done() then maps the pair of loadType and the reply's ret code to a
 * message code for MyHandler. MyHandler copies pendingRecords into records, refreshes the adapter
 * and footer, and saves records on a pool thread. loadType is the shared gate: a load starts only
 * when it is -1, and done() or the offline branch sets it back to -1.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.SeekRecordDao;
import com.zl.bulogame.po.SeekRecordInfo;

import java.util.LinkedList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySeekRecord extends BaseActionBarActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener, FooterView.OnFooterViewClickListener {

	public static final String TAG = MySeekRecord.class.getSimpleName();
	private LayoutInflater inflater;
	private MyHandler handler;//处理消息类
	private HttpHandler httpHandler;//处理回调类
	/**
	 * Backing list for PullAdapter; it is changed only inside MyHandler.handleMessage, which runs
	 * on the main looper because the handler is created in onCreate.
	 */
	LinkedList records;//数据记录
	/**
	 * Each successful parse overwrites this list, but nothing from it reaches the screen until
	 * done() sends the matching message and MyHandler copies it into records.
	 */
	private LinkedList pendingRecords;//网络请求后,压入内存
	private AsyncHttpClient httpClient;
	private DisplayImageOptions imageOptions;
	private PullToRefreshListView listView;
	private PullAdapter adapter;
	private FooterView footerView;
	private OfflineView offlineView;
	/**
	 * Works as a single-request lock: onRefresh, onFooterViewClick and the empty-database branch
	 * each check for -1 before claiming it, so a pull during a running footer load is ignored.
	 */
	private int loadType = -1;// 加载类型:-1 空闲,1 初始化,2 下拉刷新,3 滑动底部时加载数据

	SeekRecordDao dao;//数据工具类

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seek_record);
		init();
		// The database read runs on a pool thread; its message 0 decides whether a server request
		// is needed.
		loadDataFromDb();
	}

	private void init() {
		actionBar.setTitle("历史提问");
		inflater = getLayoutInflater();
		records = new LinkedList();
		pendingRecords = new LinkedList();
		imageOptions = buildImageOptions();

		httpClient = SingtonAsyncHttpClient.getInstance();
		httpHandler = new HttpHandler(this);
		handler = new MyHandler(this);
		dao = new SeekRecordDao(getApplicationContext());

		initView();
	}

	private DisplayImageOptions buildImageOptions() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory().cacheOnDisc()
				.showStubImage(R.drawable.ic_load_image_square_default)
				.showImageOnFail(R.drawable.ic_load_image_square_fail)
				.showImageForEmptyUri(R.drawable.ic_load_image_square_fail)
				.imageScaleType(ImageScaleType.EXACTLY).build();
		return options;
	}

	private void initView() {
		listView = (PullToRefreshListView) findViewById(R.id.lv_seek_record);
		adapter = new PullAdapter();
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);

		// The footer doubles as the load-more trigger through onFooterViewClick and as the status
		// label for every load result.
		footerView = (FooterView) inflater.inflate(R.layout.footer_view, null);
		footerView.setOnFooterViewListener(this);
		footerView.startLoading();
		// The footer is added as a list row, which is why onItemClick has to skip it.
		listView.getRefreshableView().addFooterView(footerView);

		// Inflated but not attached to the layout here; done() calls show() on it whenever the
		// server answers with ret 2.
		offlineView = (OfflineView) inflater.inflate(
				R.layout.alert_offline_dialog, null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			handle = true;
		} else {
			handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}

	protected void onDestroy() {
		super.onDestroy();
		// Clearing both activity references makes late database messages and HTTP callbacks return
		// early instead of touching a destroyed screen.
		handler.onRelease();
		httpHandler.onRelease();
	}

	@Override
	public void onClick(View v) {
		// Only these two button ids start a screen; any other view passed in, such as the
		// portraits wired up in getView, does nothing.
		switch (v.getId()) {
		case R.id.btn_community:
			startActivity(new Intent(getApplicationContext(),
					Dietitian2.class));
			break;
		case R.id.btn_dietitian:
			startActivity(new Intent(getApplicationContext(),
					Dietitian.class));
			break;
		}
	}

	public void loadDataFromServer() {

		// Without a network, no request is sent: each load type reports the failure in its own
		// widget, and loadType is reset so the next attempt can start.
		if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
			switch (loadType) {
			case 1:// 进入初始化后台数据刷新
				Toast.makeText(getApplicationContext(), "网络不给力额..",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:// 下拉刷新
				listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
				listView.onRefreshComplete();
				break;
			case 3:// 底部加载更多数据
				footerView.stopLoading("无法检测到可用网络");
				Toast.makeText(getApplicationContext(), "网络不给力额..",
						Toast.LENGTH_SHORT).show();
				break;
			}
			loadType = -1;
			return;
		}

		String url = "https://api.example/user/trace/topic_in_zj";
		// Types 1 and 2 ask for the first page. Type 3 pages on from the lastId of the last record
		// held: if that record has lastId 57, the URL ends with "&lastid=57&flag=1", and with an
		// empty list it sends lastid=0.
		switch (loadType) {
		case 1:
			url = url + "?fuid=" + Global.get().getUid();
			break;
		case 2:
			url = url + "?fuid=" + Global.get().getUid();
			break;
		case 3:
			int lastId = 0;
			if (records.size() > 0) {
				SeekRecordInfo record = (SeekRecordInfo) records
						.get(records.size() - 1);
				lastId = record.getLastId();
			}

			url = url + "?fuid=" + Global.get().getUid() + "&lastid="
					+ lastId + "&flag=" + 1;
			break;
		}
		Logger.log(TAG, "url:" + url);
		httpClient.setCookieStore(Global.get().getCookie());
		// Cleared so a code from an earlier reply cannot steer done(); if the reply has no "ret",
		// done() matches none of 0, 2 or 4 and only resets loadType.
		httpHandler.ret = -1;
		httpClient.get(url, httpHandler);
	}

	/**
	 * A missing key or wrong type throws partway through, leaving pendingRecords holding only the
	 * items before the bad one; a null array leaves the list as it was.
	 */
	public void parseResquestResult(JSONArray result) throws JSONException {
		if (result!=null) {
			pendingRecords.clear();
			for (int i = 0; i < result.length(); i++) {
				JSONObject item = result.getJSONObject(i);
				SeekRecordInfo rec = new SeekRecordInfo();
				rec.setContent(item.getString("content"));
				rec.setTitle(item.getString("title"));
				rec.setLevel(item.getInt("level"));
				rec.setHeight(item.getInt("height"));
				rec.setPicture(item.getString("pictrue"));
				rec.setDiscuzId(item.getInt("discuz_id"));
				rec.setLastId(item.getInt("lastid"));
				rec.setWidth(item.getInt("width"));
				rec.setDataLine(item.getString("dateline"));
				rec.setReplyNum(item.getInt("reply_num"));
				rec.setTopicId(item.getInt("topic_id"));
				rec.setFace(item.getString("face"));
				rec.setNickName(item.getString("nickname"));
				// The owner id comes from the logged-in user, not from the reply.
				rec.setCurrentId(Global.get().getUid());
				pendingRecords.add(rec);
			}
		}
	}

	private void saveToDb() {
		// The copy is taken on the main thread, so the pool thread inserts a fixed list even if
		// records changes meanwhile.
		final LinkedList snapshot = new LinkedList(records);
		ThreadPool.getInstance().execute(new Runnable() {
			public void run() {
				dao.insert(snapshot);
			}
		});
	}

	private void loadDataFromDb() {
		ThreadPool.getInstance().execute(new Runnable() {
			public void run() {
				LinkedList datas = dao.getList();
				// Message code 0 carries the database list in obj; MyHandler treats null and empty
				// alike.
				Message msg = handler.obtainMessage(0);
				msg.obj = datas;
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * 网络请求回调类
	 */
	private static class HttpHandler extends JsonHttpResponseHandler {

		private MySeekRecord activity;
		/**
		 * Holds the last reply's ret code for done(); only 0 (data), 2 (offline view) and 4
		 * (empty) lead to any action.
		 */
		private int ret = -1;
		private String message;

		public HttpHandler(MySeekRecord activity) {
			this.activity = activity;
		}

		public void onRelease() {
			activity = null;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			Logger.log(TAG, "response:" + response);
			if (activity == null) {
				return;
			}
			try {
				ret = response.getInt("ret");
				message = response.getString("msg");
				activity.parseResquestResult(response.getJSONArray("result"));
				done();
			} catch (JSONException e) {
				e.printStackTrace();
				// Parse errors go through onFailure, so the screen gets the same failure label and
				// done() still runs to free loadType.
				this.onFailure(e, "解析数据错误");
			}
		}

		@Override
		public void onFailure(Throwable e, String errorResponse) {
			super.onFailure(e, errorResponse);
			if (activity == null) {
				return;
			}

			// An initial load (type 1) changes no widget on failure; its footer keeps its loading
			// state.
			switch (activity.loadType) {
			case 2:// 下拉刷新
				activity.listView.getLoadingLayoutProxy(true, false)
						.setRefreshingLabel("刷新失败");
				break;
			case 3:// 底部加载更多数据
				activity.footerView.stopLoading("加载失败，滑动重试");
				break;
			}
			done();
		}

		// Runs at the end of onSuccess and onFailure: loopj 1.4.4 calls onFinish before the
		// parsed JSON arrives.
		void done() {
			if (activity == null) {
				return;
			}
			switch (activity.loadType) {
			case 1:// 初始化后台数据刷新
				// Message codes by load type: 1 sends 1 or 2, 2 sends 3 or 4, and 3 sends 5 or 6,
				// for ret 0 and ret 4. For example, a pull refresh with ret 4 sends 4, which
				// empties the list and shows "暂无咨询记录".
				switch (ret) {
				case 0:
					activity.handler.sendEmptyMessage(1);
					break;
				case 2:
					activity.offlineView.show();
					break;
				case 4:
					activity.handler.sendEmptyMessage(2);
					break;
				}
				break;
			case 2:// 下拉刷新
				switch (ret) {
				case 0:
					activity.handler.sendEmptyMessage(3);
					break;
				case 2:
					activity.offlineView.show();
					break;
				case 4:
					activity.handler.sendEmptyMessage(4);
					break;
				}
				// MyHandler cases 3 and 4 end the refresh animation themselves; any other code,
				// including -1 after a failure, must end it here or the spinner stays.
				if (ret != 0 && ret != 4) {
					activity.listView.onRefreshComplete();
				}
				break;
			case 3:// 底部加载更多
				switch (ret) {
				case 0:
					activity.handler.sendEmptyMessage(5);
					break;
				case 2:
					activity.offlineView.show();
					break;
				case 4:
					activity.handler.sendEmptyMessage(6);
					break;
				}
				break;

			}
			// Runs in the callback, before MyHandler handles the message, so another load may
			// already start while that message waits.
			activity.loadType = -1;
		}
	}

	/**
	 * 接收子线程消息
	 */
	class MyHandler extends Handler {

		private MySeekRecord activity;

		public MyHandler(MySeekRecord activity) {
			this.activity = activity;
		}

		public void onRelease() {
			activity = null;
		}

		@Override
		public void handleMessage(Message msg) {

			if (activity == null) {
				return;
			}

			switch (msg.what) {
			case 0:// 初始化 从db中获取数据成功
				LinkedList datas = (LinkedList) msg.obj;
				// Cached rows are shown at once, and a server refresh follows only if more than
				// 600000 ms have passed since the last saved timestamp. For example, a save made
				// 11 minutes ago gives 660000 > 600000, so it refreshes; the default of 0 means a
				// first run always refreshes.
				if (datas != null && datas.size() > 0) {
					activity.records.clear();
					activity.records.addAll(datas);
					activity.adapter.notifyDataSetChanged();
					activity.footerView.stopLoading("滑动查看更多");
					activity.footerView.setClickable(true);
					if ((System.currentTimeMillis() - Prefs.getLong(
							"myseekrecord_refresh_times", 0)) > 10 * 60 * 1000
							&& activity.loadType == -1) {
						activity.listView.setRefreshing();
						activity.onRefresh(activity.listView); // PullToRefresh 2.1.1 does not call the listener on a manual refresh
					}
				} else {
					// 初始化的DB没有数据，从服务器获取数据
					if (activity.loadType == -1) {
						activity.loadType = 1;// 初始化加载
						// Runs on the outer activity.
						loadDataFromServer();
					}
				}
				break;
			case 1:// 初始化 后台数据更新完成
				activity.records.clear();
				// Initial load and pull refresh replace the whole list, while case 5 appends.
				activity.records.addAll(pendingRecords);
				activity.adapter.notifyDataSetChanged();
				activity.footerView.stopLoading("滑动查看更多");
				activity.footerView.setClickable(true);
				// 保存数据到数据库
				saveToDb();
				// The refresh timestamp is stored only for non-empty results (cases 1 and 3), so
				// an empty reply leaves the 10-minute window as it was.
				Prefs.putLong("myseekrecord_refresh_times",
						System.currentTimeMillis());
				break;
			case 2:// 初始化 返回数据为空
				activity.records.clear();
				activity.adapter.notifyDataSetChanged();
				activity.footerView.stopLoading("暂无咨询记录");
				activity.footerView.setClickable(false);
				// 保存数据到数据库
				saveToDb();
				break;
			case 3:// 下拉刷新成功
				activity.records.clear();
				activity.records.addAll(pendingRecords);
				activity.adapter.notifyDataSetChanged();
				activity.footerView.stopLoading("滑动查看更多");
				activity.footerView.setClickable(true);
				activity.listView.getLoadingLayoutProxy(true, false)
						.setRefreshingLabel("刷新成功");
				activity.listView.onRefreshComplete();
				// 保存数据到数据库
				saveToDb();
				Prefs.putLong("myseekrecord_refresh_times",
						System.currentTimeMillis());
				break;
			case 4:// 下拉刷新 返回数据为空
				activity.records.clear();
				activity.adapter.notifyDataSetChanged();
				activity.listView.getLoadingLayoutProxy(true, false)
						.setRefreshingLabel("刷新成功");
				activity.listView.onRefreshComplete();

				activity.footerView.stopLoading("暂无咨询记录");
				activity.footerView.setClickable(false);
				// 保存数据到数据库
				saveToDb();
				break;
			case 5:// 滑动底部加载成功
				// Appends the next page after what is already shown; the footer stays clickable
				// for the page after.
				activity.records.addAll(pendingRecords);
				activity.adapter.notifyDataSetChanged();
				activity.footerView.stopLoading("滑动查看更多");
				activity.footerView.setClickable(true);
				break;
			case 6:// 滑动底部加载返回数据为空
				// ret 4 on load-more means no more pages, so the footer is disabled to stop
				// further requests.
				activity.footerView.stopLoading("已显示全部内容");
				activity.footerView.setClickable(false);
				break;
			}
		}
	}

	class PullAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position returned here is what onItemClick uses as an index into records.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder vh = null;
			// New rows are inflated and their child views cached in a ViewHolder tag; recycled
			// rows reuse that holder instead of calling findViewById again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.seek_record_item, null);
				vh = new ViewHolder();
				vh.portrait = (ImageView) convertView
						.findViewById(R.id.iv_portrait);
				vh.date = (TextView) convertView.findViewById(R.id.tv_date);
				vh.title = (TextView) convertView.findViewById(R.id.tv_title);
				vh.visitCount = (TextView) convertView
						.findViewById(R.id.tv_visit_count);
				vh.nickname = (TextView) convertView
						.findViewById(R.id.tv_nickname);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			final SeekRecordInfo bInfo = (SeekRecordInfo) records
					.get(position);
			vh.portrait.setTag(bInfo);
			vh.portrait.setOnClickListener(MySeekRecord.this);
			ImageLoader.getInstance().displayImage(bInfo.getFace(),
					vh.portrait, imageOptions);
			vh.title.setText(bInfo.getTitle());
			// dateline must be a numeric string; anything else makes Long.parseLong throw
			// NumberFormatException while the row is drawn.
			vh.date.setText(AppUtil.formatRelativeTime(MySeekRecord.this, Long
					.parseLong(bInfo.getDataLine()), false));
			// The reply count is shown in the view named visitCount.
			vh.visitCount.setText(bInfo.getReplyNum() + "");
			vh.nickname.setText(bInfo.getNickName());
			return convertView;
		}
	}

	static class ViewHolder {// view 重用,提升LISTVIEW效率
		ImageView portrait;// 头像
		TextView date;// 时间
		TextView title;// 标题
		TextView visitCount;// 回复数
		TextView nickname;// 昵称
	}

	public void onRefresh(PullToRefreshBase refreshView) {
		// Ignored while any load is running, so repeated pulls cannot stack requests.
		if (loadType == -1) {
			loadType = 2;
			loadDataFromServer();
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The footer row has no record behind it, so clicks on it must not index records.
		if (view != footerView) {
			Intent intent = new Intent(this, InvitationDetail.class);
			SeekRecordInfo sri = (SeekRecordInfo) records.get((int) id);
			intent.putExtra("discuz_id", sri.getDiscuzId());
			intent.putExtra("tie_id", sri.getTopicId());
			startActivity(intent);
		}

	}

	@Override
	public void onFooterViewClick() {
		if (loadType == -1) {
			// The loading state is cleared by message 5 or 6, by the failure label, or by the
			// offline branch.
			footerView.startLoading();
			loadType = 3;
			loadDataFromServer();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
