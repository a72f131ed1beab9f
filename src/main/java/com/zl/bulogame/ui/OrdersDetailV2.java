/*
 * Shows one shop order, named by the serial passed in the launching intent, and lets the user pay
 * for it, cancel it, request an exchange, comment on products or open a customer-service chat.
 * onCreate binds the views, builds the response callbacks in initHandler and then calls
 * loadDataFromServer, whose callback fills the views, stores orderModel and refreshes the options
 * menu. Cancelling chains into putting the order's products back into the cart, and that in turn
 * reloads the detail. Alipay payment runs on a pool thread and passes its raw result string to
 * MyHandler on the main thread, which shows the status message and returns to the main screen.
 * orderModel stays null until the first detail response succeeds, so the menu, exchange and cart
 * steps depend on that load.
 */
package com.zl.bulogame.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.CustomerServiceModel;
import com.zl.bulogame.po.OrderDetailModel;
import com.zl.bulogame.po.OrderProductInfo;
import com.zl.bulogame.po.WechatPayInfo;
import com.zl.bulogame.response.AddToCartHandler;
import com.zl.bulogame.response.AlipayPayHandler;
import com.zl.bulogame.response.CancelOrderHandler;
import com.zl.bulogame.response.OrderDetailHandler;
import com.zl.bulogame.response.WechatPayHandler;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersDetailV2 extends BaseActionBarActivity 
		implements View.OnClickListener, LoadingCover.OnCoverClickListener {
	static final String TAG = OrdersDetailV2.class.getSimpleName();
	
	LoadingCover loadingCover;
	private AsyncHttpClient httpClient;
	/**
	 * Read once from the "sn" intent extra and appended to every request URL (detail, cancel, both
	 * payment-sign calls); a missing extra makes the URLs end in "null".
	 */
	private String orderSn;
	private LayoutInflater layoutInflater;
	
	TextView orderCodeView;
	TextView orderStatusView;
	TextView productNumView;
	TextView sumPriceView;
	TextView topPriceSumView;
	TextView receiverNameView;
	TextView receiverPhoneView;
	TextView receiverAddressView;
	TextView invoiceHeadView;
	TextView invoiceDetailView;
	TextView productPriceSumView;
	TextView deliveryCostView;
	TextView logisticsInfoView;
	TextView logisticsNoView;
	TextView remarksView;
	TextView customServiceButton;
	private TextView applyExchangeButton;
	Button wechatPayButton;
	Button alipayButton;
	
	View lineView;
	View selectPayHintView;
	private LinearLayout productListLayout;
	
	private OrderDetailHandler orderCallback;
	private WechatPayHandler wechatPayCallback;
	private AlipayPayHandler alipayCallback;
	private AddToCartHandler addCartCallback;
	private CancelOrderHandler cancelCallback;
	
	IWXAPI wxApi;
	
	/**
	 * Keyed by the Alipay resultStatus string; parseResult looks codes up here and gives any code
	 * not listed a generic message instead.
	 */
	private Map resultMessages;
	/**
	 * Created in onCreate on the main thread, so it binds to the main looper; the Alipay worker
	 * thread posts its result through it.
	 */
	MyHandler handler;
	
	/**
	 * Last successful detail response; read by onPrepareOptionsMenu, the exchange button and
	 * getShoppingCartJson.
	 */
	OrderDetailModel orderModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_orders_detail);
		
		// The same app id literal is set again on each PayReq in onWechatPaySuccess, so the two
		// must be changed together.
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		 
		orderSn = getIntent().getStringExtra("sn");
		layoutInflater = getLayoutInflater();
		// One shared client is used for every request here, and each request sets the session
		// cookie store on it first.
		httpClient = SingtonAsyncHttpClient.getInstance();
		handler = new MyHandler(this);
		
		/** Alipay result status codes and their messages */
		resultMessages = new HashMap();
        resultMessages.put("9000", "支付成功");
        resultMessages.put("4000", "系统异常");
        resultMessages.put("4001", "订单参数错误");
        resultMessages.put("6001", "您已取消支付");
        resultMessages.put("6002", "网络连接异常");
		
        actionBar.setTitle("订单详情");
        
        wechatPayButton = (Button) findViewById(R.id.btn_wechat_pay);
        wechatPayButton.setOnClickListener(this);
        
        alipayButton = (Button) findViewById(R.id.btn_alipay_pay);
        alipayButton.setOnClickListener(this);
        
        orderCodeView = (TextView) findViewById(R.id.tv_order_code);
        orderStatusView = (TextView) findViewById(R.id.tv_order_status);
        productNumView = (TextView) findViewById(R.id.tv_product_num);
        sumPriceView = (TextView) findViewById(R.id.tv_sum_price);
        topPriceSumView = (TextView) findViewById(R.id.tv_top_price_sum);
        receiverNameView = (TextView) findViewById(R.id.tv_receiver_name);
        receiverPhoneView = (TextView) findViewById(R.id.tv_receiver_phone);
        receiverAddressView = (TextView) findViewById(R.id.tv_receiver_address);
        invoiceHeadView = (TextView) findViewById(R.id.tv_invoice_head);
        invoiceDetailView = (TextView) findViewById(R.id.tv_invoice_detail);
        productPriceSumView = (TextView) findViewById(R.id.tv_product_price_sum);
        deliveryCostView = (TextView) findViewById(R.id.tv_delivery_cost);
        lineView = findViewById(R.id.line_1);
        selectPayHintView = findViewById(R.id.tv_select_pay_hint);
        logisticsInfoView = (TextView) findViewById(R.id.tv_logistics_info);
        logisticsNoView = (TextView) findViewById(R.id.tv_logistics_no);
        remarksView = (TextView) findViewById(R.id.tv_remarks);
        customServiceButton = (TextView) findViewById(R.id.btn_custom_service);
        customServiceButton.setOnClickListener(this);
        applyExchangeButton = (TextView) findViewById(R.id.btn_apply_exchange);
        applyExchangeButton.setOnClickListener(this);
        loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
		// The cover stays started until orderCallback ends it with onFinish or onFailed; while
		// failed, a tap reaches onCoverClick, which retries.
		loadingCover.onStart();
		loadingCover.setOnCoverClickListener(this);
		productListLayout = (LinearLayout) findViewById(R.id.layout_product_item);
        
		// Must run before loadDataFromServer, because the request is handed orderCallback and
		// would get null if the order were swapped.
		initHandler();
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
		handler.release();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.debug(TAG, "onCreateOptionsMenu");
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.orders_detail, menu);
		return true;
	}
	
	/**
	 * Runs again after invalidateOptionsMenu in onOrderSuccess; before the first load orderModel
	 * is null, so the cancel item starts hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only an unpaid order can be cancelled
		if (orderModel != null && orderModel.getOrderStatus() == 0) {
			MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_cancel_order), 
					MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		} else {
			MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_cancel_order), MenuItemCompat.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.action_cancel_order).setVisible(false);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true; others defer to the base class.
		boolean result = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// When the screen was opened with startMyOrder, leaving goes to Plaza with tab_index
			// 3, and CLEAR_TOP plus SINGLE_TOP reuse an existing Plaza and drop the activities
			// above it; this screen finishes in both cases.
			if (this.getIntent().getBooleanExtra("startMyOrder", false)) {
				Intent intent = new Intent(this.getApplicationContext(), Plaza.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("tab_index", 3);
				startActivity(intent);
			}
			finish();
			
			break;
		case R.id.action_cancel_order:
			// Cancelling is the first step of a chain: cancel, then re-add products to the cart,
			// then reload the detail.
			orderCancelAction();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public void onCoverClick() {
		loadingCover.onStart();
		loadDataFromServer();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_wechat_pay:
			wechatPay();
			
			break;
		case R.id.btn_alipay_pay:
			alipay();
			
			break;
		case R.id.btn_apply_exchange:
			Intent intent = new Intent(this.getApplicationContext(), ApplyExchange.class);
			// Passes whatever orderModel holds at tap time, which is null if no detail has loaded
			// yet.
			intent.putExtra("order", orderModel);
			startActivity(intent);
			
			break;
		case R.id.btn_custom_service:
			// The tag is set only when a detail response listed at least one customer-service
			// entry, so until then this button does nothing.
			if (v.getTag() != null) {
				Intent chatIntent = new Intent();
				chatIntent.setClass(getApplicationContext(), ChatSession.class);
				chatIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				chatIntent.putExtra("fuid", ((CustomerServiceModel) v.getTag()).getUid());
				chatIntent.putExtra("nickname", ((CustomerServiceModel) v.getTag()).getNickname());
				chatIntent.putExtra("gender", ((CustomerServiceModel) v.getTag()).getGender());
				chatIntent.putExtra("face", ((CustomerServiceModel) v.getTag()).getFace());
				startActivity(chatIntent);
			}
			
			break;
		// These buttons live in the inflated product rows; their tag is the product id Integer set
		// in initProductItemLayout.
		case R.id.btn_comment:
			Intent commentIntent = new Intent(this.getApplicationContext(), ProductCommentIssue.class);
			commentIntent.putExtra("productId", (Integer) v.getTag());
			startActivity(commentIntent);
			
			break;
		default:
			break;
		
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back mirrors the home button's navigation and always consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.getIntent().getBooleanExtra("startMyOrder", false)) {
				Intent intent = new Intent(this.getApplicationContext(), Plaza.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("tab_index", 3);
				startActivity(intent);
			}
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	private void initHandler() {
		addCartCallback = new AddToCartHandler() {
			@Override
			public void onFinish() {
				OrdersDetailV2.this.setResult(2);
				OrdersDetailV2.this.loadDataFromServer();
			}
			
			@Override
			public void onResponseSuccess() {
				
			}

			@Override
			public void onResponseFailed() {
				
			}

			@Override
			public void onOffline() {
				
			}
		};
		
		cancelCallback = new CancelOrderHandler() {
			@Override
			public void onResponseFailed() {
				ToastUtil.show(OrdersDetailV2.this, "取消订单失败, 请重试");
			}
			
			@Override
			public void onResponseSuccess() {
				// After a successful cancel, the order's products go back into the cart; the
				// reload happens in addCartCallback.
				addToShoppingCartAction();
			}
			
			@Override
			public void onOffline() {
				
			}
			
			@Override
			public void onNoMoreData() {
				ToastUtil.show(OrdersDetailV2.this, "操作订单不存在");
			}
		};
		
		orderCallback = new OrderDetailHandler() {
			@Override
			public void onOrderSuccess(OrderDetailModel order, List customerList) {
				// Stored first so that the menu refresh at the end and any later action see this
				// order.
				orderModel = order;
				
				initProductItemLayout(order);
				
				orderCodeView.setText("订单号：" + order.getOrderCode());
				orderStatusView.setText(obtainStatus(order.getOrderStatus()));
				// Counts product lines, not units: two lines with three units each shows 2.
				productNumView.setText("您购买了 " + order.getProductInfos().size() + " 件产品");
				sumPriceView.setText("合计：￥" + new DecimalFormat("0.00").format(order.getMoney()));
				topPriceSumView.setText("合计：￥" + new DecimalFormat("0.00").format(order.getMoney()));
				if (order.getConsigneeInfo() != null) {
					receiverNameView.setText(order.getConsigneeInfo().getReceiver());
					receiverPhoneView.setText(order.getConsigneeInfo().getPhone());
					receiverAddressView.setText(order.getConsigneeInfo().getFullAddress());
				}
				if (order.getInvoiceModel() != null) {
					invoiceHeadView.setText("订单抬头：" + order.getInvoiceModel().getInvoiceHead());
					invoiceDetailView.setText("订单详情：" + order.getInvoiceModel().getInvoiceTypeName());
				} else {
					invoiceDetailView.setVisibility(View.GONE);
					invoiceHeadView.setVisibility(View.GONE);
				}
				// The product subtotal is derived as total money minus delivery cost, e.g. money
				// 105.5 and delivery 10 gives "￥95.50".
				productPriceSumView.setText("￥" + new DecimalFormat("0.00").format(order
						.getMoney() - order.getExpressModel().getDeliveryCost()));
				deliveryCostView.setText("￥" + new DecimalFormat("0.00")
						.format(order.getExpressModel().getDeliveryCost()));
				
				// Payment options are shown only for an unpaid order
				if (order.getOrderStatus() != 0) {
					lineView.setVisibility(View.GONE);
					selectPayHintView.setVisibility(View.GONE);
					wechatPayButton.setVisibility(View.GONE);
					alipayButton.setVisibility(View.GONE);
				}
				
				if (order.getOrderStatus() != 2 
						&& order.getOrderStatus() != 1) {
					order.getOrderStatus();
				}
				// Each optional row (logistics company, tracking number, remarks) is hidden when
				// its value is empty; these branches only ever set it to GONE.
				if (order.getExpressModel() != null && !TextUtils.isEmpty(
						order.getExpressModel().getExpressCompany())) {
					logisticsInfoView.setText("物流信息：" + order.getExpressModel().getExpressCompany());
				} else {
					logisticsInfoView.setVisibility(View.GONE);
				}
				
				if (order.getExpressModel() != null && !TextUtils.isEmpty(order.getExpressModel().getExpressSn())) {
					logisticsNoView.setText("快递单号：" + order.getExpressModel().getExpressSn());
					
				} else {
					logisticsNoView.setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(order.getRemarks())) {
					remarksView.setText("备注：" + order.getRemarks());
				} else {
					remarksView.setVisibility(View.GONE);
				}
				
				// Only the first customer-service entry is used, as the chat button's tag.
				if (customerList.size() > 0) {
					customServiceButton.setTag(customerList.get(0));
				}
				
				loadingCover.onFinish();
				
				// Triggers onPrepareOptionsMenu, which shows the cancel item only for status 0.
				invalidateOptionsMenu();
			}
			
			@Override
			public void onOrderFailure(int statusCode) {
				// Failure and error both put the cover in its failed state, from which a tap
				// retries.
				loadingCover.onFailed();
			}
			
			@Override
			public void onError(Throwable e) {
				loadingCover.onFailed();
			}
		};
		
		wechatPayCallback = new WechatPayHandler() {
			// Per-callback field: shown in onStart and dismissed in onFinish, which also calls the
			// base onFinish.
			private ProgressDialog progressDialog;
			
			@Override
			public void onStart() {
				progressDialog = ProgressDialog.show(OrdersDetailV2.this, "提示", "正在生成支付订单");
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
			
			@Override
			public void onWechatPaySuccess(WechatPayInfo payInfo) {
				// Builds the WeChat payment request from the server's prepay data; the package
				// value is prefixed, so a server value "WXPay" is sent as "Sign=WXPay", and the
				// timestamp is sent as its decimal string.
				PayReq request = new PayReq();
				request.appId = "YOUR_WECHAT_APP_ID";
				request.partnerId = payInfo.getPartnerId();
				request.prepayId = payInfo.getPrePayId();
				request.nonceStr = payInfo.getNonceStr();
				request.timeStamp = String.valueOf(payInfo.getTimeStamp());
				request.packageValue = "Sign=" + payInfo.getPackageValue();
				request.sign = payInfo.getSign();
				wxApi.sendReq(request);
			}
			
			@Override
			public void onWechatPayFailure(int code) {
				// Only codes 1 to 3 show a message; any other code is silent.
				switch (code) {
				case 1:
					ToastUtil.show(OrdersDetailV2.this, "参数缺失");
					break;
				case 2:
					ToastUtil.show(OrdersDetailV2.this, "您已处于离线状态，请重新登录");
					break;
				case 3:
					ToastUtil.show(OrdersDetailV2.this, "支付未成功, 请稍后重试");
					Logger.debug(TAG, "生成支付prepayid失败，被微信拒绝");
					break;
				}
			}
			
			@Override
			public void onError(Throwable e) {
				ToastUtil.show(OrdersDetailV2.this, "支付未成功, 请稍后重试");
			}
		};
		
		alipayCallback = new AlipayPayHandler() {
			@Override
			public void onAlipayPaySuccess(final String payInfo) {
				// The Alipay call blocks, so it runs off the UI thread and reports back through the handler
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// pay blocks until Alipay returns its raw result string, which is
						// forwarded as what 1, the only message MyHandler acts on.
						AliPay alipay = new AliPay(OrdersDetailV2.this, handler);

						String result = alipay.pay(payInfo);
						Log.i(TAG, "result = " + result);
						Message message = new Message();
						message.what = 1;
						message.obj = result;
						handler.sendMessage(message);
					}
				};

				ThreadPool.getInstance().execute(runnable);
			}
			
			@Override
			public void onAlipayPayFailure(int code) {
				
			}
			
			@Override
			public void onError(Throwable e) {
				ToastUtil.show(OrdersDetailV2.this, "支付未成功, 请稍后重试");
			}
		};
	}
	
	final void initProductItemLayout(OrderDetailModel order) {
		// The null check sits in the loop condition, so a missing product list adds no rows. Rows
		// from an earlier load are cleared before the current ones are appended.
		productListLayout.removeAllViews();
		for (int i = 0; order.getProductInfos() != null && i < order.getProductInfos().size(); i++) {
			// Builds one row per product line, each followed by a divider view.
			View productItem = layoutInflater.inflate(R.layout.order_detail_product_item, null);
			ImageView productIcon = (ImageView) productItem.findViewById(R.id.iv_product_icon);
			TextView priceView = (TextView) productItem.findViewById(R.id.tv_price);
			TextView numView = (TextView) productItem.findViewById(R.id.tv_num);
			TextView introView = (TextView) productItem.findViewById(R.id.tv_product_intro);
			Button commentButton = (Button) productItem.findViewById(R.id.btn_comment);
			commentButton.setOnClickListener(this);
			// Product id as the tag is what onClick reads for btn_comment.
			commentButton.setTag(order.getProductInfos().get(i).getProductId());
			
			// Comments are offered only for statuses 1 and 4, the codes obtainStatus labels as
			// paid and as completed.
			if (order.getOrderStatus() == 4
					|| order.getOrderStatus() == 1) {
				commentButton.setVisibility(View.VISIBLE);
			} else {
				commentButton.setVisibility(View.GONE);
			}
			
			priceView.setText("￥" + new DecimalFormat("0.00").format(order.getProductInfos().get(i).getPrice()));
			numView.setText("x" + order.getProductInfos().get(i).getBuyNum());
			introView.setText(order.getProductInfos().get(i).getProductTitle());
			ImageLoader.getInstance().displayImage(order.getProductInfos().get(i).getProductIcon(), productIcon);
			productListLayout.addView(productItem);
			
			// The divider is added before its params are read, because getLayoutParams is null
			// until a parent assigns them; adding to the LinearLayout gives
			// LinearLayout.LayoutParams, so the cast holds. The height is 0.5 dp converted to
			// pixels.
			View divider = new View(this);
			productListLayout.addView(divider);
			divider.setBackgroundResource(R.drawable.listview_item_divider);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
			layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			layoutParams.height = AppUtil.dipToPx(this.getApplicationContext(), 0.5f);
		}
	}
	
	/**
	 * Also used for cover retries and after the cart re-add. With no network it marks the cover
	 * failed without sending; otherwise it posts the detail request, and the reply goes to
	 * orderCallback.
	 */
	final void loadDataFromServer() {
		if (!AppUtil.isNetworkAvailable(this.getApplicationContext())) {
			loadingCover.onFailed();
		} else {
			String url = "https://api.example/mall/myorders/orderDetail?sn=" + orderSn;
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.post(url, orderCallback);
			Logger.debug(TAG, "url=" + url);
		}
	}
	
	/**
	 * Maps status codes to display labels; code 3 and any unlisted code give an empty string.
	 */
	final String obtainStatus(int orderStatus) {
		String str = "";
		switch (orderStatus) {
		case 0:
			str = "未支付";
			break;
		case 1:
			str = "支付成功";
			break;
		case 2:
			str = "已发货";
			break;
		case 4:
			str = "交易成功";
			break;
		case 5:
			str = "交易失效";
			break;
		case 6:
			str = "交易取消";
			break;
		default:
			break;
		}
		return str;
	}
	
	/**
	 * Needs network; the result goes to cancelCallback, whose success continues to
	 * addToShoppingCartAction.
	 */
	private void orderCancelAction() {
		if (!AppUtil.isNetworkAvailable(this.getApplicationContext())) {
			ToastUtil.show(this, "无法检测到可用网络");
		} else {
			String url = "https://api.example/mall/myorders/cancelOrder?sn=" + orderSn;
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.get(url, cancelCallback);
		}
	}
	
	/**
	 * Sends the order's products as one base64 "goods" parameter; addCartCallback's onFinish then
	 * reloads the detail.
	 */
	final void addToShoppingCartAction() {
		if (!AppUtil.isNetworkAvailable(this.getApplicationContext())) {
			ToastUtil.show(this, "无法检测到可用网络");
		} else {
			String json = getShoppingCartJson();
			Logger.debug(TAG, json);
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.post("https://api.example/mall/mycart/multiAdd", 
					new RequestParams("goods", json), addCartCallback);
		}
	}
	
	/**
	 * Builds one object per product line with act_id, shop_id, product_id and num, e.g. product 7
	 * bought twice gives {"product_id":7,"num":2,...}, then base64-encodes the array. If a
	 * JSONException is thrown, the returned value is whatever json held at that point, "[]"
	 * unencoded if it came before the encode.
	 */
	private String getShoppingCartJson() {
		String json = "[]";
		try {
			JSONArray jsonArray = new JSONArray();
			for (OrderProductInfo model : orderModel.getProductInfos()) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("act_id", model.getActId());
				jsonObject.put("shop_id", model.getShopId());
				jsonObject.put("product_id", model.getProductId());
				jsonObject.put("num", model.getBuyNum());
				jsonArray.put(jsonObject);
			}
			json = jsonArray.toString();
			json = AppUtil.base64Encode(json);
		} catch (JSONException e) {
			Logger.log(e);
		}
		return json;
	}
	
	/**
	 * Asks the server for a signed Alipay order string; alipayCallback hands it to the blocking
	 * Alipay call.
	 */
	private void alipay() {
		httpClient.setCookieStore(Global.get().getCookie());
		String url = "https://api.example/mall/pay/alipaysign?sn=" + orderSn;
		httpClient.get(url, alipayCallback);
		Logger.debug(TAG, "url = " 
				+ "https://api.example/mall/pay/alipaysign?sn=" + orderSn);
	}
	
	/**
	 * Asks the server for prepay data; wechatPayCallback shows a dialog meanwhile and sends the
	 * PayReq on success.
	 */
	private void wechatPay() {
		httpClient.setCookieStore(Global.get().getCookie());
		String url = "https://api.example/mall/pay/weixin?sn=" + orderSn;
		httpClient.get(url, wechatPayCallback);
		Logger.debug(TAG, "url = " + "https://api.example/mall/pay/weixin?sn=" + orderSn);
	}
	
	/**
	 * Returns the text between the end of resultCodeField and the start of memoField. For
	 * "resultStatus=9000;memo=x", begin is 0 + 13 = 13, end is 17, giving "9000". When the bounds
	 * are invalid, the exception is caught and the whole source string is returned.
	 */
	private String getAlipayCode(String sourceString, String resultCodeField,
			String memoField) {
		String resultCode = sourceString;
		int srcTextBeginIndex = sourceString.indexOf(resultCodeField)
				+ resultCodeField.length();
		try {
			if (memoField != null) {
				int srcTextEndIndex = sourceString.indexOf(memoField);
				resultCode = sourceString.substring(srcTextBeginIndex,
						srcTextEndIndex);
			} else {
				resultCode = sourceString.substring(srcTextBeginIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultCode;
	}
	
	/**
	 * Braces are stripped before extraction, so "resultStatus={9000};memo={}" becomes
	 * "resultStatus=9000;memo=" and yields code 9000. An unknown code keeps its text with a
	 * generic message; an exception, such as a null input, returns null.
	 */
	public AlipayResult parseResult(String result) {
		AlipayResult ar = null;
		try {
			ar = new AlipayResult();
			result = result.replace("{", "");
			result = result.replace("}", "");
			result = getAlipayCode(result, "resultStatus=", ";memo");
			if (resultMessages.containsKey(result)) {
				ar.resultCode = result;
				ar.resultMessage = (String) resultMessages.get(result);
			} else {
				ar.resultCode = result;
				ar.resultMessage = "其他错误";
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			ar = null;
		}
		return ar;
	}
	
	/**
	 * Plain holder for the parsed code and its display message.
	 */
	static class AlipayResult {
		public String resultCode;
		public String resultMessage;
	}
	
	/**
	 * Keeps a direct reference to the activity so that handleMessage can show the toast, navigate
	 * and finish it.
	 */
	static class MyHandler extends Handler {
		private OrdersDetailV2 activity;
		
		public MyHandler(OrdersDetailV2 activity) {
			this.activity = activity;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Every Alipay outcome, success or not, shows its message, then returns to Plaza tab 3
			// and finishes this screen; falling into default has no further effect.
			case 1:
				AlipayResult ar = activity.parseResult((String) msg.obj);
				ToastUtil.show(activity, ar.resultMessage);
				Intent intent = new Intent(activity.getApplicationContext(), Plaza.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("tab_index", 3);
				activity.startActivity(intent);
				activity.finish();
			default:
				break;
			}
		}
		
		public void release() {
			WeakReference<OrdersDetailV2> reference = new WeakReference<OrdersDetailV2>(activity);
		}
	}
}
