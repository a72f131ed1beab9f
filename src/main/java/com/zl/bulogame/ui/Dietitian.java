/*
 * Shows a paged list of dietitians fetched as JSON from a server, and tracks which kind of load is
 * running in loadState: the first full-screen load behind the LoadingCover, pull-to-refresh, or a
 * footer load of the next page. loadState also works as a lock, because the cover and the footer
 * start a request only from NO_LOADING, and handling the response sets it back. HttpHandler writes
 * the parsed items into dataList. acquireDataFinish then copies dataList into the adapter and
 * updates the footer and the cover, and checkPullToRefresh closes the refresh header. Tapping a
 * row or its buttons opens a profile, a chat or a topic.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.LoadMoreAdapter;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ViewHolder;
import com.zl.bulogame.util.ViewUtil;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.DietitianModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 营养师通讯录
 */
public class Dietitian extends BaseActionBarActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, FooterView.OnFooterViewClickListener,
		LoadingCover.OnCoverClickListener {

	private static final String logTag = Dietitian.class.getSimpleName();

	private LoadingCover loadingCover;

	/**
	 * Being static, the handler reaches the activity only through its field, so once release nulls
	 * that field, any response that arrives later changes nothing.
	 */
	private static class HttpHandler extends JsonHttpResponseHandler {

		private Dietitian dietitian;

		public HttpHandler(Dietitian activity) {
			this.dietitian = activity;
		}

		public void release() {
			dietitian = null;
		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {

			// The field is copied once, so the null check and every later use see the same
			// reference.
			Dietitian dietitian = this.dietitian;
			try {
				if (dietitian != null) {

					int ret = response.getInt("ret");
					String msg = response.getString("msg");
					Logger.debug(logTag, "专栏帖子列表服务器reqStatus = " + ret);
					Logger.debug(logTag, "专栏帖子列表服务器msg = " + msg);

					if (ret == 0) {
						JSONObject result = response.getJSONObject("result");
						JSONArray dataList = result.getJSONArray("data_list");
						// newItems is replaced by the parsed list, and done later clears that list
						// after the UI has read its size.
						dietitian.newItems = DietitianModel.parseArray(dataList);
						if (dietitian.loadState == State.LOADING_NORMAL
								|| dietitian.loadState == State.LOADING_PULL_TO_REFRESH) {
							// Normal and refresh loads replace the whole list. A footer load
							// appends, and only when the page returned items.
							dietitian.dataList.clear();
							dietitian.dataList.addAll(dietitian.newItems);
						} else if (dietitian.loadState == State.LOADING_FOOTER
								&& dietitian.newItems.size() > 0) {
							dietitian.dataList.addAll(dietitian.newItems);
						}
					}
					// loadDataFromServer already incremented page for this footer request. Undoing
					// it makes a retry ask for the same page again.
					if (ret != 0 && dietitian.loadState == State.LOADING_FOOTER) {
						dietitian.page--;
					}
					// This runs for every ret, not just 0, so error codes also reach the UI. It
					// reads newItems before done clears it.
					dietitian.acquireDataFinish(ret);
					// This must run before done, because it reads loadState, which done resets to
					// NO_LOADING.
					dietitian.checkPullToRefresh(ret);
					done();
					

				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed response follows the failure path, so the UI shows the error and a
				// footer page is rolled back.
				onFailure(e);
			}
		}

		// loopj 1.4.4 parses JSON on a thread of its own and calls onSuccess after onFinish, so
		// this runs at the end of onSuccess and onFailure. Resetting to NO_LOADING is what lets the
		// footer and the cover start another request.
		void done() {
			if (dietitian != null) {
				dietitian.loadState = State.NO_LOADING;
				dietitian.newItems.clear();
			}
		}
		
		@Override
		public void onFailure(Throwable error) {
			Logger.log(error);
			Dietitian activity = this.dietitian;
			if (activity != null) {
				// Each kind of load restores its own widget. NO_LOADING matches no case, so only
				// done runs.
				switch (activity.loadState) {
				case State.LOADING_NORMAL:
					activity.loadingCover.onFailed();
					break;
				case State.LOADING_PULL_TO_REFRESH:
					activity.listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
					activity.listView.onRefreshComplete();
					break;
				case State.LOADING_FOOTER:
					// Undoes the increment made in loadDataFromServer. For example, a failed
					// request for page 3 leaves page at 2, so the next footer load asks for page 3
					// again.
					activity.page--;
					activity.footerView.stopLoading("加载失败，滑动重试");
				}
			}
			done();
		}
	}

	/**
	 * loadState takes values -1 to 2. The PULL_TO_REFRESH_* codes choose the text given to
	 * setRefreshingLabel and reuse the numbers 1 and 2 in a different meaning.
	 */
	private static class State {
		private final static int NO_LOADING = -1;
		
		private final static int LOADING_NORMAL = 0;

		private final static int LOADING_PULL_TO_REFRESH = 1;

		private final static int LOADING_FOOTER = 2;
		/**
		 * done
		 */
		private static final int PULL_TO_REFRESH_DONE = 1;
		/**
		 * fail
		 */
		private static final int PULL_TO_REFRESH_FAILED = 2;

	}



	private PullToRefreshListView listView;

	private FooterView footerView;

	private LoadMoreAdapter adapter;

	private AsyncHttpClient httpClient;

	/**
	 * 列表数据适配器的数据源
	 */
	private List dataList;

	private HttpHandler httpHandler;

	/**
	 * Starts as LOADING_NORMAL because onCreate begins the first load directly instead of going
	 * through onCoverClick.
	 */
	private int loadState = State.LOADING_NORMAL;

	/**
	 * 临时存放新加载的item
	 */
	private List newItems;

	/**
	 * The page last requested, counting from 1.
	 */
	private int page = 1;
	
	 DisplayImageOptions imageOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_dietitian);
		this.httpClient = SingtonAsyncHttpClient.getInstance();
		this.httpHandler = new HttpHandler(this);
		this.imageOptions = buildImageOptions();
		this.dataList = new ArrayList();
		this.newItems = new ArrayList();
		// The adapter is built after dataList exists, because buildAdater hands dataList to it.
		this.adapter = buildAdater();
		
		actionBar.setTitle("营养师通讯录");

		this.footerView = (FooterView) getLayoutInflater().inflate(R.layout.footer_view,
				null);
		this.footerView.setOnFooterViewListener(this);
		this.listView = (PullToRefreshListView) findViewById(R.id.list);
		this.listView.setOnItemClickListener(this);
		// The footer listens to scrolling. acquireDataFinish removes it or sets it again depending
		// on whether more pages may exist.
		this.listView.setOnScrollListener(footerView);
		listView.getRefreshableView().addFooterView(footerView);
		this.listView.setAdapter(adapter);
		
		this.loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
		this.loadingCover.setOnCoverClickListener(this);
		loadingCover.onStart();

		loadDataFromServer();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releasing the handler stops responses that are still in flight from touching views that
		// are being torn down.
		this.httpHandler.release();
		ViewUtil.recycleView(listView);
		System.gc();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {

		// 发私信的button
		case R.id.layout_message:
			// The tag is the row's model, set on this view in convert.
			DietitianModel dietitianModel = (DietitianModel) v.getTag();
			intent = new Intent();
			intent.setClass(getApplicationContext(), ChatSession.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("fuid", dietitianModel.getUserId());
			intent.putExtra("nickname", dietitianModel.getNickname());
			intent.putExtra("gender", dietitianModel.getGender());
			intent.putExtra("face", dietitianModel.getPortrait());
			startActivity(intent);
			break;

		case R.id.layout_new_flag:
			DietitianModel dietModel = (DietitianModel) v.getTag();
			// The topic opens only when both ids are non-zero.
			if (dietModel.getDiscuzId() != 0 && dietModel.getTopicId() != 0) {
				intent = new Intent(this, InvitationDetail.class);
				intent.putExtra("discuz_id", dietModel.getDiscuzId());
				intent.putExtra("tie_id", dietModel.getTopicId());
				startActivity(intent);
			}
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onFooterViewClick() {
		// A footer load starts only when no other request is running, so repeated clicks cannot
		// send overlapping requests.
		if(this.loadState == State.NO_LOADING){
			this.loadState = State.LOADING_FOOTER;
			footerView.startLoading();
			loadDataFromServer();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent;
		// 点击列表项进入个人信息界面
		DietitianModel dietitianModel = (DietitianModel) this.dataList.get((int) id);
		int fuid = dietitianModel.getUserId();
		// The user's own entry opens the self profile screen. Everyone else opens the other-user
		// profile.
		if (fuid == Global.get().getUid()) {
			intent = new Intent();
			intent.setClass(getApplicationContext(), MyProfileSelf.class);
			intent.putExtra("fuid", fuid);
			startActivity(intent);
		} else {
			intent = new Intent();
			intent.setClass(getApplicationContext(), MyProfileOther.class);
			intent.putExtra("fuid", fuid);
			startActivity(intent);
		}
	}
	
	@Override
	public void onCoverClick() {
		if(this.loadState == State.NO_LOADING){
			this.loadState = State.LOADING_NORMAL;
			loadingCover.onStart();
			loadDataFromServer();
		}
	}
	
	private LoadMoreAdapter buildAdater() {
		return new LoadMoreAdapter(getApplicationContext(), R.layout.dietitian_item, this.dataList) {
			@Override
			protected void convert(ViewHolder holder, Object item) {
				convert(holder, (DietitianModel) item);
			}

			protected void convert(ViewHolder holder, DietitianModel item) {
				holder.setText(R.id.tv_nickname, item.getNickname())
						.setText(R.id.tv_intro, item.getIntro())
						.setText(R.id.tv_age, item.getAge() + "岁")
						.setText(R.id.tv_invitation_count, item.getInvitationCount() + "主题")
						.setText(R.id.tv_level, "LV" + item.getLevel())
						.setText(R.id.tv_latest_invitation, item.getLatestInvitation())
						.setText(R.id.tv_fans, "粉丝 " + item.getFans())
						.setImage(R.id.iv_portrait, item.getPortrait(), imageOptions)
						.setOnClickListener(R.id.layout_message, Dietitian.this)
						.setOnClickListener(R.id.layout_new_flag, Dietitian.this)
						.setTag(R.id.layout_message, item)
						.setTag(R.id.layout_new_flag, item);
			}
		};
	}
	
	private DisplayImageOptions buildImageOptions() {
		return new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheInMemory()
				.cacheOnDisc()
				.showStubImage(R.drawable.ic_load_image_square_default)
				.showImageOnFail(R.drawable.ic_load_image_square_fail)
				.showImageForEmptyUri(R.drawable.ic_load_image_square_fail)
				.build();
	}

	/**
	 * 数据获取完成后更新界面
	 * 
	 * @param ret
	 *            服务器返回码
	 */
	private void acquireDataFinish(int ret) {
		switch (ret) {
		case 0:
		{
			// The adapter is refilled with all of dataList, so after a footer load it shows the
			// old rows followed by the new ones.
			adapter.clear();
			adapter.addAll(dataList);
			// Fewer than 15 new items counts as the end of the list. With 15 items the footer says
			// more can be loaded and keeps its scroll listener. With 12 it reports that everything
			// is shown and stops scroll-triggered loads.
			if (this.newItems.size() < 15) {
				footerView.stopLoading("已显示全部内容");
				listView.setOnScrollListener(null);
			} else {
				footerView.stopLoading("滑动查看更多");
				listView.setOnScrollListener(footerView);
			}
			loadingCover.onFinish();
		}
			break;

		case 4:
		{
			// Code 4 is shown as an empty list rather than an error, and further loading is
			// stopped.
			footerView.stopLoading("空空如也, 先去别处逛逛吧!");
			listView.setOnScrollListener(null);
			loadingCover.onFinish();
		}
			break;
		case State.LOADING_FOOTER:
			
			break;
		// Any other code shows a retry message on the footer and, unless a footer load failed, a
		// failure state on the cover.
		default:
			footerView.stopLoading("加载失败，滑动重试");
			if (loadState != State.LOADING_FOOTER) {
				loadingCover.onFailed();
			}
			break;

		}
	}

	/**
	 * 检查当前是否处于下拉刷新状态,并设置下拉刷新状态
	 * 
	 * @param mRefreshState
	 */
	private void checkPullToRefresh(int mRefreshState) {

		if (this.loadState == State.LOADING_PULL_TO_REFRESH) {
			switch (mRefreshState) {
			// Codes 0 and 4 are both reported as a successful refresh.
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
			// In the refresh state the header is closed whatever the code was.
			listView.onRefreshComplete();
		}
	}

	/**
	 * 加载数据
	 */
	private void loadDataFromServer() {

		if (AppUtil.isNetworkAvailable(this)) {
			// A footer load moves on to the next page. Any other load starts again at page 1, so a
			// refresh after pages 1 to 3 requests page 1 and replaces the list.
			if (this.loadState == State.LOADING_FOOTER) {
				page++;
			} else {
				page = 1;
				// Starting from page 1 makes the footer clickable again.
				footerView.setClickable(true);
			}
			// The page number is the only query parameter sent.
			String url = new StringBuilder("http://api.example/game/nutritionist")
					.append("?page=").append(page).toString();
			httpClient.get(url, httpHandler);
			Logger.debug(logTag, "url = " + url);
		} else {
			// With no network, the failure is reported on the widget that belongs to the current
			// kind of load.
			switch(loadState){
			case State.LOADING_NORMAL:
				loadingCover.onFailed();
				break;
			case State.LOADING_PULL_TO_REFRESH:
				listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
				listView.onRefreshComplete();
				break;
			case State.LOADING_FOOTER:
				footerView.stopLoading("无法检测到可用网络");
				break;
			}
			// With no network no request is sent, so done never runs. The state must
			// therefore be reset here.
			this.loadState = State.NO_LOADING;
		}

	}

}
