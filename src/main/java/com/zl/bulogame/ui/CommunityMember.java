/*
 * Shows a paged, pull-to-refreshable list of the members of one community, whose id comes from the
 * intent. Member requests carry the user's location, read from Prefs when it is fresh. Otherwise a
 * location update is requested, and the first load waits for the LOCATION_COMPLETE broadcast.
 * loadState drives every request: 0 is the first load, 1 a pull refresh, 2 the next page from the
 * footer, and -1 idle. User triggers act only while it is -1. HttpHandler merges each page into
 * members, updates the footer, cover and refresh header, then resets loadState to -1.
 */
package com.zl.bulogame.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.UnionMemberBean;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.FaceResIds;
import com.zl.bulogame.util.LoadMoreAdapter;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社区成员界面
 */
public class CommunityMember extends BaseActionBarActivity implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener,
		FooterView.OnFooterViewClickListener, LoadingCover.OnCoverClickListener {

	private static final String logTag = CommunityMember.class.getSimpleName();
	
	/** 联盟id */
	private int discuzId;

	/** 数据加载页 1表示第一页 */
	private int pageNumber;
	
	/** 纬度 */
	private double latitude;
	
	/** 经度 */
	private double longitude;
	/** 定位城市 */
	private String city;
	/** 定位省份 */
	private String province;
	
	private FooterView footerView;
	/**
	 * 联盟列表数据源
	 */
	private List members;
	
	/**
	 * 最近更新的联盟列表数据源
	 */
	private List fetchedMembers;
	
	/**
	 * 本地定位完成通知
	 */
	private LocationReceiver locationReceiver;
	
	private LayoutInflater layoutInflater;
	/** 加载状态: -1表示点击，0 表示初始化加载, 1表示松开刷新, 2表示滑动刷新 */
	private int loadState = 0;

	/**
	 * 列表加载提示
	 */
	private LoadingCover loadingCover;
	
	/**
	 * 显示图片选项
	 */
	DisplayImageOptions imageOptions;

	/**
	 * 联盟列表
	 */
	private PullToRefreshListView listView;
	
	/**
	 * 联盟列表数据源适配器
	 */
	private LoadMoreAdapter adapter;
	
	/**
	 * http请求
	 */
	private AsyncHttpClient httpClient;
	
	/**
	 * Holds the activity in a field that onDestroy clears, so responses arriving later touch
	 * nothing.
	 */
	private HttpHandler responseHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_member);
		// A missing extra gives id 0, which is still sent to the server.
		discuzId = this.getIntent().getIntExtra("discuzId", 0);
		layoutInflater = getLayoutInflater();
		
		members = new ArrayList();
		fetchedMembers = new ArrayList();
		locationReceiver = new LocationReceiver();
		IntentFilter filter = new IntentFilter("com.zl.bulogame.action.LOCATION_COMPLETE");
		// Registered before any location update is requested below, so the completion broadcast is
		// not missed.
		registerReceiver(locationReceiver, filter);
		imageOptions = buildImageOptions();
		adapter = buildAdater();
		
		httpClient = SingtonAsyncHttpClient.getInstance();
		// The shared client gets the login cookie store, so member requests carry the session.
		httpClient.setCookieStore(Global.get().getCookie());
		
		responseHandler = new HttpHandler(this);
		actionBar.setTitle("社区成员");

		footerView = (FooterView) layoutInflater.inflate(
				R.layout.footer_view, null);
		footerView.setOnFooterViewListener(this);
		listView = (PullToRefreshListView) findViewById(R.id.list);
		
		listView.setOnItemClickListener(this);
		// Image loading pauses during scroll and fling, and scroll events are passed on to
		// footerView, which drives loading more.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true, footerView));
		listView.setOnRefreshListener(this);
		listView.getRefreshableView().addFooterView(footerView);
		listView.setAdapter(adapter);
		
		loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
		loadingCover.setOnCoverClickListener(this);
		// The cover stays up until the first load succeeds or fails.
		loadingCover.onStart();
		
		city = Prefs.getString("key_location_city", "");
		province = Prefs.getString("key_location_province", "");
		// Double.MIN_VALUE, as a string, marks a location that was never stored.
		String lat = Prefs.getString("latitude", String.valueOf(Double.MIN_VALUE));
		String lng = Prefs.getString("longitude", String.valueOf(Double.MIN_VALUE));
		long lastLocationTime = Prefs.getLong("key_last_location_time", 0);
		// Age in seconds; a stored time of 0 yields a huge age. For example, a fix taken 40
		// minutes ago gives 2400 > 1800 and forces an update.
		long elapseTime = (System.currentTimeMillis() - lastLocationTime)/1000L;
		if (String.valueOf(Double.MIN_VALUE).equals(lat) || String.valueOf(Double.MIN_VALUE).equals(lng) || elapseTime > 30 * 60) {
			Logger.info(logTag, "定位为脏数据或者超时30分钟");
			LocationManager locationManager = new LocationManager(getApplicationContext());
			// No request is made here; LocationReceiver starts the first load once the update is
			// broadcast.
			locationManager.updateLocation();
		} else {
			Logger.info(logTag, "本地有定位数据可用");
			latitude = Double.valueOf(lat);
			longitude = Double.valueOf(lng);
			loadDataFromServer();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(locationReceiver);
		// Detaches the handler so a request still in flight cannot update this destroyed activity.
		responseHandler.release();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCoverClick() {
		// Retries the first load only while idle, which is the case after a failure.
		if (loadState == -1) {
			loadState = 0;
			loadingCover.onStart();
			loadDataFromServer();
		}
	}

	@Override
	public void onFooterViewClick() {
		if (loadState == -1) {
			// Loads the next page; pageNumber is raised in loadDataFromServer.
			loadState = 2;
			footerView.startLoading();
			loadDataFromServer();
		}
	}

	// 联盟列表点击事件
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Footer clicks are ignored; other rows map to members index position - 1, so the row at
		// position 1 is members[0].
		if (view != footerView) {
			int fuid = ((UnionMemberBean) members.get(position - 1))
					.getUid();
			// The user's own row opens the self profile; any other row opens the other-user
			// profile.
			if (fuid == Global.get().getUid()) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), MyProfileSelf.class);
				intent.putExtra("fuid", fuid);
				intent.putExtra("nickname", ((UnionMemberBean) members.get(position - 1))
						.getNickname());
				intent.putExtra("face", ((UnionMemberBean) members.get(position - 1))
						.getFace());
				startActivity(intent);
			} else {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), MyProfileOther.class);
				intent.putExtra("nickname", ((UnionMemberBean) members.get(position - 1))
						.getNickname());
				intent.putExtra("face", ((UnionMemberBean) members.get(position - 1))
						.getFace());
				intent.putExtra("fuid", fuid);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// A pull while another load is running is ignored.
		if (loadState == -1) {
			loadState = 1;
			loadDataFromServer();
		}
	}

	/**
	 * 在数据加载完成回调
	 * 
	 * @param reqStatus
	 *            请求状态
	 */
	private void acquireDataFinish(int reqStatus) {
		switch (reqStatus) {
		case 0: {
			// Replaces the adapter contents with the whole accumulated list, not just the latest
			// page.
			adapter.clear();
			adapter.addAll(members);
			// A page of fewer than 25 rows is treated as the last one. For example, 18 rows shows
			// "all shown" and removes the scroll listener, which also drops the pause-on-scroll
			// listener set in onCreate.
			if (fetchedMembers.size() < 25) {
				footerView.stopLoading("已显示全部内容");
				listView.setOnScrollListener(null);
			} else {
				footerView.stopLoading("滑动查看更多");
				//加载更多回调
				listView.setOnScrollListener(footerView);
			}
			loadingCover.onFinish();
			break;
		}
		case 2:
			break;
		// Code 4 means an empty result; the footer is made unclickable.
		case 4: {
			footerView.stopLoading("空空如也, 先去别处逛逛吧!");
			footerView.setClickable(false);
			loadingCover.onFinish();
			break;
		}
		default: {
			footerView.stopLoading("加载失败，滑动重试");
			loadingCover.onFailed();
			break;
		}
		}
	}

	/**
	 * 联盟列表单项数据适配器
	 */
	private LoadMoreAdapter buildAdater() {
		return new LoadMoreAdapter(getApplicationContext(),
				R.layout.union_member_list_item, members) {

			@Override
			protected void convert(ViewHolder viewHolder, Object item) {
				convert(viewHolder, (UnionMemberBean) item);
			}

			protected void convert(ViewHolder viewHolder,
					UnionMemberBean bean) {
				// A positive nutrition level takes priority for both the number and the icon.
				// Otherwise level must lie between 1 and the length of FaceResIds.ids, since level
				// 1 maps to index 0.
				int level = bean.getNutritionLevel() > 0 ? bean
						.getNutritionLevel() : bean.getLevel();
				int resId = bean.getNutritionLevel() > 0 ? R.drawable.ic_level_nutrition
						: FaceResIds.ids[bean.getLevel() - 1];
				Drawable drawable = CommunityMember.this.getResources().getDrawable(resId);
				// setCompoundDrawables uses the drawable's bounds, so they must be set first or
				// the icon will not show.
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				((TextView)viewHolder.getView(R.id.tv_level)).setCompoundDrawablePadding(3);
				((TextView)viewHolder.getView(R.id.tv_level)).setCompoundDrawables(drawable, null, null, null);
				((TextView)viewHolder.getView(R.id.tv_level)).setText("LV" + level);
				viewHolder.setText(R.id.tv_mood, bean.getSignature());
				viewHolder.setText(R.id.tv_nickname, bean.getNickname());
				viewHolder.setImage(R.id.iv_portrait, bean.getFace(), imageOptions);
			}
		};
	}

	/**
	 * Images are cached in memory and on disk and scaled exactly to the view.
	 */
	private DisplayImageOptions buildImageOptions() {
		return new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheInMemory()
				.cacheOnDisc()
				.showStubImage(R.drawable.ic_load_image_square_default)
				.showImageOnFail(R.drawable.ic_load_image_square_fail)
				.showImageForEmptyUri(R.drawable.ic_load_image_square_fail)
				.imageScaleType(ImageScaleType.EXACTLY).build();
	}
	
	
	/**
	 * 检查下拉刷新状态
	 */
	private void checkPullToRefresh(int reqStatus) {
		// Only pull refreshes (state 1) change the header; code 4, an empty list, still reads as a
		// successful refresh.
		if (loadState == 1) {
			switch (reqStatus) {
			case 0:
				listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新成功");
				break;
			case 4:
				listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新成功");
				break;
			default:
				listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
				break;
			}
			listView.onRefreshComplete();
		}
	}

	private void loadDataFromServer() {
		if (!AppUtil.isNetworkAvailable(this)) {
			// Without a network, the failure is reported where the current load is shown, and the
			// state returns to idle with pageNumber unchanged.
			switch (loadState) {
			case 0:
				loadingCover.onFailed();
				break;
			case 1:
				listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
				listView.onRefreshComplete();
				break;
			case 2:
				footerView.stopLoading("无法检测到可用网络");
				break;
			}
			loadState = -1;
		} else {
			switch (loadState) {
			case 0:
			case 1:
				pageNumber = 1;
				break;
			case 2:
				// For example, after page 2 has loaded, the footer asks for page 3; if that fails,
				// onFailure sets it back to 2.
				pageNumber += 1;
				break;
			}
			RequestParams params = new RequestParams();
			params.put("discuz_id", String.valueOf(discuzId));
			params.put("page", String.valueOf(pageNumber));
			params.put("lat", String.valueOf(latitude));
			params.put("lng", String.valueOf(longitude));
			params.put("city", city);
			params.put("province", province);
			// This string is only logged; the request itself is built from params.
			String url = "?discuz_id=" + discuzId + "&page=" + pageNumber
					+ "&lat=" + latitude + "&lng=" + longitude + "&city="
					+ city + "&province=" + province;
			httpClient.get("http://api.server.example/game/unionpeople_v3", params, responseHandler);
			Logger.info(logTag, "url = http://api.server.example/game/unionpeople_v3" + url);
		}
	}
	
	/**
	 * 本地定位广播通知
	 *
	 */
	private class LocationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.info(logTag, "收到定位结束广播");
			// Reads the values saved by the location update; if none were saved, the
			// Double.MIN_VALUE default is parsed.
			String lat = Prefs.getString("latitude", String.valueOf(Double.MIN_VALUE));
			String lng = Prefs.getString("longitude", String.valueOf(Double.MIN_VALUE));
			latitude = Double.valueOf(lat);
			longitude = Double.valueOf(lng);
			city = Prefs.getString("key_location_city", "");
			province = Prefs.getString("key_location_province", "");
			// Runs with the current loadState, which is 0 when this follows the update started in
			// onCreate.
			loadDataFromServer();
		}
		
	}
	
	private static class HttpHandler extends JsonHttpResponseHandler {

		private CommunityMember activity;
		
		public HttpHandler(CommunityMember activity) {
			this.activity = activity;
		}
		
		public void release() {
			activity = null;
		}
		
		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			// Reads the reference once, so the whole response is applied to one activity or
			// skipped.
			CommunityMember context = activity;
			try {
				if (context != null) {
					int reqStatus = response.getInt("ret");
					String msg = response.getString("msg");
					Logger.info(logTag, "社区成员服务器reqStatus = "
							+ reqStatus);
					Logger.info(logTag, "社区成员服务器msg = " + msg);
					if (reqStatus == 0) {
						JSONArray array = response.getJSONArray("result");
						// Replaces the page list rather than adding to it; the new page goes to
						// members below.
						context.fetchedMembers = UnionMemberBean
								.parseArray(array);
						// States 0 and 1 replace the list with the page; state 2 appends it,
						// skipping empty pages.
						if (context.loadState == 0 || context.loadState == 1) {
							context.members.clear();
							context.members.addAll(context.fetchedMembers);
						} else if (context.loadState == 2) {
							if (context.fetchedMembers.size() > 0) {
								context.members.addAll(context.fetchedMembers);
							}
						}
					}
					// Called for every ret value, so server error codes reach the failure
					// branches; a JSONException skips both calls.
					context.acquireDataFinish(reqStatus);
					context.checkPullToRefresh(reqStatus);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			finish();
		}

		// loopj 1.4.4 parses JSON on a thread of its own and calls onSuccess after onFinish, so
		// the load state is released once the response has been read.
		void finish() {
			// Returning to idle lets the next user trigger through; fetchedMembers is emptied
			// after acquireDataFinish has read its size.
			if (activity != null) {
				activity.loadState = -1;
				activity.fetchedMembers.clear();
			}
		}

		@Override
		public void onFailure(Throwable error) {
			Logger.log(error);
			if (activity != null) {
				switch (activity.loadState) {
				case 0:
					activity.loadingCover.onFailed();
					break;
				case 1:
					activity.listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
					activity.listView.onRefreshComplete();
					break;
				case 2:
					// Undoes the increment from loadDataFromServer, so the next footer load asks
					// for the same page.
					activity.pageNumber -= 1;
					activity.footerView.stopLoading("加载失败，滑动重试");
					break;
				}
			}
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppUtil.executeAsync(getApplicationContext(), logTag, "resume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AppUtil.executeAsync(getApplicationContext(), logTag, "pause");
	}
}
