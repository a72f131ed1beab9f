/*
 * Shows one product's reviews in a pull-to-refresh list that pages further reviews in through a
 * footer, and opens a review's photos full screen when one is tapped. onCreate builds the adapter,
 * the two response handlers and the image options, wires the list, the footer and the loading
 * cover, then makes the first request. Every load goes through loadDataFromServer, and the shared
 * cursor lastCommentId picks the handler: 0 sends the reply to refreshHandler, which replaces the
 * list, and any other value sends it to loadMoreHandler, which appends. A reply with fewer than 10
 * reviews is taken as the last page.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.response.ProductCommentHandler;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.LoadMoreAdapter;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.ViewHolder;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.PictureModel;
import com.zl.bulogame.po.ProductCommentModel;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 产品评论详细信息
 */
public class ProductCommentDetail extends BaseActionBarActivity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener, FooterView.OnFooterViewClickListener, LoadingCover.OnCoverClickListener {

	private static final String tag = ProductCommentDetail.class.getSimpleName();
	private LayoutInflater inflater;
	DisplayImageOptions imageOptions;
	FooterView footerView;
	PullToRefreshListView listView;
	LoadingCover loadingCover;
	LoadMoreAdapter adapter;
	private QuickNavigateWidget quickNavigate;

	/**
	 * Used when lastCommentId is 0: replaces the list and closes the loading cover and any pull
	 * gesture.
	 */
	private ProductCommentHandler refreshHandler;
	/**
	 * Used when lastCommentId is nonzero: appends to the list and only updates the footer.
	 */
	private ProductCommentHandler loadMoreHandler;

	/**
	 * Paging cursor sent as "lastid": 0 asks for the first page, otherwise it holds the id of the
	 * last review shown. Only onRefresh sets it back to 0, so a cover tap after a failed page load
	 * repeats that page load.
	 */
	private int lastCommentId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_comment_detail);
		inflater = getLayoutInflater();
		initAdapter();
		initHandler();
		initImageOptions();
		
		actionBar.setTitle("评价详情");

		footerView = (FooterView) inflater.inflate(R.layout.footer_view, null);
		footerView.setOnFooterViewListener(this);

		loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
		loadingCover.setOnCoverClickListener(this);
		// The cover shows as loading before the first request; the handlers later finish or fail
		// it.
		loadingCover.onStart();

		listView = (PullToRefreshListView) findViewById(R.id.list);
		// The footer is added before setAdapter, because older ListView versions reject footers
		// added after an adapter is set.
		listView.getRefreshableView().addFooterView(footerView);
		listView.setOnRefreshListener(this);
		// The footer listens to scrolling; the handlers detach it once the last page has arrived.
		listView.setOnScrollListener(footerView);
		listView.setAdapter(adapter);
		quickNavigate = (QuickNavigateWidget) inflater.inflate(R.layout.quick_navigate, null);
		
		loadDataFromServer();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.product_comment_detail, menu);
		MenuItem commentItem = menu.findItem(R.id.action_comment);
		commentItem.setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_quick_navigate:
			if (quickNavigate.isShowing()) {
				quickNavigate.dismiss();
			} else {
				quickNavigate.show(this);
			}
			break;
		case R.id.action_comment:
			Intent intent = new Intent(getApplicationContext(),
					ProductCommentIssue.class);
			// Falls back to product id 0 when the launching intent carries no "productId".
			intent.putExtra("productId", getIntent().getIntExtra("productId", 0));
			startActivity(intent);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		// A review's photos share one tag, whose index is its last photo's, so the tapped one is found by its id.
		Intent intent = new Intent(getApplicationContext(), HDPictureBrowse.class);
		intent.putStringArrayListExtra("picture", (ArrayList<String>) ((PictureInfo) v.getTag()).urls);
		// Maps the tapped slot to its position, e.g. iv_picture3 gives 2; the listener is set only
		// on these four views.
		intent.putExtra("position", java.util.Arrays.asList(R.id.iv_picture1, R.id.iv_picture2, R.id.iv_picture3, R.id.iv_picture4).indexOf(v.getId()));
		startActivity(intent);
	}

	@Override
	public void onCoverClick() {
		loadDataFromServer();
	}

	@Override
	public void onFooterViewClick() {
		// The id of the last review in the adapter becomes the cursor, and being nonzero it routes
		// the reply to loadMoreHandler.
		lastCommentId = ((ProductCommentModel) adapter.getItem(adapter.getCount() - 1)).getCommentId();
		loadDataFromServer();
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// Resetting the cursor makes the request start from the first page and use refreshHandler.
		lastCommentId = 0;
		loadDataFromServer();
	}

	private void initImageOptions() {
		// Resetting the view stops a recycled row from briefly showing the previous review's
		// photo; both the failure and the empty-URI cases use the fail drawable.
		imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory(true)
				.cacheOnDisk(true).showImageOnLoading(R.drawable.ic_load_image_ract_default)
				.showImageOnFail(R.drawable.ic_load_image_ract_fail)
				.showImageForEmptyUri(R.drawable.ic_load_image_ract_fail)
				.imageScaleType(ImageScaleType.EXACTLY).build();
	}

	private void initAdapter() {
		adapter = new LoadMoreAdapter(getApplicationContext(),
				R.layout.product_comments_item, new ArrayList()) {

			@Override
			protected void convert(ViewHolder holder, Object item) {
				// The cast makes Java pick the ProductCommentModel overload below, so this call
				// does not recurse.
				convert(holder, (ProductCommentModel) item);
			}

			protected void convert(ViewHolder holder, ProductCommentModel comment) {
				if (comment == null) {
					return;
				}
				// A row has four fixed photo slots. urls still collects every picture, so the
				// browser gets the full list even when more than four exist.
				ImageView[] imageViews = new ImageView[4];
				imageViews[0] = (ImageView) holder.getView(R.id.iv_picture1);
				imageViews[1] = (ImageView) holder.getView(R.id.iv_picture2);
				imageViews[2] = (ImageView) holder.getView(R.id.iv_picture3);
				imageViews[3] = (ImageView) holder.getView(R.id.iv_picture4);
				PictureInfo pictureInfo = new PictureInfo();
				for (PictureModel picture : comment.getPictures()) {
					pictureInfo.urls.add(picture.getUrl());
				}
				// With 2 pictures, slots 0 and 1 are shown and loaded, and slots 2 and 3 are
				// hidden with GONE.
				for (int i = 0; i < 4; i++) {
					if (i < comment.getPictures().size()) {
						pictureInfo.index = i;
						imageViews[i].setTag(pictureInfo);
						imageViews[i].setVisibility(View.VISIBLE);
						ImageLoader.getInstance().displayImage(
								comment.getPictures().get(i).getUrl(), imageViews[i],
								imageOptions);
					} else {
						imageViews[i].setVisibility(View.GONE);
					}
					// The listener is attached to hidden slots as well, but GONE views cannot be
					// tapped.
					imageViews[i].setOnClickListener(ProductCommentDetail.this);
				}
				// The avatar reuses the same options, so it gets the same placeholder and caching.
				holder.setImage(R.id.iv_portrait, comment.getFace(), imageOptions)
						.setText(R.id.tv_nickname, comment.getNickname())
						.setText(R.id.tv_content, comment.getCommentContent())
						.setText(R.id.tv_date, AppUtil.formatRelativeTime(ProductCommentDetail.this.getApplicationContext(), comment.getCommentTime(), false));
			}
		};
	}

	/**
	 * The tag carried by each photo view: urls holds every picture URL of one review.
	 */
	static class PictureInfo {
		int index;
		List urls = new ArrayList();
	}

	private void initHandler() {
		refreshHandler = new ProductCommentHandler() {

			@Override
			public void onOffline() {
				ToastUtil.show(ProductCommentDetail.this, "您已处于离线状态，请重新登录");
				if (listView.isRefreshing()) {
					listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
					listView.onRefreshComplete();
				}
			}

			@Override
			public void onGetCommentsSuccess(List comments) {
				adapter.clear();
				adapter.addAll(comments);
				loadingCover.onFinish();
				if (listView.isRefreshing()) {
					listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新成功");
					listView.onRefreshComplete();
				}
				// 10 is treated as the page size. A final page of exactly 10 reviews keeps paging
				// on, and the next request ends in onNoMoreData.
				if (comments.size() < 10) {
					footerView.stopLoading("已显示全部内容");
					listView.setOnScrollListener(null);
				} else {
					footerView.stopLoading("滑动查看更多");
					listView.setOnScrollListener(footerView);
				}
			}

			@Override
			public void onGetCommentsFailure(int code) {
				loadingCover.onFailed();
				if (listView.isRefreshing()) {
					listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
					listView.onRefreshComplete();
				}
			}

			@Override
			public void onError(Throwable error) {
				loadingCover.onFailed();
				if (listView.isRefreshing()) {
					listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
					listView.onRefreshComplete();
				}
			}

			@Override
			public void onNoMoreData() {
				// An empty first page clears the old rows, so a refresh can leave the list empty.
				adapter.clear();
				footerView.stopLoading("已显示全部内容");
				listView.setOnScrollListener(null);
				loadingCover.onFinish();
				if (listView.isRefreshing()) {
					listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新成功");
					listView.onRefreshComplete();
				}
			}
		};

		loadMoreHandler = new ProductCommentHandler() {

			@Override
			public void onOffline() {
				// A failed page load leaves the list and the cover untouched and only reports the
				// offline state.
				ToastUtil.show(ProductCommentDetail.this, "您已处于离线状态，请重新登录");
			}

			@Override
			public void onNoMoreData() {
				footerView.stopLoading("已显示全部内容");
				listView.setOnScrollListener(null);
			}

			@Override
			public void onGetCommentsSuccess(List comments) {
				adapter.addAll(comments);
				if (comments.size() < 10) {
					footerView.stopLoading("已显示全部内容");
					listView.setOnScrollListener(null);
				} else {
					footerView.stopLoading("滑动查看更多");
					listView.setOnScrollListener(footerView);
				}
			}

			@Override
			public void onGetCommentsFailure(int code) {
				// The scroll listener stays attached, so scrolling again triggers another request
				// with the same cursor.
				footerView.stopLoading("加载失败，滑动重试");
			}

			@Override
			public void onError(Throwable error) {
				footerView.stopLoading("加载失败，滑动重试");
			}
		};
	}

	private void loadDataFromServer() {
		// When there is no network no request is made: the cover shows failure and an active pull
		// gesture is closed, so the spinner does not hang.
		if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
			loadingCover.onFailed();
			if (listView.isRefreshing()) {
				listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
				listView.onRefreshComplete();
			}
			return;
		}
		RequestParams params = new RequestParams();
		// Both values are sent as strings. The cursor decides whether the server returns the first
		// page or the reviews after that id.
		params.put("product_id", String.valueOf(getIntent().getIntExtra("productId", 0)));
		params.put("lastid", String.valueOf(lastCommentId));

		// The cookie store is set again before every request so the current session cookie goes
		// with it.
		SingtonAsyncHttpClient.getInstance().setCookieStore(Global.get().getCookie());
		SingtonAsyncHttpClient.getInstance().get("http://api.example/mall/products/comments", params,
				lastCommentId == 0 ? refreshHandler : loadMoreHandler);
		Logger.debug(tag, "url=http://api.example/mall/products/comments?" + params);
	}
}
