/*
 * Shows one brand's products as a pull-to-refresh list, with a banner header, a load-more footer
 * and a cart-count badge in the action bar. onCreateView inflates the layout once and calls init,
 * which wires the list and then starts two loads: a database read whose result arrives as message
 * 1 on MyHandler, and an HTTP request answered by HttpHandler. Both handlers write into the shared
 * advertList and productList and refill the adapter. loadState records which request is running (0
 * initial, 1 refresh, 2 load more, -1 idle); new refresh or retry requests start from idle.
 * onDestroy detaches both handlers from the fragment so late results are dropped.
 */
package com.zl.bulogame.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.BrandsProductAdvertDao;
import com.zl.bulogame.dao.ProductDao;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.BrandsProductAdvertModel;
import com.zl.bulogame.po.ProductModel;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.LoadMoreAdapter;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ViewHolder;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMallBrandedProducts extends Fragment implements PopupMenu.OnMenuItemClickListener,
		View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView>,
		FooterView.OnFooterViewClickListener, LoadingCover.OnCoverClickListener {
	
	/**
	 * Static so the static nested handler classes can log under the same tag.
	 */
	static final String TAG = FragmentMallBrandedProducts.class.getSimpleName();

	/**
	 * Starts at 0 so the request fired from init is handled as the initial load; every response,
	 * failure or offline check sets it back to -1.
	 */
	private int loadState = 0;// 0 init, 1 refreash, 2 load more, -1 done

	private PullToRefreshListView listView;
	private View rootView;
	private ILoadingLayout loadingLayout;
	private LoadingCover loadingCover;
	
	private FooterView footerView;
	PopupMenu overflowMenu;
	private TextView cartCountView;
	private QuickNavigateWidget quickNavigateWidget;
	
	/**
	 * Read from the activity intent's "brandId" extra in init; it keys the request URL, the cache
	 * rows and the product detail screen.
	 */
	int brandId;

	private View headerView;
	private ImageView bannerView;
	private LoadMoreAdapter adapter;
	private AsyncHttpClient httpClient;
	private HttpHandler responseHandler;
	BrandsProductAdvertDao advertDao;
	ProductDao productDao;
	private LayoutInflater inflater;
	MyHandler handler;
	Context context;
	List productList;
	/**
	 * Holds the products parsed from the current response page; it is cleared after each success
	 * or failure.
	 */
	private List loadedProducts;
	List advertList;
	DisplayImageOptions iconOptions;
	private DisplayImageOptions pictureOptions;
	/**
	 * Set to 1 for initial and refresh loads, raised by one for each load-more request, and
	 * lowered again when a load-more request fails.
	 */
	private int pageNo = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, TAG + " onCreate");
		// Without this, onCreateOptionsMenu is not called and the cart badge and overflow menu are
		// never built.
		setHasOptionsMenu(true);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.mall_brands_product, menu);
		MenuItem shoppingMenuItem = menu.findItem(R.id.action_shopping_cart);
		View actionView = MenuItemCompat.getActionView(shoppingMenuItem);
		cartCountView = (TextView) actionView.findViewById(R.id.tv_goods_count);
		// Caps the badge text: a stored count of 12 shows as "9+", a count of 3 shows as "3".
		int shoppingNum = Prefs.getInt("key_shopping_cart_num", 0);
		String shoppingCartCount = shoppingNum>9?"9+":shoppingNum+"";
		cartCountView.setText(shoppingCartCount);
		actionView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.bg_actionbar_menu_pressed);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.color.transparent);
					break;
				}

				// Returning false leaves the event unconsumed, so the click listener below still
				// receives the tap after the pressed background is drawn.
				return false;
			}
		});

		actionView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 点击进入购物车
				if(Global.get().getUserinfo()==null){
					// No user info means no logged-in user, so the login screen opens with
					// enterType 1 instead of the cart.
					Intent intent = new Intent(getActivity(), Login.class);
					intent.putExtra("enterType", 1);
					startActivity(intent);
				}else{
					Intent intent = new Intent(getActivity(), ShoppingCartActivity.class);
					startActivity(intent);
				}
			}
		});

		// The overflow item is first forced to always show as an action, then hidden; its action
		// view still gets a click listener and anchors the popup menu.
		MenuItem overFlowItem = menu.findItem(R.id.action_overflow);
		MenuItemCompat.setShowAsAction(overFlowItem,
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		overFlowItem = menu.findItem(R.id.action_overflow);
		overFlowItem.setVisible(false);
		actionView = MenuItemCompat.getActionView(overFlowItem);
		actionView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// overflowMenu is assigned a few lines below. It is set by the time the user can
				// click, because clicks arrive after this method returns.
				overflowMenu.show();
			}
		});
		// Anchored to the overflow action view, so the popup opens beneath that button.
		overflowMenu = new PopupMenu(getActivity(), actionView);
		overflowMenu.getMenuInflater().inflate(R.menu.mall2_overflow,
				overflowMenu.getMenu());
		overflowMenu.setOnMenuItemClickListener(this);

		popupMenuWithIcon();
	}

	/**
	 * Reaches the private mPopup field of the support PopupMenu by reflection to make it draw item
	 * icons. Any exception, such as a missing field, is logged, and the menu then shows without
	 * icons.
	 */
	private void popupMenuWithIcon() {
		try {
			Field f3 = PopupMenu.class.getDeclaredField("mPopup");
			f3.setAccessible(true);
			MenuPopupHelper mmp = (MenuPopupHelper) f3.get(overflowMenu);
			mmp.setForceShowIcon(true);// 显示图标
		} catch (Exception e) {
			Logger.log(e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		// The quick-navigate widget toggles: the first selection shows it, and the next one
		// dismisses it.
		case R.id.action_quick_navigate:
			if (!quickNavigateWidget.isShowing()) {
				quickNavigateWidget.show(getActivity());
			} else {
				quickNavigateWidget.dismiss();
			}
			break;
		case R.id.action_my_order:
			startActivity(new Intent(getActivity(), MyOrdersActivity.class));
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}

		return consumed;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.debug(TAG, TAG + " onCreateView");

		// The inflated view is kept in a field and reused, so init runs, and the cache and server
		// loads start, only on the first view creation.
		if (rootView == null) {
			Logger.debug(TAG, "convertView is null, init the whole elements");
			rootView = inflater.inflate(R.layout.fragment_mall_hot_sale,
					container, false);
			init(inflater);
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.debug(TAG, TAG + " onDestory");
		// Clearing both handlers' fragment references makes any HTTP response or cache message
		// that arrives later do nothing.
		responseHandler.release();
		handler.release();
	}

	@Override
	public void onDestroyView() {
		// Removes the retained rootView from its old parent so the next onCreateView can return it
		// without it still being attached to another parent.
		super.onDestroyView();
		Logger.debug(TAG, TAG + " onDestroyView");
		((ViewGroup) rootView.getParent()).removeView(rootView);
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.debug(TAG, TAG + " onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug(TAG, TAG + " onResume");
		// The badge is re-read from Prefs because the cart count may change on other screens.
		// cartCountView stays null until the options menu has been created.
		adapter.notifyDataSetChanged();
		if (cartCountView != null) {
			int shoppingNum = Prefs.getInt("key_shopping_cart_num", 0);
			String shoppingCartCount = shoppingNum > 9 ? "9+"
					: shoppingNum + "";
			cartCountView.setText(shoppingCartCount);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_search:
			Intent intent = new Intent(getActivity(), ShoppingSearchActivity.class);
			startActivity(intent);
			break;
			default:
				break;
		}
	}

	@Override
	public void onCoverClick() {
		// Retries from the loading cover only when no request is running. The state goes back to 0
		// so that a failure shows on the cover again.
		if (loadState == -1) {
			loadState = 0;
			loadingCover.onStart();
			loadDataFromServer();
		}
	}

	@Override
	public void onFooterViewClick() {
		// Unlike refresh and cover retry, a footer click starts a load-more request whatever the
		// current state.
		loadState = 2;
		footerView.startLoading();
		loadDataFromServer();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps on the header banner or the footer are ignored.
		if (view != footerView && view != headerView) {
			// 进入商品详情界面
			Intent intent = new Intent(context, ProductDetail.class);
			// The row id, not position, indexes productList, because position also counts the
			// header row.
			intent.putExtra("productId", ((ProductModel) productList
					.get((int) id)).getProductId());
			intent.putExtra("shopId", ((ProductModel) productList
					.get((int) id)).getShopId());
			intent.putExtra("mBrandId", brandId);
			startActivity(intent);
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		if (loadState == -1) {
			loadState = 1;
			loadDataFromServer();
		}
	}

	private LoadMoreAdapter buildAdater() {
		return new LoadMoreAdapter<ProductModel>(context,
				R.layout.mall_product_item, productList) {

			@Override
			protected void convert(ViewHolder vh, ProductModel item) {
				TextView originalCostView = (TextView) vh
						.getView(R.id.tv_original_cost);
				// Draws the original price struck through so it reads as the pre-discount price.
				originalCostView.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG);
				LinearLayout labelLayout = (LinearLayout) vh
						.getView(R.id.layout_labels);
                //先隐藏标签，根据是否包邮显示
				for(int i=0;i<labelLayout.getChildCount();i++){
					labelLayout.getChildAt(i).setVisibility(View.INVISIBLE);
				}
				// Fills at most as many labels as there are label views; extra labels are dropped,
				// and unused views stay invisible from the loop above.
				for (int i = 0; i < item.getLabels().length
						&& i < labelLayout.getChildCount(); i++) {
					
					((TextView)labelLayout.getChildAt(i)).setText(item.getLabels()[i]);
					labelLayout.getChildAt(i).setVisibility(View.VISIBLE);
					if("包邮".equals(item.getLabels()[i])){
						labelLayout.getChildAt(i).setBackgroundResource(R.drawable.bg_free_express);
					}else{
						labelLayout.getChildAt(i).setBackgroundResource(R.drawable.bg_gift);
					}
					// Padding is set after the background because setting a background resource
					// can replace the view's padding.
					labelLayout.getChildAt(i).setPadding(AppUtil.dipToPx(context,3), 0, AppUtil.dipToPx(context,3), 0);
				}
				// The discount is current divided by original, times ten, with one decimal. For
				// example, 56 over 80 gives 0.7, shown as "7.0折". Equal prices show "无折扣", and the
				// discount view is hidden.
				double discount = item.getCurrentCost()
						/ item.getOriginalCost();
				String discountString = "无折扣";
				if (item.getCurrentCost() == item.getOriginalCost()) {
					discountString = "无折扣";
				} else {
					DecimalFormat df = new DecimalFormat("0.0");
					discountString = df.format(discount * 10) + "折";
				}
				if (item.getCurrentCost() == item.getOriginalCost()) {
					vh.setVisibility(R.id.tv_discount, View.GONE);
				} else {
					vh.setVisibility(R.id.tv_discount, View.VISIBLE);
				}
				// An empty sale-count string is shown when the count is zero or less.
				vh.setImage(R.id.iv_product, item.getProductIcon(), iconOptions)
						.setText(R.id.tv_product_intro, item.getProductIntro())
						.setText(R.id.tv_original_cost,
								"原价 "
										+ new DecimalFormat("0.00").format(item.getOriginalCost()))
						.setText(R.id.tv_current_cost,
								"￥" + new DecimalFormat("0.00").format(item.getCurrentCost()))
						.setText(R.id.tv_sale_num,
								(item.getSaleNum() > 0) ? item.getSaleNum()
										+ "人认为值" : "")
						.setText(R.id.tv_discount, discountString);

			}
		};
	}

	/**
	 * Options for the product thumbnails in list rows; they use square placeholder images and
	 * cache in memory and on disk.
	 */
	private DisplayImageOptions buildIconOptions() {
		return new DisplayImageOptions.Builder()
				.resetViewBeforeLoading()
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheInMemory()
				.cacheOnDisc()
				.showStubImage(R.drawable.ic_load_image_square_rounded_default)
				.showImageOnFail(
						R.drawable.ic_load_image_square_rounded_fail)
				.showImageForEmptyUri(
						R.drawable.ic_load_image_square_rounded_fail)
				.imageScaleType(ImageScaleType.EXACTLY).build();
	}

	/**
	 * Options for the banner picture; they use rectangular placeholder and failure images.
	 */
	private DisplayImageOptions buildPictureOptions() {
		return new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageOnLoading(R.drawable.ic_load_image_ract_default)
				.showImageOnFail(R.drawable.ic_load_image_ract_fail)
				.showImageForEmptyUri(R.drawable.ic_load_image_ract_fail)
				.imageScaleType(ImageScaleType.EXACTLY).build();
	}

	private void init(LayoutInflater inflater) {
		this.inflater = inflater;
		// Uses the current field value, 0 unless already set, as the default when the intent has
		// no "brandId" extra.
		brandId = 
				getActivity().getIntent().getIntExtra("brandId", brandId);
		// The application context is used for the DAOs, the adapter and network checks, so they do
		// not hold the activity.
		context = getActivity().getApplicationContext();
		advertList = new ArrayList();
		productList = new ArrayList();
		loadedProducts = new ArrayList();
		adapter = buildAdater();
		httpClient = SingtonAsyncHttpClient.getInstance();
		responseHandler = new HttpHandler(this);
		advertDao = new BrandsProductAdvertDao(context);
		iconOptions = buildIconOptions();
		pictureOptions = buildPictureOptions();
		handler = new MyHandler(this);
		productDao = new ProductDao(context);
		quickNavigateWidget = (QuickNavigateWidget) inflater.inflate(
				R.layout.quick_navigate, null);

		headerView = this.inflater.inflate(R.layout.mall_head,
				null);

		headerView.findViewById(R.id.layout_search).setOnClickListener(
				this);

		bannerView = (ImageView) headerView
				.findViewById(R.id.iv_picture);

		footerView = (FooterView) this.inflater.inflate(
				R.layout.footer_view, null);
		footerView.setOnFooterViewListener(this);

		listView = (PullToRefreshListView) rootView.findViewById(R.id.list);
		// Header and footer are added before setAdapter; older Android versions reject
		// addHeaderView and addFooterView after an adapter is set.
		listView.getRefreshableView().addFooterView(footerView);
		listView.getRefreshableView().addHeaderView(headerView);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(footerView);

		loadingLayout = listView.getLoadingLayoutProxy(
				true, false);
		loadingCover = (LoadingCover) rootView
				.findViewById(R.id.layout_loading_cover);
		loadingCover.setOnCoverClickListener(this);
		// The cover stays up until a cached result, a server result or a failure replaces it.
		loadingCover.onStart();

		// The database read and the network request run at the same time. The cached data is
		// applied only if the server has not filled the lists first.
		loadCacheFromDB();
		loadDataFromServer();
	}

	private void acquireDataFinish(int errorCode) {
		switch (errorCode) {
		case 0:
			// The banner uses the first advert's picture and is hidden when there are no adverts
			// or that picture is empty.
			if (advertList.size() > 0 && !TextUtils.isEmpty(((BrandsProductAdvertModel)advertList.get(0)).getPicture())) {
				ImageLoader.getInstance().displayImage(
						((BrandsProductAdvertModel)advertList.get(0)).getPicture(),
						bannerView, pictureOptions);
				bannerView.setVisibility(View.VISIBLE);
			} else {
				bannerView.setVisibility(View.GONE);
			}
			adapter.clear();
			adapter.addAll(productList);
			// Fewer than 10 products in this page is taken as the last page. With 7, the footer
			// shows the end text and the scroll listener is removed, so scrolling no longer
			// triggers loading.
			if(loadedProducts.size()<10){
				footerView.stopLoading("已显示全部内容");
				listView.setOnScrollListener(null);
			}else{
				footerView.stopLoading("滑动查看更多");
				listView.setOnScrollListener(footerView);
			}
			loadingCover.onFinish();
			break;
		case 2:
			break;
		// ret 4 ends loading like success but keeps the current list. With no products it hides
		// the banner and shows the empty-list message; either way the footer stops accepting
		// clicks.
		case 4:
			if (productList.size() > 0) {
				footerView.stopLoading("已显示全部内容");
			} else {
				bannerView.setVisibility(View.GONE);
				footerView.stopLoading("空空如也, 先去别处逛逛吧!");
			}
			footerView.setClickable(false);

			loadingCover.onFinish();

			break;
		default:
			// Any other code, including network-level codes passed on by the handler, shows the
			// failure text on the footer and the failed state on the cover.
			footerView.stopLoading("加载失败，滑动重试");
			loadingCover.onFailed();
			break;
		}
	}

	private void checkPullToRefresh(int reqStatus) {
		// Does nothing unless a pull-to-refresh is in progress; ret 0 and 4 both count as a
		// successful refresh.
		if (listView.isRefreshing()) {
			switch (reqStatus) {
			case 0:// success
				loadingLayout.setRefreshingLabel("刷新成功");
				break;
			case 4:// success
				loadingLayout
						.setRefreshingLabel("刷新成功");
				break;
			default:// error
				loadingLayout
						.setRefreshingLabel("刷新失败");
				break;
			}
			listView.onRefreshComplete();
		}
	}

	private void loadCacheFromDB() {
		// The DAO queries run on the thread pool. The results reach the main thread through
		// handler, which was created in init on the main thread.
		ThreadPool.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				Map datas = new HashMap();
				datas.put("advert", advertDao.findByBrandId(brandId));
				datas.put("product", productDao.loadByBrand(brandId));

				// what = 1 is the only message MyHandler acts on; it expects a map with "advert"
				// and "product" lists.
				Message msg = new Message();
				msg.what = 1;
				msg.obj = datas;
				handler.sendMessage(msg);
			}
		});
	}

	private void loadDataFromServer() {
		// When offline, only the UI of the current load state is told; then the state goes back to
		// idle without a request.
		if (!AppUtil.isNetworkAvailable(context)) {
			switch (loadState) {
			case 0:
				loadingCover.onFailed();
				break;
			case 1:
				loadingLayout.setRefreshingLabel("刷新失败");
				listView.onRefreshComplete();
				break;
			case 2:
				footerView.stopLoading("无法检测到可用网络");
				break;
			}

			loadState = -1;
		} else {
			// Any request other than load more starts again from page 1 and makes the footer
			// clickable again.
			if (loadState != 2) {
				footerView.setClickable(true);
				pageNo = 1;
			}else{
				pageNo += 1;
			}
			String url = "http://mall.example/mall/products/actmores?act_id=" + brandId
					+ "&page=" + pageNo;
			httpClient.get(url, responseHandler);
			Logger.debug(TAG, "url = " + url);
		}
	}

	private void saveCache2DB() {
		// The lists are copied on the main thread, so later changes to advertList or productList
		// do not reach the background save.
		final List adverts = new ArrayList(advertList);
		final List products = new ArrayList(productList);
		ThreadPool.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				Logger.debug(TAG, "缓存商城首页数据");

				// Each brand's rows are deleted before the new ones are saved, so the cache holds
				// only the latest first page and banners.
				advertDao.deleteByBrandId(brandId);
				advertDao.saveAll(adverts);

				productDao.deleteByBrand(brandId);
				productDao.saveProducts(products);
			}
		});
	}

	/**
	 * Keeps the fragment in a field that release clears. Callbacks read it into a local first and
	 * do nothing once it is null.
	 */
	private static class HttpHandler extends JsonHttpResponseHandler {

		private FragmentMallBrandedProducts fragment;

		public HttpHandler(FragmentMallBrandedProducts fragment) {
			this.fragment = fragment;
		}

		public void release() {
			fragment = null;
		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			FragmentMallBrandedProducts tempFragment = fragment;
			try {
				if (tempFragment != null) {
					// ret is the server status code later passed to acquireDataFinish and
					// checkPullToRefresh; msg is only logged.
					int reqStatus = response.getInt("ret");
					String msg = response.getString("msg");

					Logger.debug(TAG, "品牌商品列表服务器reqStatus = " + reqStatus);
					Logger.debug(TAG, "品牌商品列表服务器msg = " + msg);

					// Only ret 0 parses the result. For initial and refresh loads, products and
					// banners replace the lists and are cached; for load more, the page's products
					// are appended.
					if (reqStatus == 0) {
						JSONObject result = response.getJSONObject("result");
						//product
						fragment.loadedProducts.addAll(ProductModel.parseArray(
								result.getJSONArray("products_list"), fragment.brandId));
						if (tempFragment.loadState == 0
								|| tempFragment.loadState == 1) {
							tempFragment.productList.clear();
							tempFragment.productList.addAll(fragment.loadedProducts);
							//advert
							tempFragment.advertList.clear();
							tempFragment.advertList.addAll(BrandsProductAdvertModel
									.parseArray(result.getJSONArray("banners"),
											 fragment.brandId));

							fragment.saveCache2DB();
						} else if (tempFragment.loadState == 2
								&& fragment.loadedProducts.size() > 0) {
							tempFragment.productList
									.addAll(fragment.loadedProducts);
						}
					}

					// Runs for every ret value, so non-zero codes such as 4 still update the
					// footer, cover and refresh header.
					tempFragment.acquireDataFinish(reqStatus);
					tempFragment.checkPullToRefresh(reqStatus);
					tempFragment.loadState = -1;
					tempFragment.loadedProducts.clear();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed response follows the same path as a network failure.
				onFailure(e);
			}
		}

		/**
		 * android-async-http 1.4.4 calls onFinish before the parsed JSON reaches onSuccess or
		 * onFailure, so those reset to idle when a request ends (refresh and cover retries are
		 * accepted again) and clear loadedProducts, so that each page's buffer carries no items
		 * over into the next request.
		 */
		@Override
		public void onFinish() {
		}

		@Override
		public void onFailure(Throwable error) {
			Logger.log(error);
			// Each load state undoes its own loading UI: the cover fails, the refresh header shows
			// failure, or the footer shows retry text.
			FragmentMallBrandedProducts tempFragment = fragment;

			if (tempFragment != null) {
				switch (tempFragment.loadState) {
				case 0:
					tempFragment.loadingCover.onFailed();
					break;
				case 1:
					tempFragment.loadingLayout
							.setRefreshingLabel("刷新失败");
					tempFragment.listView.onRefreshComplete();
					break;
				case 2:
					// Moves the page back so the next load-more asks for the same page again. For
					// example, a failed request for page 3 leaves pageNo at 2, and the next footer
					// click requests page 3.
					tempFragment.pageNo -=1;
					tempFragment.footerView.stopLoading("加载失败，滑动重试");
					break;
				}
				tempFragment.loadState = -1;
				tempFragment.loadedProducts.clear();
			}
		}
	}

	/**
	 * Applies the database cache on the main thread.
	 */
	static class MyHandler extends Handler {

		private FragmentMallBrandedProducts fragment;

		public MyHandler(FragmentMallBrandedProducts fragment) {
			this.fragment = fragment;
		}

		public void release() {
			fragment = null;
		}

		@Override
		public void handleMessage(Message msg) {
			if (fragment != null) {
				switch (msg.what) {
				case 1:
					Logger.debug(TAG, "加载商城首页数据结束");

					Map<String, List> datas = (Map<String, List>) msg.obj;
					// Cached data is skipped once either list has content, so cached data never
					// overwrites what the server has already delivered.
					if (!fragment.advertList.isEmpty()
							|| !fragment.productList.isEmpty()) {
						break;
					}
					fragment.advertList.addAll(datas.get("advert"));
					fragment.productList.addAll(datas.get("product"));

					if (fragment.advertList.size() > 0
							|| fragment.productList.size() > 0) {
						if (fragment.advertList.size() > 0) {
							ImageLoader
							.getInstance()
							.displayImage(
									((BrandsProductAdvertModel) fragment.advertList.get(0)).getPicture(),
									fragment.bannerView, fragment.pictureOptions);
						}
						fragment.adapter.clear();
						fragment.adapter.addAll(fragment.productList);
						fragment.loadingCover.onFinish();
						// Fewer than 10 cached products means no load-more, and the footer is made
						// unclickable; 10 or more keep it clickable.
						if (fragment.productList.size() < 10) {
							fragment.footerView.stopLoading("已显示全部内容");
							fragment.footerView.setClickable(false);
						} else {
							fragment.footerView.stopLoading("滑动查看更多");
							fragment.footerView.setClickable(true);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Handles the overflow popup; only the my-order item is consumed, and other items return
	 * false.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean consumed = true;

		switch (item.getItemId()) {
		case R.id.action_my_order:
			startActivity(new Intent(getActivity(), MyOrdersActivity.class));
			break;
		default:
			consumed = false;
			break;
		}

		return consumed;
	}
}
