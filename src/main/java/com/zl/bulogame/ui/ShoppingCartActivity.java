/*
 * Shows the user's cart from the mall server as a list and lets the user select rows, change
 * quantities, delete the selected items or pass the selection to an order confirmation screen. The
 * field requestState drives the flow: an action sets it to a request kind (1 load, 4 delete, 5
 * commit quantity edits) and calls loadDataFromServer, which sends the matching request through
 * the shared HTTP client with the nested HttpHandler. That handler reads the same field to decide
 * how to apply the JSON reply, then sets it back to 0. Every user-started request first checks for
 * 0, so no new request starts while one is pending. Quantity edits stay local as an added count on
 * each item until editing is finished, and selection totals live in totalNum and totalPrice.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.ShoppingCartInfo;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buttons in the layout report to onClick, and the loading cover reports retry taps to
 * onCoverClick.
 */
public class ShoppingCartActivity extends BaseActionBarActivity implements View.OnClickListener , AdapterView.OnItemClickListener,LoadingCover.OnCoverClickListener {
    private static final String TAG = ShoppingCartActivity.class.getSimpleName();

    private LoadingCover loadingCover;
    private PullToRefreshListView cartListView;
    TextView totalCountView;
    TextView totalPriceView;
    TextView bottomTitle1;
    TextView bottomTitle2;

    ImageView selectAllIcon; // 全选 按钮
    TextView selectAllText;
    Button orderButton;      //结算 与 删除 按钮
    /**
     * Holds ShoppingCartInfo rows backing the adapter; responses clear and refill this same list
     * object so the adapter never needs a new reference.
     */
    List cartItems;
    /**
     * Filled from the reply of a delete or commit request; in the commit case it is matched
     * against cartItems by shop and product id.
     */
    private List deletedItems;
    private AsyncHttpClient httpClient;
    /**
     * A single handler instance serves every request, so its ret and message fields are
     * overwritten by each reply.
     */
    private HttpHandler responseHandler;
    MyAdapter adapter;
    private DisplayImageOptions imageOptions;
    private RelativeLayout emptyCartLayout;
    private OfflineView offlineView;
    /**
     * Set by a row's minus or add button to that row's item, and read by the handler for states 2
     * and 3.
     */
    ShoppingCartInfo currentItem;
    TextView buyNumView;
    /**
     * 0, set after every reply or failure, means idle; the field starts at 1 so the request sent
     * from onCreate loads the cart.
     */
    int requestState =    1; //  1: get  2: reduce  3: add    4: delete    5 finish
    /**
     * Taken from the intent extras "shopid" and "productid", -1 when absent; a loaded row matching
     * both ids starts selected.
     */
    private int initShopId = -1;
    private int initProductId = -1;

    /**
     * Running totals over selected rows; countTotal rebuilds them, while the row buttons and
     * select icons adjust them by the changed amount.
     */
    int totalNum = 0;
    double totalPrice = 0.0;

    /**
     * Set by countIsAllSeleted and by the select-all toggle; it decides which icon the select-all
     * control shows.
     */
    private boolean allSelected = false;  //类似于一个开关
    private int initialState = 1;
    /**
     * Read by getView to pick the row layout and by the order button to choose between deleting
     * and checking out.
     */
    boolean editMode = false;
    private TextView loadingText;
    Dialog loadingDialog;
    /**
     * Base64 of a JSON array of goods, posted as the "goods" parameter in states 4 and 5.
     */
    String cartItemsParam;
    private QuickNavigateWidget quickNavigate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_cart);
        // init must run before initView because initView hands the adapter created in init to the
        // list.
        init();
        initView();
        initListener();
        // requestState is still 1 here, so this call loads the cart while the cover shows
        // progress.
        loadingCover.onStart();
        loadDataFromServer();
    }

    private ImageView editIcon;
    TextView editText;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.shopping_cart, menu);
        // The edit item uses a custom action view, so its touch and click listeners are attached
        // directly here rather than through onOptionsItemSelected.
        View view = MenuItemCompat.getActionView(menu.findItem(R.id.action_edit2));
        editIcon = (ImageView)view.findViewById(R.id.iv_edit);
        editText = (TextView)view.findViewById(R.id.tv_edit);
        editIcon.setVisibility(View.GONE);


        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.bg_actionbar_menu_pressed);

                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(R.color.transparent);
                        break;
                }

                // Returning false leaves the event unconsumed, so the click listener below still
                // fires after the pressed background is drawn.
                return false;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode the label reads "完成"; tapping it collects every row whose local
                // added count is non-zero.
                if (editMode) {
                    // 改完成为修改
                    //在“完成”按钮点击 执行修改操作，返回editMode为false界面
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0;i < cartItems.size();i++){
                        ShoppingCartInfo info = (ShoppingCartInfo)cartItems.get(i);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("act_id", info.getActId());
                            jsonObject.put("shop_id",info.getShopId());
                            jsonObject.put("product_id",info.getProductId());
                            // num is the local change (addNum), which may be negative, not the new
                            // total.
                            jsonObject.put("num",info.getAddNum());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Rows with addNum 0 are left out; for example rows with addNum 2, 0 and
                        // -1 give a two-element array.
                        if (info.getAddNum() != 0 ){
                            jsonArray.put(jsonObject);
                        }
                    }
                    if (jsonArray.length() > 0){
                        // If a request is still pending the tap does nothing and edit mode stays
                        // on.
                        if (requestState == 0){
                            loadingDialog.show();
                            cartItemsParam = AppUtil.base64Encode(jsonArray.toString());
                            // State 5 posts to multiAdd; the handler then writes the server totals
                            // back into the rows and leaves edit mode.
                            requestState = 5;
                            loadDataFromServer();
                        }
                    }else {
                        // Nothing changed, so edit mode ends locally without a request.
                        editText.setText("修改");
                        editMode = false;
                        bottomTitle1.setVisibility(View.VISIBLE);
                        bottomTitle2.setVisibility(View.VISIBLE);
                        totalPriceView.setVisibility(View.VISIBLE);
                        selectAllIcon.setVisibility(View.VISIBLE);
                        selectAllText.setVisibility(View.VISIBLE);
                        // editMode was just cleared, so the button reads "结账".
                        if (editMode) {
                            orderButton.setText("删除");
                        } else {
                            orderButton.setText("结账");
                        }
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        adapter.notifyDataSetChanged();
                    }
                }else {
                    // Entering edit mode hides totals and select-all, turns the order button into
                    // delete, and redraws the rows to show their quantity controls.
                    editText.setText("完成");
                    editMode = true;
                    bottomTitle1.setVisibility(View.GONE);
                    bottomTitle2.setVisibility(View.GONE);
                    totalPriceView.setVisibility(View.GONE);
                    selectAllIcon.setVisibility(View.GONE);
                    selectAllText.setVisibility(View.GONE);
                    if (editMode) {
                        orderButton.setText("删除");
                    } else {
                        orderButton.setText("结账");
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        });


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        responseHandler.release();
        Logger.log(TAG, TAG + " onDestroy");

    }


    private void init() {
        actionBar.setTitle("购物车");
        cartItems = new ArrayList();
        deletedItems = new ArrayList();
        // The client comes from a shared singleton, so the cookie store is set again right before
        // each request that is sent.
        httpClient = SingtonAsyncHttpClient.getInstance();
        responseHandler = new HttpHandler(this);
        adapter = new MyAdapter();
        imageOptions = buildOptions();
        // The -1 defaults are used when the screen is opened without a product to preselect.
        initShopId = getIntent().getIntExtra("shopid" , -1);
        initProductId = getIntent().getIntExtra("productid",-1);
    }

    private DisplayImageOptions buildOptions() {
        // Images are cached in memory and on disk, use the frame drawable while loading and on
        // error, and are drawn with corners of radius 5.
        return new DisplayImageOptions.Builder()
                .resetViewBeforeLoading()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory()
                .cacheOnDisc()
                .showStubImage(R.drawable.picture_frame) // 设置图片下载期间显示的图片
                .showImageOnFail(R.drawable.picture_frame) // 设置图片加载或解码过程中发生错误显示的图片
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new RoundedBitmapDisplayer(5)) // 设置成圆角图片
                .build();
    }

    private void initView() {
        cartListView = (PullToRefreshListView) findViewById(R.id.lv_shop_cart);
        cartListView.setAdapter(adapter);
        cartListView.setOnItemClickListener(this);
        // Pull-to-refresh is disabled, so reloading happens only through the cover, the result
        // from order confirmation, or a request.
        cartListView.setMode(PullToRefreshBase.Mode.DISABLED);

        totalCountView = (TextView) findViewById(R.id.tv_goods_total);
        totalPriceView = (TextView) findViewById(R.id.tv_price_total);
        bottomTitle1 = (TextView)findViewById(R.id.buttom_title_1);
        bottomTitle2 = (TextView)findViewById(R.id.buttom_titile_2);
        loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
        // Inflated without a parent; finish shows it when a load reply has ret 2.
        offlineView = (OfflineView) getLayoutInflater().inflate(R.layout.alert_offline_dialog, null);
        emptyCartLayout = (RelativeLayout) findViewById(R.id.rr_no_shopping);
        selectAllIcon = (ImageView) findViewById(R.id.iv_all_select);
        selectAllIcon.setOnClickListener(this);
        selectAllText = (TextView)findViewById(R.id.tv_all_select);
        orderButton = (Button) findViewById(R.id.btn_order);
        orderButton.setOnClickListener(this);
        // loading
        loadingDialog = new Dialog(this,R.style.theme_dialog);
        View loading = View.inflate(this,R.layout.loading_data_dialog,null);
        loadingDialog.setContentView(loading);
        loadingText = (TextView)loading.findViewById(R.id.show_tv);
        loadingDialog.setCanceledOnTouchOutside(false);

        quickNavigate = (QuickNavigateWidget) getLayoutInflater().inflate(R.layout.quick_navigate,null);
    }

    private void initListener() {
        loadingCover.setOnCoverClickListener(this);
    }

    /**
     * 请求服务端
     */
    final void loadDataFromServer() {
        // Without a network no request is made: the cover shows failure for the first load, the
        // progress dialog closes for other states, and a toast is shown.
        if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
            switch (requestState){
                case 1:
                    loadingCover.onFailed();
                    Toast.makeText(getApplicationContext(),"网络不给力额..",Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    loadingDialog.dismiss();
                    Toast.makeText(getApplicationContext(),"网络不给力额..",Toast.LENGTH_SHORT).show();
                    break;
            }
            // Returning to idle lets the cover tap or a button retry.
            requestState = 0;
            return;
        }
        String url = null;
        StringBuilder sb = null;
        // The request kind comes from requestState; each sent request uses the same
        // responseHandler, which reads the state again when the reply arrives.
        switch (requestState) {
            case 1:
                url = "http://mall.example/mall/mycart/" + "lists";
                // Session cookies from Global are attached so the server can identify the user's
                // cart.
                httpClient.setCookieStore(Global.get().getCookie());
                httpClient.get(url, responseHandler);
                break;
            case 2:
                // Describes one unit of currentItem by shop, product and activity id as query
                // parameters for the reduce endpoint.
                sb = new StringBuilder("http://mall.example/mall/mycart/");
                sb.append("reduce");
                sb.append("?shop_id=").append(currentItem.getShopId());       //商户id
                sb.append("&product_id=").append(currentItem.getProductId()); //商品id
                sb.append("&num=1");                                           //减少的商品数量
                sb.append("&act_id=").append(currentItem.getActId());         //活动id
                url = sb.toString();
                break;
            case 3:
                // Same parameters as state 2 but for the add endpoint.
                sb = new StringBuilder("http://mall.example/mall/mycart/");
                sb.append("add");
                sb.append("?shop_id=").append(currentItem.getShopId());       //商户id
                sb.append("&product_id=").append(currentItem.getProductId()); //商品id
                sb.append("&num=1");                                           //添加的商品数量
                sb.append("&act_id=").append(currentItem.getActId());         //活动id
                url = sb.toString();
                break;
            case 4:
                // Posts the base64 goods list built from the selected rows by the delete button.
                url = "http://mall.example/mall/mycart/" + "multiReduce";
                RequestParams params = new RequestParams();
                params.put("goods",cartItemsParam);
                httpClient.setCookieStore(Global.get().getCookie());
                httpClient.post(url,params, responseHandler);
                break;
            case 5:
                // Posts the base64 goods list of changed quantities built by the "完成" tap.
                url = "http://mall.example/mall/mycart/" + "multiAdd";
                RequestParams params1 = new RequestParams();
                params1.put("goods",cartItemsParam);
                httpClient.setCookieStore(Global.get().getCookie());
                httpClient.post(url,params1, responseHandler);
                break;
        }
        Logger.log(TAG, "url:" + url);
    }


    /**
     * Formats with two decimals through DecimalFormat "0.00"; for example 28.5 becomes "28.50" and
     * 3.0 becomes "3.00".
     */
    final String getDoubleString(Double db){
        String doubleVaule = Double.toString(db);
        Logger.log(TAG,"截取之前：" + doubleVaule);
        int point = doubleVaule.indexOf(".");
        Logger.log(TAG,"point:"+point);
        String value = new java.text.DecimalFormat("0.00").format(db); //四舍五入到两位小数
        Logger.log(TAG,"截取之后：" + value);
        return value;
    }

    /**
     * Only selected rows count, each as buyNum plus addNum units; a selected row with buyNum 2,
     * addNum 1 and price 9.5 adds 3 to the count and 28.5 to the price.
     */
    private void countTotal() {
        totalNum = 0;
        totalPrice = 0.0;
        for (int i = 0; i < cartItems.size(); i++) {
            ShoppingCartInfo info = (ShoppingCartInfo) cartItems.get(i);
            if (info.isSeleted()){
                totalNum += (info.getBuyNum()+info.getAddNum());
                totalPrice += (info.getBuyNum()+info.getAddNum())* info.getSalePrice();
            }
        }
        totalCountView.setText(totalNum + "");
        totalPriceView.setText(getDoubleString(totalPrice));
    }
    /**
     * Sums buyNum over all rows, ignoring selection and local addNum, and stores it under
     * "key_shopping_cart_num".
     */
    private void countTotalNum(){
        int totalNum = 0;
        for (int i = 0;i < cartItems.size();i++){
            totalNum += ((ShoppingCartInfo)cartItems.get(i)).getBuyNum();
        }
        Prefs.putInt("key_shopping_cart_num",totalNum);
    }
    /**
     * Starts from true and stops at the first unselected row, so an empty cart also counts as all
     * selected.
     */
    final void countIsAllSeleted(){
        allSelected = true;
        for (int i = 0; i < cartItems.size(); i++) {
            ShoppingCartInfo info = (ShoppingCartInfo) cartItems.get(i);
            if (!info.isSeleted()){
                allSelected = false;
                break;
            }
        }
        if (allSelected){
            selectAllIcon.setBackgroundResource(R.drawable.ic_shopping_selected);

        }else {
            selectAllIcon.setBackgroundResource(R.drawable.ic_shopping_unselected);
        }
    }

    @Override
    public void onCoverClick() {
        // A retry is allowed only when idle, which both the failure and the finish paths restore.
        if (requestState == 0) {
            requestState = 1;
            loadingCover.onStart();
            loadDataFromServer();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_order:
                // In edit mode the button deletes: each selected row is sent with its stored
                // buyNum as num.
                if ( editMode) {
                    cartItemsParam = "";
                    // While a request is pending the tap is ignored.
                    if (requestState == 0){
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0;i < cartItems.size();i++){
                            ShoppingCartInfo info = (ShoppingCartInfo)cartItems.get(i);
                            if (info.isSeleted()){
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("act_id", info.getActId());
                                    jsonObject.put("shop_id",info.getShopId());
                                    jsonObject.put("product_id",info.getProductId());
                                    jsonObject.put("num",info.getBuyNum());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                jsonArray.put(jsonObject);
                            }
                        }
                        if (jsonArray.length() > 0){
                            loadingDialog.show();
                            cartItemsParam = AppUtil.base64Encode(jsonArray.toString());
                            // State 4 posts to multiReduce; on success the handler removes the
                            // selected rows locally.
                            requestState = 4;
                            loadDataFromServer();
                        }else {
                            Toast.makeText(getApplicationContext(),"请先选择要删除的商品",Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // to settle account
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0;i < cartItems.size();i++){
                        ShoppingCartInfo info = (ShoppingCartInfo)cartItems.get(i);
                        if (info.isSeleted()){
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("act_id", info.getActId());
                                jsonObject.put("shop_id",info.getShopId());
                                jsonObject.put("product_id",info.getProductId());
                                jsonObject.put("num",info.getBuyNum());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            jsonArray.put(jsonObject);
                        }
                    }
                    if (jsonArray.length() > 0 ){
                        Intent intent = new Intent(getApplicationContext(),OrdersConfirmation.class);
                        // Passed as plain JSON text, unlike the base64 form posted to the server.
                        intent.putExtra("orderInfo",jsonArray.toString());
                        // A later result code of 100 from that screen triggers a reload in
                        // onActivityResult.
                        startActivityForResult(intent,1);
                    }else {
                        Toast.makeText(getApplicationContext(),"请先选择要购买的商品",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.iv_all_select:
                // Toggles every row to the opposite of the current all-selected state, then
                // recomputes totals from scratch.
                if (allSelected) {
                    for (int i = 0; i < cartItems.size(); i++) {
                        ShoppingCartInfo info = (ShoppingCartInfo) cartItems.get(i);
                        info.setSeleted(false);
                    }
                    allSelected = false;
                }else {
                    for (int i = 0; i < cartItems.size(); i++) {
                        ShoppingCartInfo info = (ShoppingCartInfo) cartItems.get(i);
                        info.setSeleted(true);
                    }
                    allSelected = true;
                }
                if (allSelected){
                    selectAllIcon.setBackgroundResource(R.drawable.ic_shopping_selected);
                }else {
                    selectAllIcon.setBackgroundResource(R.drawable.ic_shopping_unselected);
                }
                countTotal();
                adapter.notifyDataSetChanged();
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 100 reloads the cart when idle; other codes leave the list as it is.
        switch (resultCode){
            case 100:
                if (requestState == 0){
                    requestState = 1;
                    loadingCover.onStart();
                    loadDataFromServer();
                }
                break;
        }
    }

    /**
     * Static nested handler that holds the activity and applies each JSON reply to it according to
     * the activity's requestState.
     */
    private static class HttpHandler extends JsonHttpResponseHandler {

        private String message;
        /**
         * Stays -1 until the first reply is read; finish branches on it.
         */
        private int ret = -1;
        private ShoppingCartActivity activity;

        public HttpHandler(ShoppingCartActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if (activity != null) {
                try {
                    // Both keys are read first; a missing key throws JSONException, which is
                    // routed to onFailure.
                    ret = response.getInt("ret");
                    message = response.getString("msg");
                    switch (activity.requestState) {
                        case 1: // 获取数据
                            Logger.log(TAG, "REQ_FIRST_GET:" + response.toString());
                            if (ret == 0) {
                                JSONArray array = response.getJSONArray("result");
                                // The list is cleared only after the reply has a result array, so
                                // a failed load keeps the old rows.
                                activity.cartItems.clear();
                                for (int i = 0; i < array.length(); i++) {
                                    ShoppingCartInfo item = new ShoppingCartInfo();
                                    JSONObject object = array.getJSONObject(i);
                                    item.setSalePrice(object.getDouble("sale_price"));
                                    item.setHeight(object.getInt("height"));
                                    item.setProductTitle(object.getString("product_title"));
                                    item.setProductId(object.getInt("product_id"));
                                    item.setShopId(object.getInt("shop_id"));
                                    item.setBuyNum(object.getInt("buy_num"));
                                    item.setWidth(object.getInt("width"));
                                    item.setTagPrice(object.getInt("tag_price"));
                                    item.setPic(object.getString("pic"));
                                    item.setShopName(object.getString("shop_name"));
                                    item.setActId(object.getInt("act_id"));
                                    item.setReserveNum(object.getInt("reserveNum"));

                                    // A row matching the ids from the opening intent starts
                                    // selected; every other row starts unselected.
                                    if (activity.initShopId == item.getShopId()
                                            && activity.initProductId == item.getProductId()) {
                                        item.setSeleted(true);

                                    } else {
                                        item.setSeleted(false);
                                    }
                                    activity.cartItems.add(item);
                                }
                                // Rows are redrawn, then the select-all icon, the totals and the
                                // stored cart count are recomputed from the new list.
                                activity.adapter.notifyDataSetChanged();
                                activity.countIsAllSeleted();
                                activity.countTotal();
                                activity.countTotalNum();
                            }
                            break;
                        case 2: // 点击减号
                            Logger.log(TAG, "REQ_FIRST_GET:" + response.toString());
                            // The reply's total_num becomes the item's stored count and the row's
                            // count text, and totals are recomputed.
                            if (ret == 0) {
                                JSONObject jsonObject = response.getJSONObject("result");
                                int buyNum = jsonObject.getInt("total_num");
                                activity.currentItem.setBuyNum(buyNum);
                                activity.buyNumView.setText(buyNum + "");
                                activity.countTotal();
                            }
                            break;
                        case 3: // 点击加号
                            Logger.log(TAG, "REQ_FIRST_GET:" + response.toString());
                            if (ret == 0) {
                                JSONObject jsonObject = response.getJSONObject("result");
                                int buyNum = jsonObject.getInt("total_num");
                                activity.currentItem.setBuyNum(buyNum);
                                activity.buyNumView.setText(buyNum + "");
                                activity.countTotal();
                            }
                            break;
                        case 4:  //删除商品(刷新购物车数据)
                            Logger.log(TAG, "REQ_DELETE:" + response.toString());
                            if (ret == 0) {
                                // Rows named in the reply are recorded with selection cleared, and
                                // the local list then drops every selected row.
                                JSONArray array = response.getJSONArray("result");
                                activity.deletedItems.clear();
                                for (int i = 0; i < array.length();i++){
                                    ShoppingCartInfo item = new ShoppingCartInfo();
                                    JSONObject jsonObject = array.getJSONObject(i);
                                    item.setProductId(jsonObject.getInt("product_id"));
                                    item.setShopId(jsonObject.getInt("shop_id"));
                                    item.setBuyNum(jsonObject.getInt("buy_num"));
                                    item.setActId(jsonObject.getInt("act_id"));
                                    item.setSeleted(false);
                                    activity.deletedItems.add(item);
                                }
                                // The rows that were selected are the ones just sent for deletion,
                                // so keeping only unselected rows mirrors the server.
                                List tempList = new ArrayList();
                                for (int i = 0;i < activity.cartItems.size();i++){
                                    ShoppingCartInfo cartItem = (ShoppingCartInfo)activity.cartItems.get(i);
                                    if (!cartItem.isSeleted()){
                                        tempList.add(cartItem);
                                    }
                                }
                                activity.cartItems.clear();
                                activity.cartItems.addAll(tempList);
                                activity.adapter.notifyDataSetChanged();
                                // When nothing is left the empty-cart layout is shown over the
                                // list.
                                if ( tempList.size() == 0){
                                    activity.emptyCartLayout.setVisibility(View.VISIBLE);
                                }
                                activity.countTotal();
                                activity.countTotalNum();
                            }
                            break;
                        case 5:
                            Logger.log(TAG,"REQ_FINISH:"+response.toString());
                            if (ret == 0){
                                // Each reply entry carries the new total_num for one shop and
                                // product pair.
                                JSONArray array = response.getJSONArray("result");
                                activity.deletedItems.clear();
                                for (int i = 0; i < array.length();i++){
                                    ShoppingCartInfo item = new ShoppingCartInfo();
                                    JSONObject jsonObject = array.getJSONObject(i);
                                    item.setProductId(jsonObject.getInt("product_id"));
                                    item.setShopId(jsonObject.getInt("shop_id"));
                                    item.setBuyNum(jsonObject.getInt("total_num"));
                                    item.setActId(jsonObject.getInt("act_id"));
                                    item.setSeleted(false);
                                    activity.deletedItems.add(item);
                                }
                                List tempList = new ArrayList();
                                for (int i = 0;i < activity.cartItems.size();i++){
                                    ShoppingCartInfo cartItem = (ShoppingCartInfo)activity.cartItems.get(i);
                                    // Each cart row is compared with every reply entry; a row with
                                    // shop 3, product 7, buyNum 2 and addNum 1 matched by
                                    // total_num 3 ends with buyNum 3 and addNum 0.
                                    for (int j = 0;j < activity.deletedItems.size();j++){
                                        ShoppingCartInfo cartItem2 = (ShoppingCartInfo)activity.deletedItems.get(j);
                                        if (cartItem.getShopId() == cartItem2.getShopId() && cartItem.getProductId() == cartItem2.getProductId()){
                                            // The added count is cleared because the server total
                                            // now includes it; keeping it would count those units
                                            // twice.
                                            cartItem.setAddNum(0);
                                            cartItem.setBuyNum(cartItem2.getBuyNum());
                                        }
                                    }
                                    tempList.add(cartItem);
                                }
                                activity.cartItems.clear();
                                activity.cartItems.addAll(tempList);
                                activity.adapter.notifyDataSetChanged();
                                if ( tempList.size() == 0){
                                    activity.emptyCartLayout.setVisibility(View.VISIBLE);
                                }
                                activity.countTotal();
                                activity.countTotalNum();
                            }
                            break;

                    }
                    // Runs after the state-specific update so finish can close progress UI and set
                    // the idle state.
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error is handled like a failed request, which closes the progress UI
                    // and resets the state.
                    onFailure(e, message);
                }
            }
        }

        @Override
        public void onFailure(Throwable throwable, String content) {
            if (activity != null) {
                Logger.log(TAG, "content:" + content);

                // Failure closes whichever progress UI the state opened: the cover for a load, the
                // dialog for the rest.
                switch (activity.requestState) {
                    case 1:
                        activity.loadingCover.onFailed();
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        activity.loadingDialog.dismiss();
                        break;
                    default:
                        break;
                }

                // Back to idle so the user can retry.
                activity.requestState = 0;
            }
        }

        /**
         * android-async-http 1.4.4 calls onFinish before the parsed JSON reaches onSuccess, so
         * onSuccess ends the request here (onFailure ends it itself).
         */
        private void finish() {
            // Closes the progress UI for the current state and, for loads and commits, reacts to
            // the server's ret code.
            if (activity != null) {
                switch (activity.requestState) {
                    case 1:
                        // ret 0 shows the list, 2 shows the offline view with a failed cover, 4
                        // shows the empty-cart layout and stores a count of 0.
                        switch (ret) {
                            case 0:
                                activity.loadingCover.onFinish();
                                break;
                            case 2:
                                activity.loadingCover.onFailed();
                                activity.offlineView.show();
                                break;
                            case 4:
                                activity.loadingCover.onFinish();
                                activity.emptyCartLayout.setVisibility(View.VISIBLE);
                                Prefs.putInt("key_shopping_cart_num",0);
                                break;
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                        activity.loadingDialog.dismiss();
                        break;
                    // Only a commit with ret 0 leaves edit mode; any other ret closes the dialog
                    // but keeps the user editing.
                    case 5:
                        activity.loadingDialog.dismiss();
                        switch (ret){
                            case 0:
                                activity.editText.setText("修改");
                                activity.editMode = false;
                                activity.bottomTitle1.setVisibility(View.VISIBLE);
                                activity.bottomTitle2.setVisibility(View.VISIBLE);
                                activity.totalPriceView.setVisibility(View.VISIBLE);
                                activity.selectAllIcon.setVisibility(View.VISIBLE);
                                activity.selectAllText.setVisibility(View.VISIBLE);
                                if (activity.editMode) {
                                    activity.orderButton.setText("删除");
                                }else {
                                    activity.orderButton.setText("结账");
                                }

                                activity.adapter.notifyDataSetChanged();
                                break;
                        }
                        break;
                }
                // Every reply that reaches finish sets the state back to idle.
                activity.requestState = 0;
            }
        }

        public void release() {
            WeakReference<ShoppingCartActivity> weakActivity = new WeakReference<ShoppingCartActivity>(activity);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Binds cartItems rows to the item layout and handles the per-row select, minus, add and
     * detail taps.
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cartItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHold hold;
            // Views are recycled through the holder stored as the view's tag, so every listener
            // and tag below is set again on each bind.
            if (null == convertView) {
                hold = new ViewHold();
                convertView = View.inflate(getApplicationContext(), R.layout.shopping_cart_item, null);

                hold.productImage = (ImageView) convertView.findViewById(R.id.iv_product_pic);  //商品图片
                hold.productTitle = (TextView) convertView.findViewById(R.id.tv_product_title); //商品标题
                hold.productName = (TextView) convertView.findViewById(R.id.tv_product_name); //商品店名
                hold.productPrice = (TextView) convertView.findViewById(R.id.tv_product_price);//售价 一件商品的价格
                hold.selectIcon = (ImageView) convertView.findViewById(R.id.btn_product_selected);//商品是否被选中
                hold.minusButton = (Button) convertView.findViewById(R.id.btn_minus);  //减少商品数量
                hold.buyNumText = (TextView) convertView.findViewById(R.id.tv_buy_num);       //购买个数
                hold.addButton = (Button) convertView.findViewById(R.id.btn_add);        //增加商品数量

                hold.buyNumText2 = (TextView) convertView.findViewById(R.id.tv_buy_num2);       //buy 购买个数
                hold.titleCountText = (TextView)convertView.findViewById(R.id.tv_title_count);//title count
                hold.bottomLayout = (RelativeLayout)convertView.findViewById(R.id.rl_bottom2);//编辑状态下显示
                convertView.setTag(hold);
            } else {
                hold = (ViewHold) convertView.getTag();
            }
            final ShoppingCartInfo info = (ShoppingCartInfo) cartItems.get(position);
            hold.productTitle.setText(info.getProductTitle());
            hold.productName.setText(info.getShopName());
            hold.productPrice.setText(info.getSalePrice() + "");
            // The shown quantity is the server count plus the local edit, for example buyNum 2 and
            // addNum -1 show 1.
            hold.buyNumText.setText(""+(info.getBuyNum()+info.getAddNum()));
            hold.buyNumText2.setText(""+(info.getBuyNum()+info.getAddNum()));
            // Outside edit mode the plain count is shown; in edit mode the quantity controls bar
            // appears instead.
            if (!editMode) {
                hold.buyNumText2.setVisibility(View.VISIBLE);
                hold.titleCountText.setVisibility(View.GONE);
                hold.bottomLayout.setVisibility(View.GONE);
            }else {
                hold.buyNumText2.setVisibility(View.GONE);
                hold.titleCountText.setVisibility(View.VISIBLE);
                hold.bottomLayout.setVisibility(View.VISIBLE);
            }

            // The title and image open the product detail only outside edit mode, using ids read
            // from cartItems at the bound position.
            hold.productTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!editMode) {
                        Intent intent = new Intent(getApplicationContext(), ProductDetail.class);
                        intent.putExtra("productId", ((ShoppingCartInfo) (cartItems.get(position))).getProductId());
                        intent.putExtra("shopId", ((ShoppingCartInfo) (cartItems.get(position))).getShopId());
                        startActivity(intent);
                    }

                }
            });
            hold.productImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!editMode) {
                        Intent intent = new Intent(getApplicationContext(), ProductDetail.class);
                        intent.putExtra("productId", ((ShoppingCartInfo) (cartItems.get(position))).getProductId());
                        intent.putExtra("shopId", ((ShoppingCartInfo) (cartItems.get(position))).getShopId());
                        startActivity(intent);
                    }

                }
            });
            if (info.isSeleted() ){
                hold.selectIcon.setBackgroundResource(R.drawable.ic_shopping_selected);
            }else {
                hold.selectIcon.setBackgroundResource(R.drawable.ic_shopping_unselected);
            }
            // The icon carries its row's item so the listener toggles that item even after the
            // view is recycled.
            hold.selectIcon.setTag(info);
            hold.selectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Totals are adjusted by the row's full quantity rather than recomputed, then
                    // the select-all icon is refreshed.
                    ShoppingCartInfo item = (ShoppingCartInfo) v.getTag();
                    if (item.isSeleted()) {
                        item.setSeleted(false);
                        minuTotalPriceAndCount(item);
                        if (item.getProductId() == info.getProductId()) {

                            v.setBackgroundResource(R.drawable.ic_shopping_unselected);
                        }
                    }else {
                        item.setSeleted(true);
                        addTotalPriceAndCount(item);
                        if (item.getProductId() == info.getProductId()){
                            v.setBackgroundResource(R.drawable.ic_shopping_selected);
                        }
                    }
                    countIsAllSeleted();
                }
            });


            // The count text carries the item and each button carries the count text, so a tap
            // reaches both the row's item and the view to update.
            hold.buyNumText.setTag(info);
            hold.minusButton.setTag(hold.buyNumText);
            hold.minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignored while any request is pending, so currentItem and buyNumView are not
                    // replaced mid-request.
                    if (requestState == 0) {
                        buyNumView = (TextView) v.getTag();
                        currentItem = (ShoppingCartInfo) buyNumView.getTag();
                        int temp = currentItem.getAddNum();
                        temp--;
                        // The new total must stay above 0; with buyNum 1 and addNum 0 the next
                        // value would be 0, so nothing changes.
                        if ((currentItem.getBuyNum()+temp) > 0 ){
                            currentItem.setAddNum(temp);
                            buyNumView.setText("" + (temp+currentItem.getBuyNum()));
                            // Only selected rows change the running totals, by one unit at the
                            // sale price.
                            if (currentItem.isSeleted()){
                                totalPrice -= (1 * currentItem.getSalePrice());
                                totalPriceView.setText(getDoubleString(totalPrice));
                                totalNum -= 1;
                                totalCountView.setText(totalNum + "");
                            }
                        }

                    }
                }
            });


            hold.buyNumText.setTag(info);
            hold.addButton.setTag(hold.buyNumText);
            hold.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (requestState == 0) {
                        buyNumView = (TextView) v.getTag();
                        currentItem = (ShoppingCartInfo) buyNumView.getTag();
                        int temp = currentItem.getAddNum();
                        temp ++;
                        // The new total must stay within reserveNum; with buyNum 2, addNum 0 and
                        // reserveNum 3 the first tap shows 3 and the second is refused.
                        if ((currentItem.getBuyNum()+temp) > 0 && (currentItem.getBuyNum()+temp) <= currentItem.getReserveNum()){
                            currentItem.setAddNum(temp);
                            buyNumView.setText("" + (temp + currentItem.getBuyNum()));
                            if (currentItem.isSeleted()) {
                                totalPrice += (1 * currentItem.getSalePrice());
                                totalPriceView.setText(getDoubleString(totalPrice));
                                totalNum += 1;
                                totalCountView.setText(totalNum + "");
                            }
                        }else {
                            temp --;
                        }

                    }
                }
            });


            // Tags the image view with the URL about to be displayed into it.
            hold.productImage.setTag(info.getPic());
            ImageLoader.getInstance().displayImage(info.getPic(), hold.productImage, imageOptions);

            return convertView;
        }

        /**
         * Adds the row's whole quantity; buyNum 2, addNum 1 and price 10 add 30.00 and 3 units.
         */
        final void addTotalPriceAndCount(ShoppingCartInfo item){
            totalPrice += (item.getBuyNum()+item.getAddNum())* item.getSalePrice();
            totalPriceView.setText(getDoubleString(totalPrice));
            totalNum += (item.getBuyNum()+item.getAddNum());
            totalCountView.setText(totalNum + "");
        }

        /**
         * Reverse of addTotalPriceAndCount, subtracting the same product of quantity and price.
         */
        final void minuTotalPriceAndCount(ShoppingCartInfo item){
            totalPrice -= (item.getBuyNum()+item.getAddNum())* item.getSalePrice();
            totalPriceView.setText(getDoubleString(totalPrice));
            totalNum -= (item.getBuyNum()+item.getAddNum());
            totalCountView.setText(totalNum + "");
        }

        /**
         * Holds the views of one row so getView avoids repeated lookups on recycled views.
         */
        class ViewHold {
            ImageView productImage;
            TextView productTitle;
            TextView productName;
            TextView productPrice;
            ImageView selectIcon;
            Button minusButton;
            TextView buyNumText;
            Button addButton;

            TextView buyNumText2;
            TextView titleCountText;
            RelativeLayout bottomLayout;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Passes this screen's tag with "resume" to AppUtil.executeAsync; onPause does the same
        // with "pause".
        AppUtil.executeAsync(getApplicationContext(), TAG, "resume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtil.executeAsync(getApplicationContext(), TAG, "pause");
    }
}
