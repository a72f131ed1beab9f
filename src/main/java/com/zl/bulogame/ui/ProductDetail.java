/*
 * Shows one product's detail screen: an image pager, price and label header, a list of
 * picture-and-text rows, and footers for delivery info and the first comment, with buttons to buy
 * now or add to the cart. onCreate binds every view, then loadDataFromServer fetches the product
 * through dataHandler, whose success callback stores the model and redraws the header, pager and
 * list. Buy and add-to-cart taps pass a login check, then set requestType and send a cart-add
 * request through HttpHandler. HttpHandler updates the stored cart count, calls acquireDataFinish
 * and then resets requestType to -1. Each AdvertFragment shows the ImageView that the activity
 * keeps at its own position in advertViews.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.PictureModel;
import com.zl.bulogame.po.ProductCommentModel;
import com.zl.bulogame.po.ProductDetailModel;
import com.zl.bulogame.response.ProductDetailHandler;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.LoadMoreAdapter;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ViewHolder;
import com.zl.bulogame.widget.PageIndicator;
import com.zl.bulogame.widget.PullListViewSuit4ViewPager;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetail extends BaseActionBarActivity implements
		ViewPager.OnPageChangeListener, PopupMenu.OnMenuItemClickListener,
		View.OnClickListener, LoadingCover.OnCoverClickListener {

	/**
	 * Static, so the nested static handler and fragment classes log under the same tag as the
	 * activity.
	 */
	private static final String TAG = ProductDetail.class.getSimpleName();
	private AsyncHttpClient httpClient;
	/**
	 * Handles only cart requests; it keeps an explicit activity reference, which onDestroy clears
	 * through release().
	 */
	private HttpHandler responseHandler;
	private PageIndicator pageIndicator;
	private ViewPager headPager;
	private List<Fragment> advertFragments; // 广告
	private AdvertFragmentAdapter advertAdapter;
	/**
	 * Parallel to advertFragments: fragment i shows view i, and refreshAdvert rebuilds both lists
	 * together.
	 */
	private List<ImageView> advertViews;
	private LinearLayout labelLayout;
	LoadingCover loadingCover;
	private Dialog loadingDialog;

	private TextView cartCountText;
	LoadMoreAdapter graphicAdapter;
	private PullListViewSuit4ViewPager listView;
	private View headView, customerServiceLayout;
	private LayoutInflater layoutInflater;
	private FooterView footerView;
	private TextView introText, currentCostText, originalCostText, buyCountText;
	private TextView discountText, marketCostText, saleNumText,
			commentsCountText;
	private TextView useGoldText;

	private Button addToCartButton;
	private int productId, shopId,brandId;
	/**
	 * Starts at 1, and the minus button never takes it below 1; it is sent as the num parameter of
	 * the cart-add request.
	 */
	private int buyCount = 1;
	private TextView commentDateText, commentNicknameText, commentContentText,
			commentTitleText;// 第一条评论
	private ImageView commentFaceView;
	private ImageView[] commentPictureViews;
	private View commentLayout;

	private static final int REQ_PRODUCT_DETAIL = 0;
	private static final int REQ_FIRST_GET = 3, REQ_BUYIMMEDIATE = 4;
	private static final int REQ_LOAD_MORE_DATA = 1;

	/**
	 * -1 means no cart request is in flight. addToShoppingCart and buyImmediate start a request
	 * only at -1, and HttpHandler sets it back to -1 after every response or failure, so a second
	 * tap while the dialog is up is ignored.
	 */
	private int requestType = -1;

	/**
	 * Starts as an empty model so buildAdater can take its graphic list before any data arrives; a
	 * successful load replaces the whole object.
	 */
	ProductDetailModel productDetail;
	private ProductDetailHandler dataHandler;

	private QuickNavigateWidget quickNavigateWidget;
	DisplayImageOptions displayOptions;
	OfflineView offlineView;
	PopupMenu overflowMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_detail);
		// Missing extras default to 0, and that 0 goes into the request URLs unchanged.
		productId = getIntent().getIntExtra("productId", 0);
		shopId = getIntent().getIntExtra("shopId", 0);
		brandId = getIntent().getIntExtra("mBrandId", 0);
		
		actionBar.setTitle("商品详情");
		httpClient = SingtonAsyncHttpClient.getInstance();
		responseHandler = new HttpHandler(this);
		advertFragments = new ArrayList<Fragment>();
		// The adapter reads advertFragments on every call, so the list must exist before the
		// adapter is built.
		advertAdapter = new AdvertFragmentAdapter(getSupportFragmentManager());
		advertViews = new ArrayList<ImageView>();
		displayOptions = buildPictureOptions();
		productDetail = new ProductDetailModel();
		// Must come after productDetail is created, because the adapter is seeded with that
		// model's graphic-details list.
		graphicAdapter = buildAdater();
		layoutInflater = getLayoutInflater();
		// Must run before loadDataFromServer, which hands dataHandler to the HTTP client.
		initHandler();

		findViewById(R.id.iv_decrease).setOnClickListener(this);
		findViewById(R.id.iv_increase).setOnClickListener(this);
		findViewById(R.id.btn_buy).setOnClickListener(this);
		// Modal progress dialog for cart requests; because it cannot be cancelled by an outside
		// touch, it stays up until a response path dismisses it.
		loadingDialog = new Dialog(this, R.style.theme_dialog);
		View view = View.inflate(this, R.layout.loading_data_dialog, null);
		loadingDialog.setContentView(view);
		loadingDialog.setCanceledOnTouchOutside(false);
		buyCountText = (TextView) findViewById(R.id.tv_buy_count);
		buyCountText.setText(buyCount + "");

		footerView = (FooterView) getLayoutInflater().inflate(
				R.layout.footer_view, null);
		loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
		loadingCover.setOnCoverClickListener(this);
		// The cover stays in its loading state until dataHandler calls onFinish, onFailed or
		// onDataEmpty.
		loadingCover.onStart();
		headView = getLayoutInflater().inflate(R.layout.product_detail_head,
				null);

		discountText = (TextView) headView.findViewById(R.id.tv_discount);
		labelLayout = (LinearLayout) headView.findViewById(R.id.layout_label);
		headPager = (ViewPager) headView.findViewById(R.id.pager);
		headPager.setAdapter(advertAdapter);

		pageIndicator = (PageIndicator) headView
				.findViewById(R.id.page_indicator);
		// The activity is also registered as the page listener, but its three page callbacks do
		// nothing.
		pageIndicator.setViewPage(headPager);
		pageIndicator.setOnPageChangeListener(this);

		introText = (TextView) headView.findViewById(R.id.tv_product_intro);
		currentCostText = (TextView) headView
				.findViewById(R.id.tv_current_cost);
		originalCostText = (TextView) headView
				.findViewById(R.id.tv_original_cost);
		marketCostText = (TextView) headView.findViewById(R.id.tv_market_cost);
		saleNumText = (TextView) headView.findViewById(R.id.tv_sale_num);
		commentsCountText = (TextView) headView
				.findViewById(R.id.tv_comments_count);
		useGoldText = (TextView) headView
				.findViewById(R.id.tv_product_use_gold);

		customerServiceLayout = headView
				.findViewById(R.id.layout_customer_service);
		customerServiceLayout.setOnClickListener(this);
		addToCartButton = (Button) findViewById(R.id.tv_add_to_shopping_cart);
		addToCartButton.setOnClickListener(this);

		TextView customerServiceTextView = (TextView) headView
				.findViewById(R.id.tv_customer_service);
		customerServiceTextView.setOnClickListener(this);

		View commentFooterView = layoutInflater.inflate(
				R.layout.product_detail_comment_footer, null);
		commentFooterView.setOnClickListener(this);
		View deliveryFooterView = layoutInflater.inflate(
				R.layout.product_detail_delivery_footer, null);
		deliveryFooterView.setOnClickListener(this);

		commentContentText = (TextView) commentFooterView
				.findViewById(R.id.tv_content);
		commentDateText = (TextView) commentFooterView
				.findViewById(R.id.tv_date);
		commentNicknameText = (TextView) commentFooterView
				.findViewById(R.id.tv_nickname);
		commentFaceView = (ImageView) commentFooterView
				.findViewById(R.id.iv_portrait);
		commentTitleText = (TextView) commentFooterView
				.findViewById(R.id.tv_comment_title);
		commentLayout = commentFooterView.findViewById(R.id.layout_comment);

		// Four fixed slots, so refreshHeadView can show at most the first four pictures of the
		// first comment.
		commentPictureViews = new ImageView[] {
				(ImageView) commentFooterView.findViewById(R.id.iv_picture1),
				(ImageView) commentFooterView.findViewById(R.id.iv_picture2),
				(ImageView) commentFooterView.findViewById(R.id.iv_picture3),
				(ImageView) commentFooterView.findViewById(R.id.iv_picture4) };

		listView = (PullListViewSuit4ViewPager) findViewById(R.id.list);
		// The header and footers are added before setAdapter, which older ListView versions
		// require; the delivery footer sits above the comment footer.
		listView.addHeaderView(headView);
		listView.addFooterView(deliveryFooterView);
		listView.addFooterView(commentFooterView);
		listView.setAdapter(graphicAdapter);

		offlineView = (OfflineView) getLayoutInflater().inflate(
				R.layout.alert_offline_dialog, null);
		quickNavigateWidget = (QuickNavigateWidget) layoutInflater.inflate(
				R.layout.quick_navigate, null);
		// Runs last because the response callbacks write to every view bound above.
		loadDataFromServer();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.product_detail, menu);
		// The cart item uses a custom action view, and the count badge lives inside it.
		View view = MenuItemCompat.getActionView(menu
				.findItem(R.id.action_shopping_cart));
		cartCountText = (TextView) view
				.findViewById(R.id.tv_goods_count);
		int cartCount = Prefs.getInt("key_shopping_cart_num", 0);
		// Counts above nine show as "9+": 12 shows "9+", while 9 shows "9".
		String text = cartCount > 9 ? "9+" : cartCount + "";
		cartCountText.setText(text);
		// Returns false so the click listener below still fires; this listener only swaps the
		// background to give pressed feedback.
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.bg_actionbar_menu_pressed);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundResource(R.color.transparent);
					break;
				}
				return false;
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a logged-in user the icon opens Login with enterType 1 instead of the
				// cart.
				if (Global.get().getUserinfo() == null) {
					Intent intent = new Intent(getApplicationContext(),
							Login.class);
					intent.putExtra("enterType", 1);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getApplicationContext(),
							ShoppingCartActivity.class);
					startActivity(intent);
				}
			}
		});
		// The overflow item is forced to show as an action and then hidden, yet its action view
		// still gets a click listener and a popup.
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_overflow),MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		MenuItem overflow = menu.findItem(R.id.action_overflow);
		overflow.setVisible(false);

		View overflowButton = MenuItemCompat.getActionView(overflow);
		overflowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				overflowMenu.show();
			}
		});

		// The click listener above reads overflowMenu only when clicked, so it is assigned here
		// before it is ever needed.
		overflowMenu = new PopupMenu(this, overflowButton);
		overflowMenu.getMenuInflater().inflate(R.menu.product_overflow, overflowMenu.getMenu());
		overflowMenu.setOnMenuItemClickListener(this);
		
		// Must follow the assignment above, since it reads the helper inside overflowMenu.
		popupMenuWithIcon();
		return true;
	}

	// 通过反射让弹出菜单显示图标
	private void popupMenuWithIcon(){
		try {
			// Reads the private support-library field "mPopup" by reflection; if the field is
			// missing or the cast fails, the exception is logged and the menu shows without icons.
			Field menuField = PopupMenu.class.getDeclaredField("mPopup");
			menuField.setAccessible(true);
			MenuPopupHelper menuingHelper = (MenuPopupHelper) menuField.get(overflowMenu);
			menuingHelper.setForceShowIcon(true);
		
		} catch (Exception e) {
			Logger.log(e);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_quick_navigate:
			// The same menu item toggles the quick-navigation widget between shown and dismissed.
			if (quickNavigateWidget.isShowing()) {
				quickNavigateWidget.dismiss();
			} else {
				quickNavigateWidget.show(this);
			}
			break;
		case R.id.action_overflow:
			Logger.log(TAG,"popup show");
			overflowMenu.show();
			break;
		case R.id.action_my_order:
			startActivity(new Intent(getApplicationContext(),MyOrdersActivity.class));
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// cartCountText stays null until onCreateOptionsMenu has run, so the first resume may skip
		// this; later resumes pick up count changes made on other screens.
		if (cartCountText != null) {
			int cartCount = Prefs.getInt("key_shopping_cart_num", 0);
			String text = cartCount > 9 ? "9+" : cartCount + "";
			cartCountText.setText(text);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the handler's activity reference so a late response on the shared client neither
		// touches destroyed views nor holds the activity.
		responseHandler.release();

		Logger.log(TAG, TAG + " onDestroy");
	}

	@Override
	public void onCoverClick() {
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.iv_decrease:
			// At 1 a tap does nothing; at 3 it shows 2.
			if (buyCount > 1) {
				buyCountText.setText(--buyCount + "");
			}
			break;
		case R.id.iv_increase:
			// There is no upper limit on the quantity.
			buyCountText.setText(++buyCount + "");
			break;
		// Buying and adding to the cart both require login; otherwise Login opens with enterType
		// 1.
		case R.id.btn_buy:
			if (Global.get().getUserinfo() == null) {
				intent = new Intent(getApplicationContext(), Login.class);
				intent.putExtra("enterType", 1);
				startActivity(intent);
			} else {
				buyImmediate();
			}
			break;
		case R.id.tv_add_to_shopping_cart:
			if (Global.get().getUserinfo() == null) {
				intent = new Intent(getApplicationContext(), Login.class);
				intent.putExtra("enterType", 1);
				startActivity(intent);
			} else {
				addToShoppingCart();
			}
			break;
		case R.id.footview_comments:
		case R.id.layout_comment_root:
			// The full comment list opens only when the loaded model has at least one comment.
			if (productDetail.getComments() != null
					&& productDetail.getComments().size() > 0) {
				intent = new Intent(getApplicationContext(),
						ProductCommentDetail.class);
				intent.putExtra("productId", productId);
				startActivity(intent);
			}
			break;
		case R.id.delivery_footer:
			intent = new Intent(getApplicationContext(),
					DeliveryExplain.class);
			intent.putExtra("url",productDetail.getDeliveryUrl());
			startActivity(intent);
			break;
		case R.id.tv_customer_service:
		case R.id.layout_customer_service:
			// Only the first customer-service entry is used; REORDER_TO_FRONT brings an existing
			// chat activity forward instead of stacking a new one.
			if (productDetail.getCustomerServices().size() > 0) {
				intent = new Intent();
				intent.setClass(getApplicationContext(), ChatSession.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("fuid",
						productDetail.getCustomerServices().get(0).getUid());
				intent.putExtra("nickname",
						productDetail.getCustomerServices().get(0)
								.getNickname());
				intent.putExtra("gender", productDetail.getCustomerServices()
						.get(0).getGender());
				intent.putExtra("face", productDetail.getCustomerServices()
						.get(0).getFace());
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * The request starts only when requestType is -1, which keeps taps from sending duplicate cart
	 * requests.
	 */
	private void addToShoppingCart() {
		if (requestType == -1) {
			loadingDialog.show();
			requestType = REQ_FIRST_GET;
			addToShoppingCartAction();
		}
	}

	private void buyImmediate() {
		if (requestType == -1) {
			loadingDialog.show();
			requestType = REQ_BUYIMMEDIATE;
			addToShoppingCartAction();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	// 图文详情列表的适配器
	private LoadMoreAdapter buildAdater() {
		// The adapter starts with the empty model's list; on a successful load it is cleared and
		// refilled from the new model.
		return new LoadMoreAdapter(getApplicationContext(),
				R.layout.product_detail_graphic, productDetail
						.getGraphicDetails()) {
			@Override
			protected void convert(
					ViewHolder holder,
					Object item) {
				// Bridges the untyped adapter callback to the typed overload below.
				convert(holder, (PictureModel) item);
			}

			protected void convert(ViewHolder holder,
					PictureModel item) {
				// Each of the image, title and intro is hidden when empty and shown otherwise;
				// setting VISIBLE again matters because a recycled row may have been hidden for an
				// earlier item.
				if (TextUtils.isEmpty(item.getUrl())) {
					holder.getView(R.id.iv_graphic).setVisibility(View.GONE);
				} else {
					holder.setImage(R.id.iv_graphic, item.getUrl(), displayOptions);
					holder.getView(R.id.iv_graphic).setVisibility(View.VISIBLE);
				}

				if (TextUtils.isEmpty(item.getTitle())) {
					holder.getView(R.id.tv_title).setVisibility(View.GONE);
				} else {
					holder.setText(R.id.tv_title, item.getTitle());
					holder.getView(R.id.tv_title).setVisibility(View.VISIBLE);
				}

				if (TextUtils.isEmpty(item.getIntro())) {
					holder.getView(R.id.tv_intro).setVisibility(View.GONE);
				} else {
					holder.setText(R.id.tv_intro, item.getIntro());
					holder.getView(R.id.tv_intro).setVisibility(View.VISIBLE);
				}
			}
		};
	}

	private DisplayImageOptions buildPictureOptions() {
		// These options are shared by the pager, list rows and comment images. A transparent
		// placeholder covers the loading, failure and empty-URI cases, and IN_SAMPLE_INT
		// downsamples by a power-of-two factor. resetViewBeforeLoading clears a reused view before
		// its new image arrives.
		return new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageOnLoading(R.drawable.transparent_background)
				.showImageOnFail(R.drawable.transparent_background)
				.showImageForEmptyUri(R.drawable.transparent_background)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	private void initHandler() {
		// Handles only the detail load; its success path repeats the REQ_PRODUCT_DETAIL branch of
		// acquireDataFinish.
		dataHandler = new ProductDetailHandler() {
			@Override
			public void onResponseFailed() {
				loadingCover.onFailed();
			}

			@Override
			public void onOffline() {
				offlineView.show();
			}

			@Override
			public void onResponseSuccess(ProductDetailModel productDetail) {
				// Replacing the field is what lets AdvertFragment, which reads
				// detail.productDetail, see the new pictures.
				ProductDetail.this.productDetail = productDetail;
				refreshAdvert();
				refreshHeadView();
				refreshSpecifications();
				graphicAdapter.clear();
				graphicAdapter.addAll(productDetail.getGraphicDetails());
				loadingCover.onFinish();
			}

			@Override
			public void onNoMoreData() {
				loadingCover.onDataEmpty();
			}
		};
	}

	// 发送请求，提交购物车数据,获得购物车中的商品数量
	private void addToShoppingCartAction() {
		// With no network nothing is sent; the dialog is dismissed and requestType is reset so the
		// user can tap again.
		if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
			switch (requestType) {
			case REQ_FIRST_GET:
			case REQ_BUYIMMEDIATE:
				loadingDialog.dismiss();
				break;
			}
			requestType = -1;
		} else {
			// The URL is set only for the two cart codes.
			String url = "";
			switch (requestType) {
			case REQ_FIRST_GET:
			case REQ_BUYIMMEDIATE:
				// Fills shop_id, product_id, num and act_id in that order: shopId 5, productId 12,
				// buyCount 2 and brandId 0 give shop_id=5&product_id=12&num=2&act_id=0.
				url = String
						.format("http://api.example/mall/mycart/add?shop_id=%s&product_id=%s&num=%s&act_id=%s",
								shopId, productId,
								buyCount,brandId);
				break;
			}
			// The client is a shared singleton, so the session cookies are set again before each
			// request.
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.get(url, responseHandler);
			Logger.log(TAG, "url = " + url);
		}
	}

	// 从服务器加载商品详情
	private void loadDataFromServer() {
		if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
			// Without a network the cover goes straight to its failed state and no request is
			// made.
			loadingCover.onFailed();
		} else {
			String url = String.format("http://api.example/mall/products/details?shop_id=%s&product_id=%s",
					shopId, productId);
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.get(url, dataHandler);
			Logger.log(TAG, "url = " + url);
		}
	}

	final void refreshAdvert() {
		
		Logger.log(TAG, "fragment size = " + advertFragments.size());
		Logger.log(TAG, "advert size = " + productDetail.getProductPictures().size());
		// Rebuilds only when there are no fragments yet or the picture count has changed. For
		// example, a first load with 3 pictures builds 3 fragments, and a reload with 3 keeps
		// them, while a reload with 4 rebuilds them all. The notify calls below run either way.
		if (advertFragments.size() < 1
				|| advertFragments.size() != productDetail.getProductPictures()
						.size()) {
			advertFragments.clear();
			advertViews.clear();
			for (int i = 0; i < productDetail.getProductPictures().size(); i++) {
				Fragment fragment = AdvertFragment.newInstance(i);
				advertFragments.add(fragment);

				// Each page view is made with the pager's context, fills the page and stretches
				// the image with FIT_XY.
				ImageView view = new ImageView(headPager.getContext());
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				view.setScaleType(ImageView.ScaleType.FIT_XY);
				view.setId(R.id.mall_advert);
				view.setOnClickListener(this);
				advertViews.add(view);
			}
			// With 0 or 1 picture the indicator is hidden, and nothing here shows it again.
			if (productDetail.getProductPictures().size() < 2) {
				pageIndicator.setVisibility(View.INVISIBLE);
			}
		}
		advertAdapter.notifyDataSetChanged();
		pageIndicator.notifyDataSetChanged();
	}

    // 商品登基亮点(各种信息)
    final void refreshHeadView() {
        introText.setText(productDetail.getProductIntros());
        currentCostText.setText("￥" + productDetail.getCurrentCost());
        originalCostText.setText("原价￥" + productDetail.getOriginalCost());
        // setFlags replaces the paint flags, so the old price is drawn struck through.
        originalCostText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        marketCostText.setText("市场价：" + productDetail.getMarketCost());
        marketCostText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        // The sale count appears only when it is positive; otherwise the text is blank.
        saleNumText.setText(productDetail.getSaleNum() > 0 ? productDetail
                .getSaleNum() + "人认为值" : "");
        commentsCountText.setText("评价 " + productDetail.getCommentsCount());
        if (productDetail.getGold() > 0) {
            useGoldText.setText("还可用" + productDetail.getGold() + "金豆折抵现金");
            useGoldText.setVisibility(View.VISIBLE);
        } else {
            useGoldText.setVisibility(View.GONE);
        }
        // The ratio times ten, with one decimal, gives the discount figure: a current cost of 80
        // against an original of 100 gives 0.8, shown as "8.0折".
        double rate = productDetail.getCurrentCost()
                / productDetail.getOriginalCost();
        String text = productDetail.getCurrentCost() == productDetail
                .getOriginalCost() ? "无折扣" : new DecimalFormat("0.0")
                .format(rate * 10) + "折";
        discountText.setText(text);
        // Equal prices hide the discount label, and nothing here makes it visible again.
        if (productDetail.getCurrentCost() == productDetail.getOriginalCost()) {
            discountText.setVisibility(View.INVISIBLE);
        }
        List<String> labels = productDetail.getLabels();
        for (int i = 0; i < labels.size(); i++) {
            // A label equal to "赠品" gets the gift background; any other label gets the
            // free-express background.
            int id = "赠品".equals(labels.get(i))
                    ? R.drawable.bg_gift
                    : R.drawable.bg_free_express;
            // Inflating with the parent and false yields LinearLayout.LayoutParams, which makes
            // the cast below valid; each label gets 3dp of horizontal padding and a 4dp left
            // margin.
            TextView textView = (TextView) layoutInflater.inflate(
                    R.layout.product_label, labelLayout, false);
            textView.setBackgroundResource(id);
            textView.setText(labels.get(i));
            labelLayout.addView(textView);
            textView.setPadding(AppUtil.dipToPx(getApplicationContext(), 3.0F), 0,
                    AppUtil.dipToPx(getApplicationContext(), 3.0F), 0);
            ((LinearLayout.LayoutParams) textView.getLayoutParams()).leftMargin = AppUtil
                    .dipToPx(getApplicationContext(), 4.0F);
        }

        // Only the first comment is shown in the footer.
        ProductCommentModel model = productDetail.getComments().size() > 0
                ? productDetail.getComments().get(0)
                : null;
		if(model != null){
			// Fills slots 0 to 3: with 2 pictures, slots 0 and 1 are shown and slots 2 and 3 are
			// hidden; pictures past the fourth are ignored.
			for(int i = 0; i < 4; i ++){
	            if (i < model.getPictures().size()) {
	                commentPictureViews[i].setVisibility(View.VISIBLE);
	                ImageLoader.getInstance().displayImage(
	                        model.getPictures().get(i).getUrl(),
	                        commentPictureViews[i], displayOptions);
	            } else {
	            	commentPictureViews[i].setVisibility(View.GONE);
	            }
			}
			ImageLoader.getInstance().displayImage(model.getFace(), commentFaceView,
					displayOptions);
			commentNicknameText.setText(model.getNickname());
			// The content is trimmed only for the empty test; the untrimmed text is what gets
			// displayed.
			if (TextUtils.isEmpty(model.getCommentContent().trim())) {
				commentContentText.setVisibility(View.GONE);
			} else {
				commentContentText.setText(model.getCommentContent());
				commentContentText.setVisibility(View.VISIBLE);
			}
			commentDateText.setText(AppUtil.formatRelativeTime(
					getApplicationContext(), model.getCommentTime(), false));
		}else{
			// With no comment, the title text is replaced and the body hidden; the check-more link
			// is looked up through the activity because its footer sits inside the list.
			commentTitleText.setText("暂无评论");
			commentLayout.setVisibility(View.GONE);
			findViewById(R.id.tv_check_more_comments).setVisibility(View.GONE);
		}
	}

	final void refreshSpecifications() {
	
	}

	/**
	 * reqStatus is the server's "ret" value: 0 is success, 2 shows the offline view, 4 is treated
	 * as empty, and anything else as failure. Within each case, requestType picks the action, and
	 * HttpHandler calls this before resetting requestType.
	 */
	private void acquireDataFinish(int reqStatus) {
		switch (reqStatus) {
		case 0:
			switch (requestType) {
			case REQ_PRODUCT_DETAIL:
				refreshAdvert();
				refreshHeadView();
				refreshSpecifications();
				graphicAdapter.clear();
				graphicAdapter.addAll(productDetail.getGraphicDetails());
				loadingCover.onFinish();
				break;
			case REQ_BUYIMMEDIATE:{
				loadingDialog.dismiss();
				// Buy-now opens the cart once the item has been added, passing shopid and
				// productid.
				Intent intent = new Intent(getApplicationContext(),ShoppingCartActivity.class);
				intent.putExtra("shopid", shopId);
				intent.putExtra("productid", productId);
				startActivity(intent);
				break;
			}
			case REQ_FIRST_GET: {
				loadingDialog.dismiss();
				break;
			}
			}
			break;
		case 2:
			offlineView.show();
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			break;
		case 4:
			switch (requestType) {
			case REQ_PRODUCT_DETAIL:
				footerView.stopLoading("空空如也, 先去别处逛逛吧!");
				footerView.setClickable(false);
				loadingCover.onDataEmpty();
				break;
            case REQ_FIRST_GET:
            case REQ_BUYIMMEDIATE:
                loadingDialog.dismiss();
                break;
			}
			break;
		default:
			switch (requestType) {
			case REQ_PRODUCT_DETAIL:
				footerView.stopLoading("加载失败，滑动重试");
				loadingCover.onFailed();
				break;
            case REQ_FIRST_GET:
			case REQ_BUYIMMEDIATE:
				loadingDialog.dismiss();
				break;
			}
			break;
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_my_order:
			startActivity(new Intent(getApplicationContext(),
					MyOrdersActivity.class));
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	/**
	 * Static so it holds no hidden activity reference; the explicit one is cleared by release().
	 */
	private static class HttpHandler extends JsonHttpResponseHandler {

		private ProductDetail detail;

		public HttpHandler(ProductDetail detail) {
			super();
			this.detail = detail;
		}

		public void release() {
			detail = null;
		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			// Copied once to a local so the null check and every later use see the same reference.
			ProductDetail detail = this.detail;
			try {
				if (detail != null) {
					// A missing "ret" or "msg" key throws JSONException, which the catch below
					// sends to onFailure.
					int reqStatus = response.getInt("ret");
					String msg = response.getString("msg");
					Logger.log(TAG, "商品详情服务器reqStatus = " + reqStatus);
					Logger.log(TAG, "商品详情服务器msg = " + msg);
					if (reqStatus == 0) {
						JSONObject result = response.getJSONObject("result");
						switch (detail.requestType) {
						case REQ_PRODUCT_DETAIL:
							detail.productDetail = ProductDetailModel
									.parse(result);
							break;
						case REQ_FIRST_GET:
						case REQ_BUYIMMEDIATE: {
							Logger.log(TAG,
									"REQ_FIRST_GET:" + response.toString());
							if (reqStatus == 0) {
								JSONObject json = response
										.getJSONObject("result");
								// The server's buy_num is added to the stored cart count: a stored
								// 8 plus a buy_num of 3 saves 11, and the badge shows "9+".
								int buyNum = json.getInt("buy_num");
								int num = Prefs.getInt("key_shopping_cart_num",
										0) + buyNum;
								Prefs.putInt("key_shopping_cart_num", num);
								String text = num > 9 ? "9+" : num + "";
								detail.cartCountText.setText(text);
								Toast.makeText(
										detail.getApplicationContext(),
										"您向购物车成功添加了" + buyNum + "件商品",
										Toast.LENGTH_SHORT).show();
							}
							break;
						}
						}
						if (detail.requestType != REQ_PRODUCT_DETAIL
								&& detail.requestType != REQ_LOAD_MORE_DATA) {
							int type = detail.requestType;
						}
					}
					// Must run before the reset below, because acquireDataFinish switches on
					// requestType.
					detail.acquireDataFinish(reqStatus);
					detail.requestType = -1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Parse errors follow the same path as network failures: the UI is cleaned up and
				// requestType is reset.
				onFailure(e);
			}
		}

		/**
		 * android-async-http 1.4.4 calls onFinish before the parsed JSON reaches onSuccess or
		 * onFailure, so those reset requestType.
		 */
		@Override
		public void onFinish() {
		}

		@Override
		public void onFailure(Throwable error) {
			Logger.log(error);
			if (detail != null) {
				// Clears whichever UI is waiting, then frees requestType so a new cart request can
				// start.
				switch (detail.requestType) {
				case REQ_PRODUCT_DETAIL:
					detail.loadingCover.onFailed();
					break;
				case REQ_FIRST_GET:
				case REQ_BUYIMMEDIATE:
					detail.loadingDialog.dismiss();
					break;
				}
				detail.requestType = -1;
			}
		}
	}

	public static class AdvertFragment extends Fragment {

		private int position;
		private ProductDetail detail;

		/**
		 * The position is kept in the arguments so FragmentStatePagerAdapter can recreate the
		 * fragment with its index.
		 */
		static AdvertFragment newInstance(int position) {
			AdvertFragment f = new AdvertFragment();

			Bundle args = new Bundle();
			args.putInt("position", position);
			f.setArguments(args);

			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Logger.log(TAG, "AdvertFragment onCreate");
			position = getArguments().getInt("position");
			// The cast means this fragment works only when hosted in ProductDetail.
			detail = (ProductDetail) getActivity();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			ImageView view;
			// A position past the prepared views returns a null view.
			if (position >= detail.advertViews.size()) {
				view = null;
			} else {
				// Reuses the activity-owned ImageView instead of inflating one, so the same
				// instance can be handed out again; onDestroyView must detach it first.
				view = detail.advertViews.get(position);
				ImageLoader.getInstance().displayImage(
						detail.productDetail.getProductPictures()
								.get(position).getUrl(), view,
						detail.displayOptions);
			}
			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Logger.log(TAG, "AdvertFragment onActivityCreated");
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			Logger.log(TAG, "Fragment's onDestroyView");
			// Removes the shared view from its old parent so the next onCreateView can add it to a
			// new container, since adding a view that already has a parent throws
			// IllegalStateException.
			if (position < detail.advertViews.size() && detail != null
					&& detail.advertViews.get(position) != null
					&& detail.advertViews.get(position).getParent() != null) {
				((ViewGroup) detail.advertViews.get(position).getParent())
						.removeView(detail.advertViews.get(position));
			}
		}
	}

	/**
	 * Non-static so it can read advertFragments; getItem returns the stored instances rather than
	 * creating new ones.
	 */
	private class AdvertFragmentAdapter extends FragmentStatePagerAdapter {
		public AdvertFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return advertFragments.get(position);
		}

		@Override
		public int getCount() {
			return advertFragments.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass call restores or adds the fragment; this override only adds logging.
			Object obj = super.instantiateItem(container, position);
			Logger.log(TAG, "FragmentAdapter's instantiateItem");
			return obj;
		}
	}
}
