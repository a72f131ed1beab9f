/*
 * Shows a pull-to-refresh list of expert boards fetched from one HTTP endpoint, with a loading
 * cover for the first load and a footer for status text. onCreate builds the adapter over experts,
 * wires the listeners and calls loadDataFromServer. A cover click sets refreshMode to 0 and a pull
 * sets it to 1; the mode decides how a response is merged and which widget reports a failure.
 * HttpHandler parses each response into fetchedExperts, merges that batch into experts, and calls
 * acquireDataFinish and checkPullToRefresh. done then resets the mode to -1 and clears the batch.
 * The handler holds the activity until onDestroy releases it; after that, responses leave the
 * screen unchanged.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.LoadMoreAdapter;
import com.zl.bulogame.util.ViewHolder;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.ExpertsModel;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for row taps, footer taps, cover taps and pull refresh.
 */
public class ExpertsColumn extends BaseActionBarActivity implements
		AdapterView.OnItemClickListener,
		FooterView.OnFooterViewClickListener,
		LoadingCover.OnCoverClickListener,
		PullToRefreshListView.OnRefreshListener {

	private static final String logTag = ExpertsColumn.class.getSimpleName();

	private PullToRefreshListView listView;
	/**
	 * Backs the adapter and is indexed by row id in onItemClick, so it must match what the list
	 * shows.
	 */
	private List experts;
	/**
	 * Holds only the batch from the current response; its size drives the footer text, and done
	 * empties it after each request.
	 */
	private List fetchedExperts;
	private LoadMoreAdapter adapter;
	private FooterView footerView;
	/**
	 * 加载封面控制<br>
	 */
	private LoadingCover loadingCover;
	/**
	 * 异步通信<br>
	 */
	private AsyncHttpClient httpClient;
	/**
	 * 服务器返回内容处理<br>
	 */
	private HttpHandler httpHandler;
	/**
	 * 
	 * 0:首次加载 1:PullToRefresh 刷新 2:ListView刷新 -1:无任何操作
	 */
	private int refreshMode = 0;
	/**
	 * Shared by the board icon and all portrait images in every row.
	 */
	DisplayImageOptions pictureOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_experts_column);
		experts = new ArrayList();
		fetchedExperts = new ArrayList();
		// experts must already exist here because the adapter is built over that list.
		adapter = buildAdater();
		httpClient = SingtonAsyncHttpClient.getInstance();
		httpHandler = new HttpHandler(this);
		pictureOptions = buildPictureOptions();

		actionBar.setTitle("营养师");

		footerView = (FooterView) getLayoutInflater().inflate(
				R.layout.footer_view, null);
		footerView.setOnFooterViewListener(this);

		loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
		loadingCover.setOnCoverClickListener(this);
		// The cover shows before the first request; refreshMode starts at 0, so a first-load
		// failure is reported on the cover.
		loadingCover.onStart();

		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		loadDataFromServer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the handler's activity reference so a response arriving after destroy does not
		// touch released views.
		httpHandler.release();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating a menu here.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_dietician:
			Intent intent = new Intent(getApplicationContext(),
					Dietitian.class);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCoverClick() {
		// 封面点击
		refreshMode = 0;
		loadDataFromServer();
	}

	@Override
	public void onFooterViewClick() {
	}

	@Override
	public void onRefresh() {
		// PullToRefreshListView 刷新
		refreshMode = 1;
		loadDataFromServer();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (!(view == footerView) && id >= 0) {
			// The row id is used directly as an index into experts; the header and footer rows are
			// excluded first because they have no entry there.
			int discuz_id = (((ExpertsModel) experts.get((int) id))
					.getDiscuzId());
			// Board 39 opens SecretCommunity with only the name; every other board opens
			// GameDiscuz with its id, name, sign, invitation count and icon.
			if (discuz_id == 39) {
				Intent intent = new Intent(getApplicationContext(),
						SecretCommunity.class);
				intent.putExtra("name",
						((ExpertsModel) experts.get((int) id)).getDiscuzName());

				ExpertsColumn.this.startActivity(intent);
			} else {
				Intent intent = new Intent(getApplicationContext(),
						GameDiscuz.class);
				intent.putExtra("discuzId", discuz_id);
				intent.putExtra("name",
						((ExpertsModel) experts.get((int) id)).getDiscuzName());
				intent.putExtra("sign",
						((ExpertsModel) experts.get((int) id)).getSign());
				intent.putExtra("invitationCount",
						((ExpertsModel) experts.get((int) id))
								.getInvitationCount());
				intent.putExtra("icon",
						((ExpertsModel) experts.get((int) id)).getDiscuzIcon());
				startActivity(intent);

				Logger.debug(logTag, "进入的坛子");
			}

		}
	}

	private LoadMoreAdapter buildAdater() {
		return new LoadMoreAdapter<ExpertsModel>(getApplicationContext(),
				R.layout.community_list_item, experts) {
			@Override
			protected void convert(ViewHolder holder, ExpertsModel item) {
				// setImage returns the holder, which lets the name text be set in the same chain.
				holder.setImage(R.id.iv_discuz_icon, item.getDiscuzIcon(),
						pictureOptions).setText(R.id.tv_name, item.getDiscuzName());
				// Boards with status 3 show their sign in place of the latest invitation.
				if (item.getDiscuzStatus() != 3) {
					holder.setText(R.id.tv_latest_invitation,
							item.getLatestInvitation());
				} else {
					holder.setText(R.id.tv_latest_invitation, item.getSign());
				}

				ImageView[] portraits = new ImageView[] {
						(ImageView) holder.getView(R.id.portrait_1),
						(ImageView) holder.getView(R.id.portrait_2),
						(ImageView) holder.getView(R.id.portrait_3),
						(ImageView) holder.getView(R.id.portrait_4),
						(ImageView) holder.getView(R.id.portrait_5),
						(ImageView) holder.getView(R.id.portrait_6) };

				// Fills up to six portrait slots from the user list and hides the rest. For
				// example, with 2 users, slots 0 and 1 load faces and slots 2 to 5 are gone. Users
				// past the sixth are not shown. Every slot is set on each pass, so a reused row
				// keeps no portraits from an earlier item.
				for (int i = 0; i < portraits.length; i++) {
					if (i < item.getUsers().size()) {
						portraits[i].setVisibility(View.VISIBLE);
						ImageLoader.getInstance().displayImage(
								((Map<String, String>) item.getUsers().get(i))
										.get("face"), portraits[i],
								pictureOptions);
					} else {
						portraits[i].setVisibility(View.GONE);
					}
				}
			}
		};
	}

	private DisplayImageOptions buildPictureOptions() {
		// Resets the view before loading and caches in memory and on disc. A stub shows while
		// loading, and the fail image covers both errors and empty URIs. Corners are rounded by 3
		// dp converted to pixels.
		return new DisplayImageOptions.Builder()
				.resetViewBeforeLoading()
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheInMemory()
				.cacheOnDisc()
				.showStubImage(
						R.drawable.ic_load_image_square_rounded_default)
				.showImageOnFail(
						R.drawable.ic_load_image_square_rounded_fail)
				.showImageForEmptyUri(
						R.drawable.ic_load_image_square_rounded_fail)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(
						new RoundedBitmapDisplayer(AppUtil.dipToPx(
								getApplicationContext(), 3.0F))).build();
	}

	/**
	 * Acts only while the list is mid-refresh. Status 0 ends the refresh as success, 4 as already
	 * latest, and any other status as failure.
	 */
	private void checkPullToRefresh(int reqStatus) {
		if (listView.isRefreshing()) {
			switch (reqStatus) {
			case 0:
				listView.onRefreshSuccess();
				break;
			case 4:
				listView.onRefreshLatest();
				break;
			default:
				listView.onRefreshFail();
				break;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void acquireDataFinish(int reqStatus) {
		switch (reqStatus) {
		case 0:
			// 刷新成功
			adapter.clear();
			adapter.addAll(experts);
			if (fetchedExperts.size() < 10) {
				footerView.stopLoading("已显示全部内容");
				footerView.setClickable(false);
			} else {
				footerView.stopLoading("滑动查看更多");
				footerView.setClickable(true);
			}
			loadingCover.onFinish();
			break;
		case 2:
			break;
		case 4:
			// 没有内容
			footerView.stopLoading("空空如也, 先去别处逛逛吧!");
			footerView.setClickable(false);
			loadingCover.onFinish();
			break;
		default:
			// 请求失败
			footerView.stopLoading("加载失败，滑动重试");
			loadingCover.onFailed();
			break;
		}
	}

	/**
	 * Without a network, the failure is reported on the widget that matches the mode. Otherwise
	 * the GET result arrives in httpHandler.
	 */
	private void loadDataFromServer() {
		if (!AppUtil.isNetworkAvailable(this)) {
			switch (refreshMode) {
			case 0:
				loadingCover.onFailed();
				break;
			case 1:
				listView.onRefreshFail();
				break;
			case 2:
				footerView.stopLoading("无法检测到可用网络");
				break;
			default:
				break;
			}
			// No request is sent on this path, so done will not run; the mode has to be reset
			// here instead.
			refreshMode = -1;
		} else {
			if (refreshMode != 2) {
				footerView.setClickable(true);// 初次刷新重置footerView
			}
			// The cookie store from Global is attached before every request.
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.get("http://api.example/invitaion/get_index_specialist",
					httpHandler);
		}
	}

	/**
	 * A static class, so it reaches the activity only through the field that release clears.
	 */
	private static class HttpHandler extends JsonHttpResponseHandler {
		private ExpertsColumn activity;

		public HttpHandler(ExpertsColumn activity) {
			this.activity = activity;
		}

		public void release() {
			activity = null;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			// A null field means the activity was released, and the response is dropped.
			ExpertsColumn activity = this.activity;
			if (activity != null) {
				try {
					// A missing ret or msg key throws JSONException, which sends the response to
					// onFailure.
					int reqStatus = response.getInt("ret");
					String message = response.getString("msg");
					Logger.debug(logTag, "专家列表服务器reqStatus = " + reqStatus);
					Logger.debug(logTag, "专家列表服务器msg = " + message);
					if (reqStatus == 0) {
						JSONObject result = response.getJSONObject("result");
						activity.fetchedExperts
								.addAll(ExpertsModel.parseArray(result
										.getJSONArray("discuz_lists")));
						// Modes 0 and 1 replace the whole list with this batch; mode 2 appends it.
						// The mode still holds the request's value here because done resets it
						// only after this callback.
						if (activity.refreshMode == 0
								|| activity.refreshMode == 1) {
							activity.experts.clear();
							activity.experts.addAll(activity.fetchedExperts);
						} else if (activity.refreshMode == 2) {
							if (activity.fetchedExperts.size() > 0) {
								activity.experts.addAll(activity.fetchedExperts);
							}
						}
					}
					// Both run for every ret value, not only 0, so the footer, cover and refresh
					// header always leave their loading state.
					activity.acquireDataFinish(reqStatus);
					activity.checkPullToRefresh(reqStatus);
					done();
				} catch (JSONException e) {
					e.printStackTrace();
					// done was not reached before the throw; onFailure calls it, so the mode is
					// still reset.
					onFailure(e);
				}
			}
		}

		// Runs at the end of onSuccess and onFailure: loopj 1.4.4 calls onFinish before the
		// parsed JSON arrives.
		void done() {
			if (activity != null) {
				activity.refreshMode = -1;
				activity.fetchedExperts.clear();
			}
		}

		@Override
		public void onFailure(Throwable error) {
			// Logs the error even after release; only the UI updates depend on the activity.
			Logger.log(error);
			if (activity != null) {
				// Mode -1 means no request is pending, so nothing is updated.
				switch (activity.refreshMode) {
				case 0:
					activity.loadingCover.onFailed();
					break;
				case 1:
					activity.listView.onRefreshFail();
					break;
				case 2:
					activity.footerView.stopLoading("加载失败，滑动重试");
					break;
				default:
					break;
				}
			}
			done();
		}
	}
}
