/*
 * Builds and runs an order-confirmation screen. It posts the incoming "orderInfo" extra to the
 * server, fills product rows, prices, gold-bean figures and receiver details from the returned
 * model, and lets the user adjust gold beans, receiver, invoice and delivery. It then posts a
 * create-order request. The field orderConfirmation is shared by every handler and is set only by
 * the load callback, so the gold, address and submit paths all depend on that load having
 * succeeded first. Child screens report back through onActivityResult, which updates the model or
 * the invoice field that submitOrder later reads.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.ConsigneeInfo;
import com.zl.bulogame.po.InvoiceMedel;
import com.zl.bulogame.po.OrderConfirmationModel;
import com.zl.bulogame.po.OrderProductInfo;
import com.zl.bulogame.response.OrderConfirmHandler;
import com.zl.bulogame.response.SubmitOrderHandler;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity listens to its own gold input through TextWatcher, to its own buttons and rows
 * through OnClickListener, and to the loading cover's retry tap through OnCoverClickListener.
 */
public class OrdersConfirmation extends BaseActionBarActivity implements TextWatcher,
		View.OnClickListener, LoadingCover.OnCoverClickListener {

	private static final String TAG = OrdersConfirmation.class.getSimpleName();

	private LayoutInflater inflater;
	private LinearLayout productContainer;
	private EditText remarkInput;
	Button submitButton;
	private OrderConfirmHandler orderCallback;
	private SubmitOrderHandler submitCallback;
	private AsyncHttpClient httpClient;

	/**
	 * Stays null until the invoice screen returns, and submitOrder sends invoice "0" while it is
	 * null.
	 */
	private InvoiceMedel invoice; // 发票模型类

	OrderConfirmationModel orderConfirmation;
	/**
	 * Is 0 before the first network check and is set to -1 after an offline attempt. The failure
	 * cover is shown only from state 0, and onCoverClick resets the value to 0.
	 */
	private int loadStatus = 0;

	/**
	 * Matches the request code passed when the delivery screen is opened.
	 */
	final static int CHOOSE_DELIVERY_REQUEST = 103; // 选择配送

	private View receiverArrow;

	LoadingCover loadingCover;
	private TextView username;
	private TextView address;
	private TextView phone;
	private TextView setupReceiverInfoHint;

	private TextView invoiceHead;
	private TextView invoiceType;
	private TextView payHead; // 支付方式

	private TextView delivery;
	TextView amountToPayHint;
	TextView amountToPay;
	TextView sumPrice;
	TextView freight;
	private EditText useGoldInput;
	TextView deductionRmb;
	private TextView useGoldText;
	TextView totalGold;
	TextView maxUseGold;
	/**
	 * Has no initializer and no assignment in this class, so its value is 0 when onCreate reads
	 * it.
	 */
	private int initialGold;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders_confirmation);
		inflater = getLayoutInflater();
		// Shares one client instance. The cookie store is replaced before each post.
		httpClient = SingtonAsyncHttpClient.getInstance();
		initHandler();

		actionBar.setTitle("订单确认");

		loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
		// Puts the cover into its loading state until the order callback calls onFinish or
		// onFailed.
		loadingCover.onStart();
		loadingCover.setOnCoverClickListener(this);

		productContainer = (LinearLayout) findViewById(R.id.layout_product_item);

		amountToPay = (TextView) findViewById(R.id.amount_to_pay);
		amountToPayHint = (TextView) findViewById(R.id.amount_to_pay_hint);

		remarkInput = (EditText) findViewById(R.id.et_remark); // 备注

		sumPrice = (TextView) findViewById(R.id.tv_sum_price); // 总计
		freight = (TextView) findViewById(R.id.tv_freight);

		submitButton = (Button) findViewById(R.id.btn_submit);
		submitButton.setClickable(false);
		submitButton.setOnClickListener(this);

		invoiceHead = (TextView) findViewById(R.id.tv_invoice_head);
		invoiceType = (TextView) findViewById(R.id.tv_invoice_type);
		payHead = (TextView) findViewById(R.id.tv_pay_head);
		delivery = (TextView) findViewById(R.id.tv_delivery);

		address = (TextView) findViewById(R.id.tv_address);
		username = (TextView) findViewById(R.id.tv_username);
		phone = (TextView) findViewById(R.id.tv_phone);
		setupReceiverInfoHint = (TextView) findViewById(R.id.tv_setup_receiver_info_hint);
		receiverArrow = findViewById(R.id.iv_receiver_arrow);

		useGoldInput = (EditText) findViewById(R.id.tv_use_gold_count);
		useGoldInput.addTextChangedListener(this);
		// Shows "0" as the hint, which matches afterTextChanged clearing a typed "0" back to
		// empty.
		useGoldInput.setHint(String.valueOf(initialGold));

		totalGold = (TextView) findViewById(R.id.tv_total_gold);

		maxUseGold = (TextView) findViewById(R.id.tv_max_use_gold);

		useGoldText = (TextView) findViewById(R.id.tv_use_gold);
		deductionRmb = (TextView) findViewById(R.id.tv_deduction_rmb);

		findViewById(R.id.btn_decrease).setOnClickListener(this);
		findViewById(R.id.btn_increase).setOnClickListener(this);

		findViewById(R.id.layout_address).setOnClickListener(this);
		findViewById(R.id.layout_invoice_info).setOnClickListener(this);
		findViewById(R.id.layout_pay_delivery).setOnClickListener(this);

		// Starts the confirmation request. Its callback fills the views looked up above.
		loadDataFromServer();

		Logger.debug(TAG,
				"orderInfo = " + getIntent().getStringExtra("orderInfo"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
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
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		Logger.debug(TAG, "beforeTextChanged " + s);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Reads the input field itself rather than s. An empty field counts as zero gold.
		String useGoldString = useGoldInput.getText().toString();

		int useGoldCount;
		if (TextUtils.isEmpty(useGoldString)) {
			useGoldCount = 0;
		} else {
			useGoldCount = Integer.valueOf(useGoldString);
		}

		// Clamps the value to the smaller of the user's total gold and the order's maximum. For
		// example, with 30 total, a maximum of 20 and 50 typed, the target is 20.
		if (useGoldCount > orderConfirmation.getTotalGold()
				|| useGoldCount > orderConfirmation.getMaxUseGold()) {

			int target = 0;
			if (orderConfirmation.getTotalGold() > orderConfirmation
					.getMaxUseGold()) {
				target = orderConfirmation.getMaxUseGold();
			} else {
				target = orderConfirmation.getTotalGold();
			}

			// Calling setText re-enters this watcher. The clamped value is within both limits, so
			// the nested call takes the else branch and does not clamp again.
			useGoldInput.setText(String.valueOf(target));

			useGoldCount = target;

			// With a ratio of 0.1, a total price of 100 and postage of 10, a target of 20 gives a
			// deduction of "抵￥2.00" and a total of "合计：￥108.00".
			double deduction = useGoldCount
					* orderConfirmation.getGoldToMoneyRatio();
			DecimalFormat df = new DecimalFormat("0.00");

			deductionRmb.setText("抵￥" + df.format(deduction));
			amountToPay.setText("合计：￥"
					+ df.format(orderConfirmation.getTotalPrice()
							+ orderConfirmation.getPostage() - deduction));

		} else {
			double deduction = useGoldCount
					* orderConfirmation.getGoldToMoneyRatio();
			DecimalFormat df = new DecimalFormat("0.00");

			deductionRmb.setText("抵￥" + df.format(deduction));
			amountToPay.setText("合计：￥"
					+ df.format(orderConfirmation.getTotalPrice()
							+ orderConfirmation.getPostage() - deduction));
		}

		// Moves the cursor to the end, because setText on the clamp path resets the selection.
		useGoldInput.setSelection(useGoldInput.getText().toString().length());
		Logger.debug(TAG, "onTextChanged");
	}

	@Override
	public void afterTextChanged(Editable s) {
		Logger.debug(TAG, "afterTextChanged");
		// Turns a typed or stepped-down "0" into an empty field, so the hint shows instead. The
		// empty text then counts as zero in onTextChanged.
		if ("0".equals(s.toString())) {
			useGoldInput.setText("");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Chooses the branch by resultCode. Each case reads the extras that the corresponding
		// child screen puts in data.
		switch (resultCode) {
		case CHOOSE_DELIVERY_REQUEST: // 选择配送
			delivery.setText(data.getStringExtra("delivery"));
			break;
		case 104: // 选择或添加地址
			try {
				// Replaces the receiver with the JSON from the "receiver" extra. If parsing fails,
				// the error is logged and the old receiver and layout are kept.
				orderConfirmation.setConsigneeInfo(ConsigneeInfo
						.parse(new JSONObject(data.getStringExtra("receiver"))));
				refreshUserLayout();
			} catch (JSONException e) {
				Logger.log(e);
			}
			break;
		case 102: // 设置发票
			invoiceHead
					.setText("发票抬头：" + data.getStringExtra("invoiceHead"));
			invoiceType.setText("发票详情："
					+ data.getStringExtra("invoiceTypeName"));

			// Builds a new invoice model on each return, so only the latest head and type are
			// sent.
			invoice = new InvoiceMedel();
			invoice.setInvoiceHead(data.getStringExtra("invoiceHead"));
			invoice.setInvoiceTypeName(data.getStringExtra("invoiceTypeName"));

			break;
		case 105: // 确定收货人
			try {
				orderConfirmation.setConsigneeInfo(ConsigneeInfo
						.parse(new JSONObject(data
								.getStringExtra("consignee"))));
				refreshUserLayout();
			} catch (JSONException e) {
				Logger.log(e);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onCoverClick() {
		// Resets the state to 0 so that an offline retry shows the failure cover again.
		loadStatus = 0;
		loadDataFromServer();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_decrease:
			decreaseGold();
			break;
		case R.id.btn_increase:
			increaseGold();
			break;
		case R.id.layout_address: // 修改或添加地址
			// Opens the receiver list when a receiver exists and the add-address screen otherwise.
			// Both are started with code 104.
			if (orderConfirmation.getConsigneeInfo() != null) {
				Intent intent = new Intent(getApplicationContext(),
						ConsigneeManage.class);
				startActivityForResult(intent, 104);
			} else {
				Intent intent = new Intent(getApplicationContext(),
						SetupAddress.class);
				intent.putExtra("isSelect", 1);
				startActivityForResult(intent, 104);
			}
			break;
		case R.id.layout_invoice_info: // 修改发票
			startActivityForResult(new Intent(getApplicationContext(),
					SetupInvoice.class), 102);
			break;
		case R.id.layout_pay_delivery: // 设置配送
			startActivityForResult(new Intent(getApplicationContext(),
					PayDelivery.class), 103);
			break;
		// Submission requires a receiver, because submitOrder reads every address field from it.
		case R.id.btn_submit:
			// 如果没有收货人信息, 就提示
			if (orderConfirmation.getConsigneeInfo() != null) {
				submitOrder();
			} else {
				ToastUtil.show(this,
						getResources().getString(R.string.setup_receiver_info));
			}
			break;
		}
	}

	/**
	 * Lowers the count by one, but not below zero. The setText call also fires onTextChanged,
	 * which refreshes deductionRmb. Stepping down to 0 clears the field through afterTextChanged.
	 */
	private void decreaseGold() {
		String useGoldString = useGoldInput.getText().toString();
		int useGoldCount = TextUtils.isEmpty(useGoldString) ? 0 : Integer.valueOf(useGoldString);
		if (useGoldCount > 0) {
			useGoldCount -= 1;

			double deduction = useGoldCount
					* orderConfirmation.getGoldToMoneyRatio();
			DecimalFormat df = new DecimalFormat("0.00");

			useGoldInput.setText(String.valueOf(useGoldCount));
			useGoldText.setText("使用金豆" + useGoldCount + ", 抵￥"
					+ df.format(deduction));
			amountToPay.setText("合计：￥"
					+ df.format(orderConfirmation.getTotalPrice()
							+ orderConfirmation.getPostage() - deduction));
		}
	}

	private void increaseGold() {
		String useGoldString = useGoldInput.getText().toString();
		int useGoldCount = TextUtils.isEmpty(useGoldString) ? 0 : Integer.valueOf(useGoldString);
		// Increases only while the count is below both limits. For example, with a maximum of 20
		// and a total of 30, 19 becomes 20, and further presses at 20 change nothing.
		if (useGoldCount < orderConfirmation.getTotalGold()
				&& useGoldCount < orderConfirmation.getMaxUseGold()) {
			useGoldCount += 1;

			double deduction = useGoldCount
					* orderConfirmation.getGoldToMoneyRatio();
			DecimalFormat df = new DecimalFormat("0.00");

			useGoldInput.setText(String.valueOf(useGoldCount));
			useGoldText.setText("使用 金豆" + useGoldCount + ", 抵￥"
					+ df.format(deduction));
			amountToPay.setText("合计：￥"
					+ df.format(orderConfirmation.getTotalPrice()
							+ orderConfirmation.getPostage() - deduction));
		}
	}

	private void initHandler() {
		// The success path fills the product list, prices, gold texts and receiver, then hides the
		// cover. The failure paths only switch the cover to its failed state and leave
		// orderConfirmation unset.
		orderCallback = new OrderConfirmHandler() {
			@Override
			public void onOrderSuccess(
					OrderConfirmationModel orderConfirmation) {
				// 设置请求下来的订单确认对象
				OrdersConfirmation.this.orderConfirmation = orderConfirmation;

				// 初始化商品信息
				initProductItemLayout(orderConfirmation.getProductInfos());
				// Counts product entries, not the sum of their buy numbers.
				amountToPayHint.setText("共"
						+ orderConfirmation.getProductInfos().size() + "件");

				// 设置总价：
				DecimalFormat df = new DecimalFormat("0.00");
				sumPrice.setText("￥" + df.format(orderConfirmation.getTotalPrice()));
				// 设置合计：
				amountToPay.setText("合计：" + "￥"
						+ df.format(orderConfirmation.getTotalPrice()
								+ orderConfirmation.getPostage()));

				// 设置邮费:
				freight.setText("邮费: ￥"
						+ df.format(orderConfirmation.getPostage()));

				// 设置可用金币:
				SpannableString spMaxuseGold = new SpannableString(
						"本订单可使用" + orderConfirmation.getMaxUseGold() + "金豆");
				ForegroundColorSpan greenSpan = new ForegroundColorSpan(
						getResources().getColor(R.color.RGB_90C25B));
				// Colours only the number. The prefix "本订单可使用" is six characters long and the last
				// two characters "金豆" are excluded.
				spMaxuseGold.setSpan(greenSpan, 6, spMaxuseGold.length() - 2,
						Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				maxUseGold.setText(spMaxuseGold);

				// 设置用户总金豆
				SpannableString spTotalGold = new SpannableString("您的金豆数 "
						+ orderConfirmation.getTotalGold());
				ForegroundColorSpan greenSpanTotalGold = new ForegroundColorSpan(
						getResources().getColor(R.color.RGB_90C25B));
				// Starts at index 5, so the trailing space after "您的金豆数" is coloured together with
				// the number.
				spTotalGold.setSpan(greenSpanTotalGold, 5, spTotalGold.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				totalGold.setText(spTotalGold);

				// 进入可点击状态
				submitButton.setClickable(true);

				// Resets the deduction label to zero, matching the empty gold input at load time.
				deductionRmb.setText("抵￥0.00");

				// Shows either the receiver details or the setup hint, depending on whether the
				// server returned a consignee.
				refreshUserLayout();

				loadingCover.onFinish();

			}

			@Override
			public void onOrderFailure(int statusCode) {
				loadingCover.onFailed();
			}

			@Override
			public void onError(Throwable e) {
				loadingCover.onFailed();
			}

			@Override
			public void onOrderProductNotEnough() {
				loadingCover.onFailed("该商品暂时无法购买");
			}
		};

		// On success, opens the order details for the returned serial number, lowers the cart
		// count and finishes with result 100. On failure, only a retry toast is shown.
		submitCallback = new SubmitOrderHandler() {

			@Override
			public void onSubmitOrderSuccess(String sn) {
				// The JSON parse of "orderInfo" for the cart count can throw. If it does, the
				// error is logged and the screen neither sets its result nor finishes, although
				// the details screen has already been started.
				try {

					// 跳转到订单详情
					Intent intent = new Intent(getApplicationContext(),
							OrdersDetail.class);
					intent.putExtra("sn", sn);
					intent.putExtra("startMyOrder", true);

					startActivity(intent);

					// 更新购物车数量
					Prefs.putInt(
							"key_shopping_cart_num",
							Prefs.getInt("key_shopping_cart_num", 0)
									- new JSONArray(getIntent()
											.getStringExtra("orderInfo"))
											.length());

					// Lowers the cart count beforehand by the number of entries in the original
					// order array. For example, a count of 5 with a two-entry array becomes 3.
					setResult(100);
					finish();
				} catch (JSONException e) {
					Logger.log(e);
				}
			}

			@Override
			public void onSubmitOrderFailure(int statusCode) {
				ToastUtil.show(OrdersConfirmation.this, "订单提交失败, 请重试", 0);
			}

			@Override
			public void onError(Throwable e) {
				ToastUtil.show(OrdersConfirmation.this, "订单提交失败, 请重试", 0);
			}

		};
	}

	/**
	 * 请求下来的商品显示到商品列表，动态加载布局
	 * 
	 * @param products
	 *            产品列表
	 */

	final void initProductItemLayout(List<OrderProductInfo> products) {
		// Appends rows to productContainer without clearing it. Each product gets one row followed
		// by one divider.
		for (int i = 0; i < products.size(); i++) {
			View view = inflater.inflate(
					R.layout.order_confirmation_product_item, null);
			ImageView iconImage = (ImageView) view
					.findViewById(R.id.iv_product_icon);
			TextView price = (TextView) view.findViewById(R.id.tv_price);
			TextView num = (TextView) view.findViewById(R.id.tv_num);
			TextView productIntro = (TextView) view
					.findViewById(R.id.tv_product_intro);

			DecimalFormat df = new DecimalFormat("0.00");

			price.setText("￥" + df.format(products.get(i).getPrice()));
			num.setText("x" + products.get(i).getBuyNum());
			productIntro.setText(products.get(i).getProductTitle());

			ImageLoader.getInstance().displayImage(
					products.get(i).getProductIcon(), iconImage);

			productContainer.addView(view);

			// 添加分割线
			View divider = new View(this);
			// The divider is added before its layout params are read, because the LinearLayout
			// supplies those params when the view is added.
			productContainer.addView(divider);
			divider.setBackgroundResource(R.drawable.listview_item_divider);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) divider
					.getLayoutParams();
			params.width = LinearLayout.LayoutParams.MATCH_PARENT;
			// Converts 0.5 dp to pixels for a thin divider line.
			params.height = AppUtil.dipToPx(getApplicationContext(), 0.5f);
		}
	}

	/**
	 * 从服务器加载数据
	 */
	private void loadDataFromServer() {
		// When offline, no request is sent. The cover shows failure only on the first attempt from
		// state 0.
		if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
			switch (loadStatus) {
			case 0:
				loadingCover.onFailed();
				break;

			default:
				break;
			}
			// Marks an offline attempt, so repeated offline calls skip onFailed until the cover is
			// tapped.
			loadStatus = -1;
		} else {
			RequestParams params = new RequestParams();
			params.put("order_form", getIntent().getStringExtra("orderInfo"));

			// Attaches the shared session cookies so the server can identify the user.
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.post("https://shop.example/mall/myorders/confirmOrder", params, orderCallback);

			Logger.debug(TAG, "url=" + "https://shop.example/mall/myorders/confirmOrder");
		}
	}

	/**
	 * 刷新收货人或者地址模块
	 */
	final void refreshUserLayout() {
		// Toggles between the receiver's name, address, phone and arrow and the single setup hint.
		// Exactly one of these two groups is visible at a time.
		if (orderConfirmation.getConsigneeInfo() != null) {
			username.setText(orderConfirmation.getConsigneeInfo().getReceiver());
			address.setText(orderConfirmation.getConsigneeInfo().getFullAddress());
			phone.setText(orderConfirmation.getConsigneeInfo().getPhone());

			setupReceiverInfoHint.setVisibility(View.GONE);
			username.setVisibility(View.VISIBLE);
			address.setVisibility(View.VISIBLE);
			phone.setVisibility(View.VISIBLE);
			receiverArrow.setVisibility(View.VISIBLE);
		} else {
			username.setVisibility(View.GONE);
			address.setVisibility(View.GONE);
			phone.setVisibility(View.GONE);
			receiverArrow.setVisibility(View.GONE);
			setupReceiverInfoHint.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 提交订单
	 */
	private void submitOrder() {
		if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
			ToastUtil.show(this, "无法检测到可用网络", 0);
		} else {
			// Re-encodes the products from the server model, not the original "orderInfo" extra.
			JSONArray jsonArray = new JSONArray();

			for (OrderProductInfo productInfo : orderConfirmation
					.getProductInfos()) {
				jsonArray.put(productInfo.encodeJson());
			}

			// DEFAULT flags wrap long output with line breaks and add a trailing newline, and
			// these are kept in the "products" value.
			byte[] base64Bytes = Base64.encode(jsonArray.toString().getBytes(),
					Base64.DEFAULT);

			RequestParams params = new RequestParams();
			int useGoldCount = 0;
			// An empty gold field sends zero gold.
			if (!TextUtils.isEmpty(useGoldInput.getText().toString())) {
				useGoldCount = Integer.valueOf(useGoldInput.getText()
						.toString());
			}

			// Repeats the on-screen total without rounding. For example, 100 + 10 − 20 × 0.1 is
			// sent as "108.0".
			double money = orderConfirmation.getTotalPrice()
					+ orderConfirmation.getPostage() - useGoldCount
					* orderConfirmation.getGoldToMoneyRatio();
			params.put("money", String.valueOf(money));
			params.put("usedGold", String.valueOf(useGoldCount));
			params.put("payType", "0");
			params.put("nation", orderConfirmation.getConsigneeInfo()
					.getNation());
			params.put("province", orderConfirmation.getConsigneeInfo()
					.getProvince());
			params.put("city", orderConfirmation.getConsigneeInfo().getCity());
			params.put("district", orderConfirmation.getConsigneeInfo()
					.getDistrict());
			params.put("address", orderConfirmation.getConsigneeInfo()
					.getAddress());
			params.put("postcode", orderConfirmation.getConsigneeInfo()
					.getPostCode());
			params.put("phone", orderConfirmation.getConsigneeInfo()
					.getPhone());
			params.put("receiver", orderConfirmation.getConsigneeInfo()
					.getReceiver());
			params.put("products", new String(base64Bytes));
			// Sends the delivery label's current text, which is whatever the delivery screen last
			// returned or the layout's initial text.
			params.put("express_habit", (String) delivery.getText()); // 配送要求
			params.put("notes", remarkInput.getText().toString()); // 备注
			params.put("express_fee",
					String.valueOf(orderConfirmation.getPostage())); // 快递费用

			// 发票
			if (invoice != null) {
				// Sends the head and type name exactly as the invoice screen returned them.
				params.put("invoice", "1"); // 是否开发票， 0-不开， 1-开
				params.put("invoice_name", invoice.getInvoiceHead());
				params.put("invoice_type", invoice.getInvoiceTypeName());
				Logger.debug(TAG, "开发票");
			} else {
				params.put("invoice", "0"); // 是否开发票， 0-不开， 1-开
				Logger.debug(TAG, "不开发票");
			}

			// Attaches the cookies again, because the shared client may have been given another
			// store since the load request.
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.post("https://shop.example/mall/myorders/createOrder", params, submitCallback);

			Logger.debug(TAG, "https://shop.example/mall/myorders/createOrder");
			Logger.debug(TAG, params.toString());
			Logger.debug(TAG, "合计" + money + ", 金豆" + useGoldCount);
		}
	}

}
