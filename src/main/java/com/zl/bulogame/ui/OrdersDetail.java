/*
 * Shows one order, fetched by the serial number passed in the intent, and lets the user pay for
 * it, cancel it, comment on its products or ask for an exchange. onCreate binds the views and
 * calls loadDataFromServer. The detail callback fills the header, product rows, consignee, express
 * and status views, stores the model in orderDetail, and redraws the menu so that cancelling is
 * offered only for unpaid orders. Cancelling chains two requests: once the cancel call succeeds,
 * every product of the order is posted back to the cart, and then the page reloads. Payment
 * fetches signed parameters from the server and hands them to the WeChat or Alipay SDK; the Alipay
 * call runs on a pool thread and reports back through MyHandler.
 */
package com.zl.bulogame.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.zl.bulogame.Prefs;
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

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All requests share the singleton httpClient, and each one sets the cookie store from Global just
 * before it is sent, so every call carries the cookies Global currently holds.
 */
public class OrdersDetail extends BaseActionBarActivity implements View.OnClickListener,
        LoadingCover.OnCoverClickListener {
    final static String logTag = OrdersDetail.class.getSimpleName();
    
    private IWXAPI wxApi;
    private LayoutInflater layoutInflater;
    private String orderSn;

    private LoadingCover loadingCover;

    View orderHeadLayout;
    View payButtonLayout;
    TextView orderCodeView;
    TextView orderStatusView;
    TextView productNumView;
    TextView sumPriceView;
    TextView topPriceSum;
    TextView receiverName;
    TextView receiverPhone;
    TextView receiverAddress;
    TextView productPriceSum;
    TextView deliveryCost;
    TextView remarks;
    TextView customerServiceButton;
    TextView applyExchangeButton;
    TextView goldDeduction;
    private LinearLayout productItemLayout;
    TextView expressView;

    private Button wechatPayButton;
    private Button alipayButton;

    private MyHandler handler;

    private AsyncHttpClient httpClient;

    private OfflineView offlineView;

    private OrderDetailHandler orderDetailCallback;
    private CancelOrderHandler cancelOrderCallback;
    private AddToCartHandler addToCartCallback;
    private WechatPayHandler wechatPayCallback;
    private AlipayPayHandler alipayCallback;

    /**
     * Maps the status code cut out of an Alipay result string to toast text; parseResult gives
     * codes missing from this map a generic message.
     */
    private Map payResultMessages;

    /**
     * Stays null until the first successful load. The options menu, the exchange screen and the
     * cart JSON all read it.
     */
    OrderDetailModel orderDetail;

    /**
     * Static, with a reference that release() clears in onDestroy, so a message that arrives after
     * the activity is destroyed is dropped and the activity is not touched. It is built in
     * onCreate on the main thread, so handleMessage runs on the UI thread.
     */
    static class MyHandler extends Handler {
        private OrdersDetail activity;

        public MyHandler(OrdersDetail activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            final OrdersDetail activity = this.activity;
            if (activity != null) {
                switch (msg.what) {
                case 1: // 交易结果回调
                    // Message 1 is posted by the Alipay worker in onAlipayPaySuccess, with the raw
                    // result string as obj.
                    AlipayResult alipayResult = activity.parseResult((String) msg.obj);
                    ToastUtil.show(activity, alipayResult.resultMessage);
                    // Whatever the result code, the user is taken back to tab 3 of Plaza.
                    // CLEAR_TOP with SINGLE_TOP reuses an existing Plaza and removes the
                    // activities above it, and then this screen finishes.
                    Intent intent = new Intent(activity.getApplicationContext(), Plaza.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("tab_index", 3);
                    activity.startActivity(intent);
                    activity.finish();
                    break;
                default:
                    break;
                }
            }
        }

        public void release() {
            activity = null;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders_detail);

        // onWechatPaySuccess uses wxApi to send the request, and PayReq.appId there is set to this
        // same id.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

        // Every request URL appends orderSn. If the extra is missing, string concatenation puts
        // the text "null" into the URL.
        orderSn = getIntent().getStringExtra("sn");
        layoutInflater = getLayoutInflater();
        httpClient = SingtonAsyncHttpClient.getInstance();

        handler = new MyHandler(this);

        // A raw map; parseResult casts its values back to String.
        payResultMessages = new HashMap();
        payResultMessages.put("9000", "支付成功");
        payResultMessages.put("4000", "系统异常");
        payResultMessages.put("4001", "订单参数错误");
        payResultMessages.put("6001", "您已取消支付");
        payResultMessages.put("6002", "网络连接异常");

        actionBar.setTitle("订单详情");
        payButtonLayout = findViewById(R.id.layout_pay_button);
        wechatPayButton = (Button) findViewById(R.id.btn_wechat_pay);
        wechatPayButton.setOnClickListener(this);
        alipayButton = (Button) findViewById(R.id.btn_alipay_pay);
        alipayButton.setOnClickListener(this);
        orderCodeView = (TextView) findViewById(R.id.tv_order_code);
        orderStatusView = (TextView) findViewById(R.id.tv_order_status);
        productNumView = (TextView) findViewById(R.id.tv_product_num);
        sumPriceView = (TextView) findViewById(R.id.tv_sum_price);
        topPriceSum = (TextView) findViewById(R.id.tv_top_price_sum);
        receiverName = (TextView) findViewById(R.id.tv_receiver_name);
        receiverPhone = (TextView) findViewById(R.id.tv_receiver_phone);
        receiverAddress = (TextView) findViewById(R.id.tv_receiver_address);
        productPriceSum = (TextView) findViewById(R.id.tv_product_price_sum);
        deliveryCost = (TextView) findViewById(R.id.tv_delivery_cost);
        remarks = (TextView) findViewById(R.id.tv_remarks);
        customerServiceButton = (TextView) findViewById(R.id.btn_customer_service);
        customerServiceButton.setOnClickListener(this);
        applyExchangeButton = (TextView) findViewById(R.id.btn_apply_exchange);
        applyExchangeButton.setOnClickListener(this);
        orderHeadLayout = findViewById(R.id.layout_order_head);
        goldDeduction = (TextView) findViewById(R.id.tv_gold_deduction);
        expressView = (TextView) findViewById(R.id.tv_express);
        loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
        // The cover shows a loading state until the detail callback calls onFinish or onFailed.
        // After a failure, tapping the cover retries through onCoverClick.
        loadingCover.onStart();
        loadingCover.setOnCoverClickListener(this);
        // Inflated with no parent. The cancel and cart callbacks show it when they report offline.
        offlineView = (OfflineView) layoutInflater.inflate(R.layout.alert_offline_dialog, null);
        productItemLayout = (LinearLayout) findViewById(R.id.layout_product_item);

        initHandler();

        loadDataFromServer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the activity so that an Alipay result posted late does nothing.
        handler.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.debug(logTag, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.orders_detail, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // orderDetail is null before the first load, so the cancel item starts hidden. The
        // invalidateOptionsMenu call at the end of onOrderSuccess runs this check again with the
        // real status, and only status 0 shows the item.
        if (orderDetail != null && orderDetail.getOrderStatus() == 0) {
            MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_cancel_order),
                    MenuItemCompat.SHOW_AS_ACTION_ALWAYS
                            | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_cancel_order),
                    MenuItemCompat.SHOW_AS_ACTION_NEVER);
            menu.findItem(R.id.action_cancel_order).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // When the "startMyOrder" extra is set, Plaza is reopened on tab 3 before this screen
            // finishes. The back key does the same in onKeyDown.
            if (getIntent().getBooleanExtra("startMyOrder", false)) {
                Intent intent = new Intent(getApplicationContext(), Plaza.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("tab_index", 3);
                startActivity(intent);
            }
            finish();
            return true;
        case R.id.action_cancel_order:
            orderCancelAction();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCoverClick() {
        loadingCover.onStart();
        loadDataFromServer();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_customer_service:
            // The tag is set only when the detail response holds at least one customer service
            // entry; with no tag, the tap does nothing.
            if (v.getTag() != null) {
                Intent it = new Intent();
                it.setClass(getApplicationContext(), ChatSession.class);
                it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                it.putExtra("fuid", ((CustomerServiceModel) v.getTag()).getUid());
                it.putExtra("nickname", ((CustomerServiceModel) v.getTag()).getNickname());
                it.putExtra("gender", ((CustomerServiceModel) v.getTag()).getGender());
                it.putExtra("face", ((CustomerServiceModel) v.getTag()).getFace());
                startActivity(it);
            }
            break;
        case R.id.btn_wechat_pay:
            wechatPay();
            break;
        case R.id.btn_alipay_pay:
            alipay();
            break;
        case R.id.btn_apply_exchange:
            Intent intent = new Intent(getApplicationContext(), ApplyExchange.class);
            // Passing the model as an extra requires OrderDetailModel to be Serializable or
            // Parcelable.
            intent.putExtra("order", orderDetail);
            startActivity(intent);
            break;
        case R.id.btn_comment:
            Intent prodExchangeIntent = new Intent(getApplicationContext(), ProductCommentIssue.class);
            // initProductItemLayout tags each row's comment button with its product id as an
            // Integer.
            prodExchangeIntent.putExtra("productId", (Integer) v.getTag());
            startActivity(prodExchangeIntent);
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getIntent().getBooleanExtra("startMyOrder", false)) {
                Intent intent = new Intent(getApplicationContext(), Plaza.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("tab_index", 3);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initHandler() {
        // Second half of cancellation: it runs after cancelOrderCallback succeeds and puts the
        // order's products back in the cart.
        addToCartCallback = new AddToCartHandler() {
            @Override
            public void onResponseFailed() {
                ToastUtil.show(OrdersDetail.this, "取消订单失败, 请重试");
            }

            @Override
            public void onOffline() {
                offlineView.show();
            }

            @Override
            public void onResponseSuccess() {
                // The stored cart count grows by the number of product entries, not by their
                // summed quantities. For example, two entries with quantities 3 and 1 add 2.
                // setResult(2) reports the change to the caller, and the reload shows the new
                // order status.
                Prefs.putInt("key_shopping_cart_num", Prefs.getInt("key_shopping_cart_num", 0) + orderDetail.getProductInfos().size());
                setResult(2);
                loadDataFromServer();
            }

            @Override
            public void onFinish() {
            }
        };

        // On success the order's items are re-added to the cart. onNoMoreData means the server
        // found no such order.
        cancelOrderCallback = new CancelOrderHandler() {
            @Override
            public void onResponseFailed() {
                ToastUtil.show(OrdersDetail.this, "取消订单失败, 请重试");
            }

            @Override
            public void onOffline() {
                offlineView.show();
            }

            @Override
            public void onNoMoreData() {
                ToastUtil.show(OrdersDetail.this, "操作订单不存在");
            }

            @Override
            public void onResponseSuccess() {
                addToShoppingCartAction();
            }
        };

        orderDetailCallback = new OrderDetailHandler() {
            @SuppressLint("NewApi")
            @Override
            public void onOrderSuccess(final OrderDetailModel model, final List customerServices) {
                // Stored first, because the menu, the cart JSON and the exchange screen all read
                // orderDetail afterwards.
                orderDetail = model;
                initProductItemLayout(model);
                orderCodeView.setText("订单号：" + model.getOrderCode());
                productNumView.setText("您购买了 " + model.getProductInfos().size() + " 件产品");
                sumPriceView.setText("￥" + new DecimalFormat("0.00").format(model.getMoney()));
                topPriceSum.setText("金额：￥" + new DecimalFormat("0.00").format(model.getMoney()));
                goldDeduction.setText("金豆抵扣：￥" + new DecimalFormat("0.00").format(model.getGoldToMoney()));
                // The plain order status is shown when there is no return flag or when the order
                // is in state 4, 5 or 6. Otherwise the return progress is shown. For example,
                // isReturn 1, orderStatus 2 and returnStatus 4 show the return-succeeded text.
                if (model.getIsReturn() == 0 || model.getOrderStatus() == 6
                        || model.getOrderStatus() == 5 || model.getOrderStatus() == 4) {
                    orderStatusView.setText(obtainStatus(model.getOrderStatus()));
                } else {
                    // isReturn 1 and 2 share the same progress texts except for case 4, which
                    // reads as return success or exchange success. A returnStatus outside 1 to 4
                    // leaves the text as it was.
                    if (model.getIsReturn() == 1) {
                        switch (model.getReturnStatus()) {
                        case 1:
                            orderStatusView.setText("审核中");
                            break;
                        case 2:
                            orderStatusView.setText("处理中");
                            break;
                        case 3:
                            orderStatusView.setText("被驳回");
                            break;
                        case 4:
                            orderStatusView.setText("退货成功");
                            break;
                        default:
                            break;
                        }
                    } else if (model.getIsReturn() == 2) {
                        switch (model.getReturnStatus()) {
                        case 1:
                            orderStatusView.setText("审核中");
                            break;
                        case 2:
                            orderStatusView.setText("处理中");
                            break;
                        case 3:
                            orderStatusView.setText("被驳回");
                            break;
                        case 4:
                            orderStatusView.setText("换货成功");
                            break;
                        default:
                            break;
                        }
                    }
                }

                if (model.getConsigneeInfo() != null) {
                    receiverName.setText(model.getConsigneeInfo().getReceiver());
                    receiverPhone.setText(model.getConsigneeInfo().getPhone());
                    receiverAddress.setText(model.getConsigneeInfo().getFullAddress());
                }
                // The goods subtotal is the total minus delivery. For example, money 58.00 and
                // delivery 8.00 give 50.00. Without an express model, neither row is written.
                if (model.getExpressModel() != null) {
                    productPriceSum.setText("金额总计：￥"
                            + new DecimalFormat("0.00").format(model.getMoney() - model.getExpressModel().getDeliveryCost()));
                    deliveryCost.setText("运费          ："
                            + "￥"
                            + new DecimalFormat("0.00").format(model.getExpressModel().getDeliveryCost()));
                }
                // An unpaid order shows the pay buttons and a tinted header with white text. Any
                // other status hides the buttons and uses a white header with grey text.
                if (model.getOrderStatus() == 0) {
                    payButtonLayout.setVisibility(View.VISIBLE);
                    orderCodeView.setTextColor(getResources().getColor(R.color.white));
                    orderStatusView.setTextColor(getResources().getColor(R.color.white));
                    topPriceSum.setTextColor(getResources().getColor(R.color.white));
                    orderHeadLayout.setBackgroundColor(getResources().getColor(R.color.bg_order_head_unpay));
                } else {
                    orderHeadLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    payButtonLayout.setVisibility(View.GONE);
                    orderCodeView.setTextColor(getResources().getColor(R.color.RGB_888888));
                    orderStatusView.setTextColor(getResources().getColor(R.color.RGB_333333));
                    topPriceSum.setTextColor(getResources().getColor(R.color.RGB_888888));
                }

                // Return status 3 (rejected) offers the exchange button again, and statuses 1, 2
                // and 4 hide it. With any other return status, the button shows only for order
                // status 1 or 2.
                if (model.getReturnStatus() == 3) {
                    applyExchangeButton.setVisibility(View.VISIBLE);
                } else if (model.getReturnStatus() == 4 || model.getReturnStatus() == 1 ||
                        model.getReturnStatus() == 2) {
                    applyExchangeButton.setVisibility(View.GONE);
                } else {
                    if (model.getOrderStatus() == 1 || model.getOrderStatus() == 2) {
                        applyExchangeButton.setVisibility(View.VISIBLE);
                    } else {
                        applyExchangeButton.setVisibility(View.GONE);
                    }
                }

                if (model.getExpressModel() != null) {
                    // Company and number are joined with no separator, so "X" and "123" show as
                    // "X123". The fallback text appears only when both are empty.
                    String company = TextUtils.isEmpty(model.getExpressModel().getExpressCompany()) ? "" : model.getExpressModel().getExpressCompany();
                    String number = TextUtils.isEmpty(model.getExpressModel().getExpressSn()) ? "" : model.getExpressModel().getExpressSn();
                    expressView.setText(TextUtils.isEmpty(company + number) ? "暂无物流信息" : company + number);
                } else {
                    expressView.setText("暂无物流信息");
                }

                if (!TextUtils.isEmpty(model.getRemarks())) {
                    remarks.setText("备注：" + model.getRemarks());
                } else {
                    remarks.setText("无");
                }

                // Only the first customer service entry is kept, as the button's tag for onClick.
                if (customerServices.size() > 0) {
                    customerServiceButton.setTag(customerServices.get(0));
                }

                // The cover comes down first, and then the menu is rebuilt so onPrepareOptionsMenu
                // sees orderDetail.
                loadingCover.onFinish();
                invalidateOptionsMenu();
            }

            @Override
            public void onError(Throwable e) {
                // Both failure paths leave the cover in its failed state, and tapping it reloads.
                loadingCover.onFailed();
            }

            @Override
            public void onOrderFailure(int reason) {
                loadingCover.onFailed();
            }
        };

        wechatPayCallback = new WechatPayHandler() {
            // Belongs to this callback instance: onStart shows it and onFinish dismisses it. The
            // null check covers a finish that comes without a start.
            private ProgressDialog progressDialog;

            @Override
            public void onStart() {
                progressDialog = ProgressDialog.show(OrdersDetail.this, "提示", "正在生成支付订单");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onError(Throwable e) {
                ToastUtil.show(OrdersDetail.this, "支付未成功, 请稍后重试");
            }

            @Override
            public void onWechatPaySuccess(WechatPayInfo info) {
                PayReq req = new PayReq();
                req.appId = "YOUR_WECHAT_APP_ID";
                req.partnerId = info.getPartnerId();
                req.prepayId = info.getPrePayId();
                req.nonceStr = info.getNonceStr();
                // The server's numeric timestamp is sent as text, and the package value gets the
                // "Sign=" prefix before it goes into PayReq.
                req.timeStamp = String.valueOf(info.getTimeStamp());
                req.packageValue = "Sign=" + info.getPackageValue();
                req.sign = info.getSign();
                // Hands the request to the WeChat app; nothing in this class receives its
                // response.
                wxApi.sendReq(req);
            }

            @Override
            public void onWechatPayFailure(int reason) {
                // Only reasons 1 to 3 produce a toast, and any other reason is silent.
                switch (reason) {
                case 1:
                    ToastUtil.show(OrdersDetail.this, "参数缺失");
                    break;
                case 2:
                    ToastUtil.show(OrdersDetail.this, "您已处于离线状态，请重新登录");
                    break;
                case 3:
                    ToastUtil.show(OrdersDetail.this, "支付未成功, 请稍后重试");
                    Logger.debug(logTag, "生成支付prepayid失败，被微信拒绝");

                    break;
                default:

                    break;
                }
            }
        };

        alipayCallback = new AlipayPayHandler() {
            @Override
            public void onError(Throwable e) {
                ToastUtil.show(OrdersDetail.this, "支付未成功, 请稍后重试");
            }

            @Override
            public void onAlipayPaySuccess(final String payInfo) {
                // AliPay.pay returns only when the payment flow ends, so it runs on a pool thread.
                // Its result goes back to the UI thread through handler.
                ThreadPool.getInstance().execute(new Runnable() {

                    @Override
                    public void run() {
                        AliPay alipay = new AliPay(OrdersDetail.this, handler);
                        String result = alipay.pay(payInfo);
                        
                        Logger.debug(logTag, "result = " + result);
                        
                        Message message = new Message();
                        // Matches case 1 in MyHandler.handleMessage.
                        message.what = 1;
                        message.obj = result;
                        handler.sendMessage(message);
                    }
                });
                
            }

            @Override
            public void onAlipayPayFailure(int reason) {

            }
        };
    }

    /**
     * The list is null-checked on every pass, so a null product list adds no rows. Rows are
     * appended to productItemLayout after its previous rows are removed.
     */
    final void initProductItemLayout(OrderDetailModel model) {
        productItemLayout.removeAllViews();
        for (int i = 0; model.getProductInfos() != null && i < model.getProductInfos().size(); i++) {
            View productItem = layoutInflater.inflate(R.layout.order_detail_product_item, null);
            ImageView productIcon = (ImageView) productItem.findViewById(R.id.iv_product_icon);
            TextView priceView = (TextView) productItem.findViewById(R.id.tv_price);
            TextView numView = (TextView) productItem.findViewById(R.id.tv_num);
            TextView productIntroView = (TextView) productItem.findViewById(R.id.tv_product_intro);
            Button commentBtn = (Button) productItem.findViewById(R.id.btn_comment);
            commentBtn.setOnClickListener(this);
            // The product id on the tag is read back in onClick to open the comment screen.
            commentBtn.setTag(Integer.valueOf(model.getProductInfos().get(i).getProductId()));
            // Comment buttons appear only for order status 1 or 4.
            if (model.getOrderStatus() == 4 || model.getOrderStatus() == 1) {
                commentBtn.setVisibility(View.VISIBLE);
            } else {
                commentBtn.setVisibility(View.GONE);
            }
            priceView.setText("￥"
                    + new DecimalFormat("0.00").format(model.getProductInfos().get(i).getPrice()));
            numView.setText("x" + model.getProductInfos().get(i).getBuyNum());
            productIntroView.setText(model.getProductInfos().get(i).getProductTitle());
            ImageLoader.getInstance().displayImage(model.getProductInfos().get(i).getProductIcon(),
                    productIcon);
            productItemLayout.addView(productItem);
            // Separators go only between rows, so three products produce five children: row, line,
            // row, line, row.
            if (i < model.getProductInfos().size() - 1) {
                View line = new View(this);

                // The line is created without layout params. addView gives it LinearLayout default
                // params, so the getLayoutParams cast below is non-null and valid only after this
                // call.
                productItemLayout.addView(line);
                line.setBackgroundColor(getResources().getColor(R.color.RGB_DADADA));

                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) line.getLayoutParams();
                lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                // A 0.5dp line with a 15dp left inset, converted to pixels for this device.
                lp.height = AppUtil.dipToPx(getApplicationContext(), 0.5f);
                lp.leftMargin = AppUtil.dipToPx(getApplicationContext(), 15f);
            }
        }
    }

    /**
     * Without a network the cover switches straight to failed and no request is sent; tapping the
     * cover tries again.
     */
    final void loadDataFromServer() {
        if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
            loadingCover.onFailed();
        } else {
            String uri = "https://api.example"
                    + "/mall/myorders/orderDetail?sn="
                    + orderSn;
            httpClient.setCookieStore(Global.get().getCookie());
            // A POST that carries the serial number only in the query string. orderDetailCallback
            // fills the screen.
            httpClient.post(uri, orderDetailCallback);
            Logger.debug(logTag, "url=" + uri);
        }
    }

    /**
     * Maps order status codes 0, 1, 2, 4, 5 and 6 to display text. Code 3 and any unlisted code
     * return an empty string.
     */
    final String obtainStatus(final int orderStatus) {
        String status = "";
        switch (orderStatus) {
        case 0:
            status = "未支付";
            break;
        case 1:
            status = "支付成功";
            break;
        case 2:
            status = "已发货";
            break;
        case 4:
            status = "交易成功";
            break;
        case 5:
            status = "交易失效";
            break;
        case 6:
            status = "交易取消";
            break;
        default:
            break;
        }
        return status;
    }

    /**
     * The cancel request is a GET. Its success goes on to re-add the items to the cart through
     * cancelOrderCallback.
     */
    private void orderCancelAction() {
        if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
            ToastUtil.show(this, "无法检测到可用网络");
        } else {
            String url = "https://api.example"
                    + "/mall/myorders/cancelOrder?sn="
                    + orderSn;
            httpClient.setCookieStore(Global.get().getCookie());
            httpClient.get(url, cancelOrderCallback);
        }
    }

    /**
     * Sends all of the order's products in one request as the "goods" parameter, which
     * getShoppingCartJson builds.
     */
    final void addToShoppingCartAction() {
        if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
            ToastUtil.show(this, "无法检测到可用网络");
        } else {
            String base64EncodeJson = getShoppingCartJson();
            Logger.debug(logTag, base64EncodeJson);

            String url = "https://api.example"
                    + "/mall/mycart/multiAdd";
            httpClient.setCookieStore(Global.get().getCookie());
            httpClient.post(url, new RequestParams("goods", base64EncodeJson),
                    addToCartCallback);
        }
    }

    /**
     * Needs orderDetail to be non-null. That holds on its only path, which starts from the cancel
     * menu item, and that item is shown only after a load. Each product becomes an object with
     * act_id, shop_id, product_id and num, and the array text is Base64-encoded. On a
     * JSONException the unencoded literal "[]" is returned.
     */
    private String getShoppingCartJson() {
        String resultJson = "[]";
        try {
            JSONArray jsonArray = new JSONArray();

            for (OrderProductInfo info : orderDetail.getProductInfos()) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("act_id", info.getActId());
                itemJson.put("shop_id", info.getShopId());
                itemJson.put("product_id", info.getProductId());
                itemJson.put("num", info.getBuyNum());
                jsonArray.put(itemJson);
            }

            String base64EncodeJson = AppUtil.base64Encode(jsonArray.toString());
            resultJson = base64EncodeJson;
        } catch (JSONException e) {
            Logger.log(e);
        }

        return resultJson;
    }

    /**
     * No network check here: the request asks the server for signed Alipay order data, and
     * alipayCallback passes that data to the SDK.
     */
    private void alipay() {
        httpClient.setCookieStore(Global.get().getCookie());
        String url = "https://api.example"
                + "/mall/pay/alipaysign?sn="
                + orderSn;
        httpClient.get(url, alipayCallback);
        Logger.debug(logTag, "url = " + url);
    }

    /**
     * Asks the server for prepay parameters for this order. wechatPayCallback shows a progress
     * dialog and builds the PayReq from the response.
     */
    private void wechatPay() {
        httpClient.setCookieStore(Global.get().getCookie());
        String url = "https://api.example"
                + "/mall/pay/weixin?sn="
                + orderSn;
        httpClient.get(url, wechatPayCallback);
        Logger.debug(logTag, "url = " + url);
    }

    /**
     * Returns the text between partA and partB, or everything after partA when partB is null. For
     * example, "resultStatus=9000;memo=x" with partA "resultStatus=" and partB ";memo" gives
     * "9000". If substring throws, the whole input string is returned.
     */
    private String getAlipayCode(String str, String partA, String partB) {
        int beginIndex = str.indexOf(partA);
        int partALength = partA.length();
        String resultCode = str;
        try {
            if (partB != null) {
                resultCode = str.substring(beginIndex + partALength,
                        str.indexOf(partB));
            } else {
                resultCode = str.substring(beginIndex + partALength);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultCode;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Braces are removed first, so "resultStatus={6001};memo={}" becomes "resultStatus=6001;memo="
     * and the code cut out is "6001", which maps to the cancelled message. A code not in the map
     * is kept with a generic message, and any exception returns null.
     */
    public AlipayResult parseResult(String result) {
        AlipayResult alipayResult = null;
        try {
            String tempResult = result.replace("{", "");
            tempResult = tempResult.replace("}", "");
            alipayResult = new AlipayResult();
            tempResult = getAlipayCode(tempResult, "resultStatus=", ";memo");
            if (payResultMessages.containsKey(tempResult)) {
                alipayResult.resultCode = tempResult;
                alipayResult.resultMessage = (String) payResultMessages.get(tempResult);
            } else {
                alipayResult.resultCode = tempResult;
                alipayResult.resultMessage = "其他错误";
            }
        } catch (Exception e) {
            e.printStackTrace();
            alipayResult = null;
        }
        return alipayResult;
    }

    /**
     * Holds the code parsed from an Alipay result and the message chosen for it; the code may be
     * one that payResultMessages does not list.
     */
    static class AlipayResult {
        public String resultCode;
        public String resultMessage;
    }
}
