/*
 * Shows the user's subscribed communities in a pull-to-refresh list, filled first from the local
 * database and then from the server. At start a pool thread reads the saved rows. MyHandler then
 * shows them, refreshing from the server if the last good fetch is over an hour old, or, when
 * there are no rows, starts a server load behind the loading cover. MyHttphandler parses each
 * reply into parsedOrders, saves a copy to the database and posts the list to MyHandler, which
 * replaces orders, the list MyAdapter draws. The requestType field is the one guard that keeps
 * cover, pull, automatic and post-subscribe requests from overlapping, so every path that starts a
 * request must find it at -1.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.OrderDiscuzDao;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.OrderDiscuzModel;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderCommunity extends BaseActionBarActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<ListView>,
		LoadingCover.OnCoverClickListener {
	/**
	 * Message codes for MyHandler: 1 and 3 carry a list to show and close the cover, 4 carries a
	 * list and ends a pull refresh, and 2 carries nothing and asks for a cover-driven server load.
	 */
	private static final int LOAD_DATA_FROM_DB_FINISH = 1;
	private static final int REQUEST_SUBSCRIBE_DATA = 2;
	private static final int LOAD_SUBSCRIBE_DATA_FINISH = 3;
	private static final int PULLUP_REFRESH_FINISH = 4;

	private MyAdapter adapter;
	/**
	 * orders backs the adapter and is changed only inside MyHandler; parsedOrders is reused and
	 * cleared on every parse, so anything that must outlive the next reply copies it.
	 */
	private List orders, parsedOrders;
	private DisplayImageOptions imageOptions;
	MyHandler handler;
	private LayoutInflater inflater;
	private PullToRefreshListView listView;
	OrderDiscuzDao dataStore;
	private AsyncHttpClient httpClient;
	private LoadingCover loadingCover;
	private View footerView;
	private OfflineView offlineView;

	/**
	 * -1 means no request is in flight. Every entry point starts a request only from -1, and
	 * MyHttphandler.done resets it, so cover taps, pulls and auto-refreshes never overlap.
	 */
	private int requestType = -1; // 请求类型：1 加载浮层，2 下拉刷新

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myordercommunity);
		init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 100 is what onOptionsItemSelected matches to open HomeActivity.
		MenuItem item = menu.add(Menu.NONE, 100, Menu.NONE, "看Ta");
		MenuItemCompat.setShowAsAction(item,
				MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 100:
			startActivity(new Intent(getApplicationContext(), HomeActivity.class));
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the handler's activity reference, so messages still queued, such as a late result
		// from the database thread, do nothing after the screen is gone.
		handler.release();
	}

	private void init() {
		actionBar.setTitle("热门圈子");
		orders = new ArrayList();
		parsedOrders = new ArrayList();
		inflater = getLayoutInflater();
		imageOptions = buildAuthExportPictureOptions();
		dataStore = new OrderDiscuzDao(getApplicationContext());
		loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
		// The cover stays in its loading state until MyHandler calls onFinish or a failed request
		// calls onFailed; taps on it reach onCoverClick.
		loadingCover.onStart();
		loadingCover.setOnCoverClickListener(this);
		handler = new MyHandler(this);
		adapter = new MyAdapter();
		httpClient = new AsyncHttpClient();
		offlineView = (OfflineView) inflater.inflate(
				R.layout.alert_offline_dialog, null);

		// The result comes back as a message on this thread's looper, so it is handled only after
		// initView below has set listView.
		loadDataFromData(); // 向数据库拉取数据
		initView();
	}

	/**
	 * Rows show a stub while an icon loads and a fail image on error or empty URI; icons are
	 * cached in memory and on disc, scaled exactly and drawn with 5-pixel rounded corners.
	 */
	private DisplayImageOptions buildAuthExportPictureOptions() {
		// 初始化DisplayImageOptions
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading()
				.bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory()
				.cacheOnDisc().showStubImage(R.drawable.ic_load_image_ract_default)
				.showImageOnFail(R.drawable.ic_load_image_ract_fail)
				.showImageForEmptyUri(R.drawable.ic_load_image_ract_fail).displayer(new RoundedBitmapDisplayer(5))
				.imageScaleType(ImageScaleType.EXACTLY).build();
		return options;
	}

	private void initView() {
		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);

		// The footer handles its own clicks through onClick, which opens the subscribe screen.
		footerView = inflater.inflate(R.layout.footer_view_subscribe, null);
		footerView.setOnClickListener(this);
		listView.getRefreshableView()
				.addFooterView(footerView);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// id comes from getItemId, which returns the adapter position, so the index into orders
		// does not shift with any header rows the list adds.
		OrderDiscuzModel discuzInfo = (OrderDiscuzModel) orders.get((int) id);
		// Community 39 opens SecretCommunity with only its name; every other id opens GameDiscuz
		// with id, name, sign, icon and an invitation count of 0.
		if (discuzInfo.getDiscuzId() == 39) {
			Intent intent = new Intent(getApplicationContext(),
					SecretCommunity.class);
			intent.putExtra("name", discuzInfo.getDiscuzName());
			startActivity(intent);
		} else {
			Intent intent = new Intent(getApplicationContext(),
					GameDiscuz.class);
			intent.putExtra("discuzId", discuzInfo.getDiscuzId());
			intent.putExtra("name", discuzInfo.getDiscuzName());
			intent.putExtra("sign", discuzInfo.getSign());
			intent.putExtra("invitationCount", 0);
			intent.putExtra("icon", discuzInfo.getDiscuzIcon());
			startActivity(intent);
		}
	}

	private void loadDataFromData() {
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					List orders = new ArrayList();
					// Reads main type 0, the same type saveDataToDb deletes and rewrites, and
					// passes 20 dp in pixels just as the server parse does.
					orders.addAll(dataStore.loadByMainType(getApplicationContext(), AppUtil.dipToPx(getApplicationContext(), 20.0F), 0));
					// An empty table sends REQUEST_SUBSCRIBE_DATA instead, so a first run loads
					// from the server behind the cover.
					if(orders.size()>0){
						Message msg = handler.obtainMessage(
								LOAD_DATA_FROM_DB_FINISH, orders);
						handler.sendMessage(msg);
					}else{
						handler.sendEmptyMessage(REQUEST_SUBSCRIBE_DATA);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void saveDataToDb(List source) {
		// Copied before the pool thread runs because the caller passes parsedOrders, which the
		// next parse clears while the save may still be running.
		final List orders = new ArrayList(source);
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// Old type-0 rows go first, so the table holds only the latest reply instead of
				// piling up duplicates.
				dataStore.deleteByMainType(0);
				try {
					dataStore.saveAll(orders);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void loadDataFromServer() {
		if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
			// Each request type reports the lack of network where it was started: a failed cover
			// for 1, a failure label and a closed header for 2.
			switch (requestType) {
			case 1:
				Toast.makeText(getApplicationContext(), "网络不给力额..",
						Toast.LENGTH_SHORT).show();
				loadingCover.onFailed(); // 标记为错误浮层
				break;
			case 2:
				Toast.makeText(getApplicationContext(), "网络不给力额..",
						Toast.LENGTH_SHORT).show();
				if (listView.isRefreshing()) {
					listView.getLoadingLayoutProxy(true, false)
							.setRefreshingLabel("刷新失败");
					listView.onRefreshComplete();
				}
				break;
			}
			// No HTTP callback runs on this path, so done never resets the guard. Reset it
			// here or every later request is blocked.
			requestType = -1;
		} else {
			// The shared cookie store from Global is attached before every post, and each request
			// gets a fresh MyHttphandler, so retCode starts at -1 per reply.
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.post("http://api.community.example/invitaion/user_subscription", null,
					new MyHttphandler());
		}
	}

	private void parseOrderCommunityResponse(JSONObject json)
			throws JSONException {
		// An empty "mydiscuzs" array falls back to a list picked by gender: 0 reads
		// "nv_dy_discuz", any other value "nan_dy_discuz". A missing array throws JSONException,
		// which onSuccess sends to its failure path.
		JSONArray jsonArray = json.getJSONArray("mydiscuzs");
		parsedOrders.clear();
		if (jsonArray.length() > 0) {
			parsedOrders.addAll(OrderDiscuzModel.parseArray(jsonArray, getApplicationContext(), AppUtil.dipToPx(getApplicationContext(), 20.0F), 0));
		} else {
			if (Global.get().getUserinfo().getGender() == 0) {
				jsonArray = json.getJSONArray("nv_dy_discuz");
				parsedOrders.addAll(OrderDiscuzModel.parseArray(jsonArray, getApplicationContext(), AppUtil.dipToPx(getApplicationContext(), 20.0F), 0));
			} else {
				jsonArray = json.getJSONArray("nan_dy_discuz");
				parsedOrders.addAll(OrderDiscuzModel.parseArray(jsonArray, getApplicationContext(), AppUtil.dipToPx(getApplicationContext(), 20.0F), 0));
			}
		}
		// Every successful parse, fallback included, replaces the saved rows.
		saveDataToDb(parsedOrders);
	}

	@Override
	public void onCoverClick() {
		// A tap while another request runs is ignored.
		if (requestType == -1) {
			requestType = 1;
			loadDataFromServer();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		if (requestType == -1) {
			requestType = 2;
			loadDataFromServer();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.footview_subscribe:
			startActivityForResult(new Intent(getApplicationContext(),
					FragmentCommunityActivity.class),
					100);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case 200:
			// Only resultCode 200 is checked, whatever the requestCode; the header is shown
			// refreshing and the reply finishes through the pull-refresh path.
			if (requestType == -1) {
				requestType = 2;
				listView.setRefreshing();
				loadDataFromServer();
			}
			break;
		}
	}

	/**
	 * Static, holding the activity in a field that release can null, so a message handled after
	 * onDestroy returns at once.
	 */
	static class MyHandler extends Handler {
		private MyOrderCommunity activity;

		private MyHandler(MyOrderCommunity activity) {
			this.activity = activity;
		}

		public void release() {
			activity = null;
		}

		@Override
		public void handleMessage(Message msg) {
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case REQUEST_SUBSCRIBE_DATA:
				// Started as type 1 so the outcome shows on the loading cover, which is still up
				// because the database gave no rows.
				if (activity.requestType == -1) {
					activity.requestType = 1;
					activity.loadDataFromServer();
				}
				break;
			case LOAD_DATA_FROM_DB_FINISH:
				activity.orders.clear();
				activity.orders.addAll((List) msg.obj);
				activity.adapter.notifyDataSetChanged();
				activity.loadingCover.onFinish();
				// 距上次刷新超过一小时则自动刷新
				if (System.currentTimeMillis()
						- Prefs.getLong("myordercommunity_refresh_time", 0L) > 3600000L
						&& activity.requestType == -1) {
					// With no saved time the default 0 makes the gap exceed 3,600,000 ms, so the
					// first display refreshes when idle; a saved 1,000,000 with a clock of
					// 4,000,000 gives 3,000,000 and no refresh.
					activity.requestType = 2;
					activity.listView.setRefreshing();
					activity.loadDataFromServer();
				}
				break;
			case LOAD_SUBSCRIBE_DATA_FINISH:
				activity.orders.clear();
				activity.orders.addAll((List) msg.obj);
				activity.adapter.notifyDataSetChanged();
				activity.loadingCover.onFinish();
				break;
			// Unlike codes 1 and 3, this leaves the cover alone and closes the pull header with a
			// success label.
			case PULLUP_REFRESH_FINISH:
				activity.orders.clear();
				activity.orders.addAll((List) msg.obj);
				activity.adapter.notifyDataSetChanged();
				if (activity.listView.isRefreshing()) {
					activity.listView.getLoadingLayoutProxy(true, false)
							.setRefreshingLabel("刷新成功");
					activity.listView.onRefreshComplete();
				}
				break;
			}
		}
	}

	private class MyHttphandler extends JsonHttpResponseHandler {
		/**
		 * Set from the reply's "ret" field; it stays -1 only when reading that field fails.
		 */
		private int retCode = -1;

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			try {
				retCode = response.getInt("ret");
				switch (requestType) {
				case 2:
					// Codes other than 0, 2 and 4 change no UI. done still clears the guard.
					switch (retCode) {
					case 0:
						parseOrderCommunityResponse(response
								.getJSONObject("result"));
						// parsedOrders itself goes as the message object; MyHandler copies its
						// items into orders, so the two lists stay separate.
						Message msg = handler.obtainMessage(
								PULLUP_REFRESH_FINISH, parsedOrders);
						handler.sendMessage(msg);
						// The refresh time is stored only for ret 0, so failed replies leave the
						// one-hour auto-refresh due.
						Prefs.putLong("myordercommunity_refresh_time",
								System.currentTimeMillis());
						break;
					case 2:
						offlineView.show();
						break;
					case 4:
						if (listView.isRefreshing()) {
							listView.getLoadingLayoutProxy(true, false)
									.setRefreshingLabel("刷新失败");
						}
						break;
					}
					// ret 0 is left out because PULLUP_REFRESH_FINISH closes the header after
					// showing the new list; any other code closes it here.
					if (retCode != 0 && listView.isRefreshing()) {
						listView.onRefreshComplete();
					}
					break;
				case 1:
					switch (retCode) {
					case 0:
						parseOrderCommunityResponse(response
								.getJSONObject("result"));
						Message msg = handler.obtainMessage(
								LOAD_SUBSCRIBE_DATA_FINISH, parsedOrders);
						handler.sendMessage(msg);
						Prefs.putLong("myordercommunity_refresh_time",
								System.currentTimeMillis());
						break;
					case 2:
						offlineView.show();
						break;
					case 4:
						loadingCover.onFailed();
						break;
					}
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed reply goes through the same failure handling, which also calls done.
				onFailure(e, "");
			}
			done();
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			// Type 2 labels the failure and closes the header; type 1 marks the cover failed so a
			// tap can retry.
			switch (requestType) {
			case 2:
				if (listView.isRefreshing()) {
					listView.getLoadingLayoutProxy(true, false)
							.setRefreshingLabel("刷新失败");
					listView.onRefreshComplete();
				}
				break;
			case 1:
				loadingCover.onFailed();
				break;
			}
			done();
		}

		// async-http 1.4.4 calls onFinish before onSuccess/onFailure (it parses JSON on a thread
		// of its own), so the guard is cleared here, after them.
		private void done() {
			requestType = -1;
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return orders.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Returns the position, which onItemClick uses as its index into orders.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;

			// Recycled rows reuse the holder in their tag; new rows inflate the layout and look up
			// each child view once.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.order_community_list_item, null);
				viewHolder.icon = (ImageView) convertView
						.findViewById(R.id.iv_discuz_icon);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.tv_name);
				viewHolder.memberNum = (TextView) convertView
						.findViewById(R.id.tv_member_num);
				viewHolder.dietitionIcon = (ImageView) convertView
						.findViewById(R.id.iv_dietition);
				viewHolder.tags = (TextView) convertView
						.findViewById(R.id.tv_tag);
				viewHolder.invitation = (TextView) convertView
						.findViewById(R.id.tv_invitation);
				convertView.setTag(viewHolder);
			}

			OrderDiscuzModel discuzInfo = (OrderDiscuzModel) orders
					.get(position);
			viewHolder.tags.setText(discuzInfo.getLabels());
			// Both branches set visibility because a recycled row may still carry the other state
			// from its earlier item.
			if (discuzInfo.getIsDietition() == 0) {
				viewHolder.dietitionIcon.setVisibility(View.GONE);
			} else {
				viewHolder.dietitionIcon.setVisibility(View.VISIBLE);
			}
			String num = AppUtil.formatCount(discuzInfo
					.getMemberNum());
			SpannableString memberCount = new SpannableString(num + "人已加入");
			viewHolder.memberNum.setText(memberCount);
			viewHolder.name.setText(discuzInfo.getDiscuzName());
			viewHolder.invitation.setText(discuzInfo.getLatestInvitation());
			// resetViewBeforeLoading in imageOptions clears an icon left by a recycled row before
			// the new one loads.
			ImageLoader.getInstance().displayImage(
					discuzInfo.getDiscuzIcon(), viewHolder.icon,
					imageOptions);
			return convertView;
		}

		private class ViewHolder {
			private ImageView icon, dietitionIcon;
			private TextView name, memberNum, tags, invitation;
		}
	}
}
