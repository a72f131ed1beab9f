/*
 * Shows the user's orders in a pull-to-refresh list, fetched page by page from the mall's order
 * list endpoint with the stored cookies. The first load, a retry on the cover and a pull refresh
 * all request lastid=0 through loadHandler, which replaces the shared orders list. A footer
 * request sends the last loaded order's id through loadMoreHandler, which appends to that list.
 * Both handlers treat a page of fewer than 10 orders as the last page and unhook the footer. The
 * adapter reads orders directly and builds each row with a status badge and one inflated sub-view
 * per product.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.response.MyOrdersHandler;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.MyOrdersInfo;
import com.zl.bulogame.po.ShoppingCartInfo;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Registers itself as the list's item click and refresh listener, the footer's listener and the
 * cover's retry listener, so every way of loading runs through the methods below.
 */
public class MyOrdersActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener,PullToRefreshBase.OnRefreshListener, FooterView.OnFooterViewClickListener,LoadingCover.OnCoverClickListener{

	private static final String logTag = MyOrdersActivity.class.getSimpleName();
	
	LoadingCover loadingCover;
	FooterView footerView;
	PullToRefreshListView ordersList;
	MyAdapter adapter;
	/**
	 * Raw list of MyOrdersInfo that both response handlers and the adapter share; each change is
	 * followed by notifyDataSetChanged so the list never reads a stale count.
	 */
	List orders;
	
	private LayoutInflater  inflater;
	private MyHandler handler;
	private AsyncHttpClient httpClient;
	
	/**
	 * loadHandler answers the first page and replaces orders; loadMoreHandler answers footer
	 * paging and appends to it.
	 */
	private MyOrdersHandler loadHandler;
	private MyOrdersHandler loadMoreHandler;
	
	OfflineView offlineView;
	
	private DisplayImageOptions imageOptions;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_orders);
		
		// init must run before initView because initView uses the adapter and inflater created
		// there; the handler callbacks read views that initView assigns, but they only run after a
		// response arrives.
		init();
		initHandler();
		initView();
		
		// Starts the first load through the same path the cover's retry tap uses.
		onCoverClick();
	}

	private void init(){
		actionBar.setTitle("我的订单");
		
		// Shared client instance; each request sets the cookie store again just before it is sent.
		httpClient = SingtonAsyncHttpClient.getInstance();
		orders = new ArrayList();
		handler = new MyHandler(this);
		inflater = getLayoutInflater();
		adapter = new MyAdapter();
		
		imageOptions = buildOptions();
	}
	
	private void initHandler(){
		loadHandler = new MyOrdersHandler() {
			
			@Override
			public void onResponseFailed() {
				// isRefreshing tells a pull refresh apart from the cover's first load, so the
				// failure is shown in the pull header or on the cover.
				if(ordersList.isRefreshing()){
					ordersList.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
					ordersList.onRefreshComplete();
					footerView.stopLoading("加载失败，滑动重试");
				}else{
					loadingCover.onFailed();
				}
			}
			
			@Override
			public void onOffline() {
				if(ordersList.isRefreshing()){
					ordersList.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
					ordersList.onRefreshComplete();
					footerView.stopLoading("加载失败，滑动重试");
				}else{
					loadingCover.onFailed();
				}
				
				// Shown after the refresh header or cover has been reset, so the offline view does
				// not leave a spinner running behind it.
				offlineView.show();
			}
			
			@Override
			public void onNoMoreData() {
				// An empty first page still clears rows left from an earlier load before the
				// footer says there are no orders.
				orders.clear();
				adapter.notifyDataSetChanged();
				
				footerView.stopLoading("暂无订单");
				// Without a listener the footer stops requesting further pages; a later successful
				// refresh with 10 or more orders hooks it up again.
				footerView.setOnFooterViewListener(null);
				
				if(ordersList.isRefreshing()){
					ordersList.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新成功");
					ordersList.onRefreshComplete();
				}else{
					loadingCover.onFinish();
				}
			}
			
			@Override
			public void onResponseSuccess(List response) {
				orders.clear();
				orders.addAll(response);
				
				adapter.notifyDataSetChanged();
				
				// Page size drives paging: a page of 7 orders removes the footer listener, while a
				// page of 10 keeps this activity as listener so the next page can be requested.
				if(response.size() < 10){
					footerView.stopLoading("已显示全部内容");
					footerView.setOnFooterViewListener(null);
				}else{
					footerView.stopLoading("滑动查看更多");
					footerView.setOnFooterViewListener(MyOrdersActivity.this);
				}
				
				if(ordersList.isRefreshing()){
					ordersList.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新成功");
				}else{
					loadingCover.onFinish();
				}
				// Called on both branches here; it has no effect on the cover path because the
				// list is not refreshing.
				ordersList.onRefreshComplete();
			}
		};
		
		loadMoreHandler = new MyOrdersHandler() {
			
			@Override
			public void onResponseFailed() {
				footerView.stopLoading("加载失败，滑动重试");
			}
			
			@Override
			public void onOffline() {
				footerView.stopLoading("加载失败，滑动重试");
				offlineView.show();
			}
			
			@Override
			public void onNoMoreData() {
				footerView.stopLoading("已显示全部内容");
				footerView.setOnFooterViewListener(null);
			}
			
			@Override
			public void onResponseSuccess(List response) {
				// Appended after the existing rows, so the next footer request uses the id of the
				// last order in this page.
				orders.addAll(response);
				adapter.notifyDataSetChanged();
				
				if(response.size() < 10){
					footerView.stopLoading("已显示全部内容");
					footerView.setOnFooterViewListener(null);
				}else{
					footerView.stopLoading("滑动查看更多");
					footerView.setOnFooterViewListener(MyOrdersActivity.this);
				}
				
			}
		};
	}
	
	private void initView(){
		ordersList = (PullToRefreshListView) findViewById(R.id.list_orders);
		ordersList.setAdapter(adapter);
		ordersList.setOnItemClickListener(this);
		ordersList.setOnRefreshListener(this);
		
		// Inflated without a parent and added as a list footer, so it scrolls as the last row of
		// the list.
		footerView = (FooterView) inflater.inflate(R.layout.footer_view, null);
		footerView.setOnFooterViewListener(this);
		ordersList.getRefreshableView().addFooterView(footerView);
		// The footer also receives the list's scroll events.
		ordersList.setOnScrollListener(footerView);
		
		loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
		loadingCover.setOnCoverClickListener(this);
		
		// Inflated once here and shown by both offline callbacks.
		offlineView = (OfflineView) getLayoutInflater().inflate(R.layout.alert_offline_dialog, null);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears MyHandler's activity reference so a message handled after destruction does
		// nothing.
		handler.release();
	}

	/**
	 * Static, so it holds the activity only through the field that release clears, not through an
	 * implicit outer reference.
	 */
	private static class MyHandler extends Handler{
		
		private MyOrdersActivity activity;
		
		public MyHandler(MyOrdersActivity activity){
			this.activity = activity;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if(activity != null){
				switch (msg.what) {
				case 1:
					activity.adapter.notifyDataSetChanged();
					break;
				}
			}
		}
		
		public void release(){
			activity = null;
		}
		
	}
	
	/**
	 * Rows are recycled, so resetting the view before loading stops a previous product's picture
	 * from showing while a new one loads; corners are rounded with a radius of 5 pixels.
	 */
	private DisplayImageOptions buildOptions(){
		return new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
        .bitmapConfig(Bitmap.Config.ARGB_8888)
		.cacheInMemory(true) 
		.cacheOnDisk(true)
		.showImageOnLoading(R.drawable.ic_load_image_square_default)
		.showImageOnFail(R.drawable.ic_load_image_square_fail)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.displayer(new RoundedBitmapDisplayer(5))
		.build();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The footer is a list row too, and tapping it must not open an order detail.
		if(view != footerView){
			
			Intent intent = new Intent(getApplicationContext(), OrdersDetail.class);
			// id comes from MyAdapter.getItemId, which equals the index into orders, while
			// position can also count header rows of the list.
			intent.putExtra("sn", ((MyOrdersInfo)orders.get((int)id)).getOrderNumber() );
			Logger.debug(logTag, "sn:"+((MyOrdersInfo)orders.get((int)id)).getOrderNumber());
			Logger.debug(logTag, "id:"+id);
			Logger.debug(logTag, "position:"+position);
			
			// The detail screen's result is read by its result code in onActivityResult, not by
			// this request code.
			startActivityForResult(intent, 2);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case 2:
			// Putting the list into the refreshing state first makes isRefreshing true when
			// loadHandler answers, so the result goes to the pull header instead of the cover.
			ordersList.setRefreshing();
			onRefresh(ordersList); // PullToRefresh 2.1.1 does not call the listener on a manual refresh
			break;
		}
	}
	
	@Override
	public void onCoverClick() {
		loadingCover.onStart();
		
		if(!AppUtil.isNetworkAvailable(getApplicationContext())){
			// Without a network no request is sent and the cover goes straight to its failed
			// state, ready for another tap.
			loadingCover.onFailed();
		}else{
			httpClient.setCookieStore(Global.get().getCookie());
			
			// lastid 0 asks for the first page.
			String url = "https://mall.example/mall/myorders/getList?lastid="+0;
			httpClient.get(url, loadHandler);
			Logger.debug(logTag, "url:"+url);
		}
	}

	@Override
	public void onFooterViewClick() {
		
		if(!AppUtil.isNetworkAvailable(getApplicationContext())){
			// No request is sent; the footer keeps its listener so the user can try again.
			footerView.stopLoading("加载失败，滑动重试");
		}else{
			footerView.startLoading();
			
			// The cursor is the id of the last order currently held, so pages follow on from what
			// is already shown.
			String url = "https://mall.example/mall/myorders/getList?lastid="+((MyOrdersInfo)orders.get(orders.size()-1)).getOrderId();
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.get(url, loadMoreHandler);
			Logger.debug(logTag, "url:"+url);
		}
		
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		if(!AppUtil.isNetworkAvailable(getApplicationContext())){
			// With no network the refresh ends at once with a failure label and the existing rows
			// stay.
			ordersList.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
			ordersList.onRefreshComplete();
		}else{
			httpClient.setCookieStore(Global.get().getCookie());
			
			String url = "https://mall.example/mall/myorders/getList?lastid="+0;
			httpClient.get(url, loadHandler);
			Logger.debug(logTag, "url:"+url);
		}
	}
	
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return orders.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Position doubles as id; onItemClick relies on this to index orders.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A new row view is inflated only when there is none to recycle; the holder caches its
			// child views in the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.myorders_item_v2, null);
				
				holder = new ViewHolder();
				holder.createTimeView = (TextView) convertView.findViewById(R.id.tv_create_time);
				holder.orderNumberView = (TextView) convertView.findViewById(R.id.tv_order_number);
				holder.statusView = (TextView) convertView.findViewById(R.id.tv_status);
				holder.receiverNameView = (TextView) convertView.findViewById(R.id.tv_receiver_name);
				holder.productsLayout = (LinearLayout) convertView.findViewById(R.id.list_products);
				holder.payMoneyView = (TextView) convertView.findViewById(R.id.tv_pay_money);
				holder.productNumView = (TextView) convertView.findViewById(R.id.tv_product_num);
				holder.eventView = (TextView) convertView.findViewById(R.id.tv_event);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MyOrdersInfo orderInfo = (MyOrdersInfo) orders.get(position);
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// createTime is in seconds; multiplying by 1000L keeps the product in long, since
			// 1,500,000,000 × 1000 would overflow an int. The date is formatted in the device's
			// default time zone.
			holder.createTimeView.setText(sdf.format(new Date(orderInfo.getCreateTime()*1000L)));
			
			holder.orderNumberView.setText("订单号："+orderInfo.getOrderNumber());
			
			holder.receiverNameView.setText(orderInfo.getReceiverName());
			// Always two decimals, so 12.5 shows as "￥12.50".
			holder.payMoneyView.setText("￥"+new DecimalFormat("0.00").format(orderInfo.getMoney()));
			// Counts product entries, not the sum of their buy quantities.
			holder.productNumView.setText("共"+orderInfo.getShoppingInfos().size()+"件商品");
			
			// A pending return or exchange is shown instead of the order status unless the order is closed
			if(orderInfo.getIsReturn() == 0 || orderInfo.getStatus() == 6 || orderInfo.getStatus() == 5 || orderInfo.getStatus() == 4){

				switch (orderInfo.getStatus()) {
				case 0:
					holder.statusView.setText("未支付");
					holder.statusView.setTextColor(getResources().getColor(R.color.text_color_my_order_no_pay));
					holder.statusView.setBackgroundResource(R.drawable.bg_my_orders_frame_red);
					break;
				case 1:
					holder.statusView.setText("支付成功");
					holder.statusView.setTextColor(getResources().getColor(R.color.text_color_my_order_payed));
					holder.statusView.setBackgroundResource(R.drawable.bg_my_orders_frame_green);
					break;
				case 2:
					holder.statusView.setText("已发货");
					holder.statusView.setTextColor(getResources().getColor(R.color.text_color_my_order_payed));
					holder.statusView.setBackgroundResource(R.drawable.bg_my_orders_frame_green);
					break;
				case 4:
					holder.statusView.setText("交易成功");
					holder.statusView.setTextColor(getResources().getColor(R.color.text_color_my_order_trade_successful));
					holder.statusView.setBackgroundResource(R.drawable.bg_my_orders_frame_orange);
					break;
				case 5:
					holder.statusView.setText("交易失效");
					holder.statusView.setTextColor(getResources().getColor(R.color.RGB_A8A8A8));
					holder.statusView.setBackgroundResource(R.drawable.bg_my_orders_frame_gray);
					break;
				case 6:
					holder.statusView.setText("交易取消");
					holder.statusView.setTextColor(getResources().getColor(R.color.RGB_A8A8A8));
					holder.statusView.setBackgroundResource(R.drawable.bg_my_orders_frame_gray);
					break;
				}
				
			}else{
				
				String objective = null;
				// Only isReturn 1 means a return; any other non-zero value is shown as an
				// exchange, so isReturn 2 with return status 2 shows "换货处理中".
				if(orderInfo.getIsReturn() == 1 ){
					objective = "退货";
				}else{
					objective = "换货";
				}
				
				switch (orderInfo.getReturnStatus()) {
				case 1:
					holder.statusView.setText(objective+"审核中");
					holder.statusView.setTextColor(getResources().getColor(R.color.text_color_my_order_no_pay));
					holder.statusView.setBackgroundResource(R.drawable.bg_my_orders_frame_red);
					break;
				case 2:
					holder.statusView.setText(objective+"处理中");
					holder.statusView.setTextColor(getResources().getColor(R.color.text_color_my_order_no_pay));
					holder.statusView.setBackgroundResource(R.drawable.bg_my_orders_frame_red);
					break;
				case 3:
					holder.statusView.setText(objective+"被驳回");
					holder.statusView.setTextColor(getResources().getColor(R.color.text_color_my_order_no_pay));
					holder.statusView.setBackgroundResource(R.drawable.bg_my_orders_frame_red);
					break;
				case 4:
					holder.statusView.setText(objective+"成功");
					holder.statusView.setTextColor(getResources().getColor(R.color.text_color_my_order_trade_successful));
					holder.statusView.setBackgroundResource(R.drawable.bg_my_orders_frame_orange);
					break;
				}
				
			}
			
			List<ShoppingCartInfo> products = orderInfo.getShoppingInfos();
			// A recycled row still holds the previous order's product views, so they are removed
			// before this order's products are added.
			holder.productsLayout.removeAllViews();
			for(int i=0; i<products.size(); i++){
				final ShoppingCartInfo aProduct = products.get(i);
				
				View productItem = inflater.inflate(R.layout.myorders_item_products_item, null);
				((TextView)productItem.findViewById(R.id.tv_product_title)).setText(aProduct.getProductTitle());
				((TextView)productItem.findViewById(R.id.tv_product_price)).setText(aProduct.getTagPrice()+"");
				((TextView)productItem.findViewById(R.id.tv_buy_num)).setText("数量："+aProduct.getBuyNum());
				ImageLoader.getInstance().displayImage(aProduct.getPic(), ((ImageView)productItem.findViewById(R.id.iv_product_pic)), imageOptions);
				holder.productsLayout.addView(productItem);
				
				View divider = productItem.findViewById(R.id.divider);
				// The last product's divider spans the full width; the others are indented by 15
				// dp, converted to pixels for the current screen.
				if(i == products.size()-1){
					((LinearLayout.LayoutParams)divider.getLayoutParams()).leftMargin = 0;
				}else{
					((LinearLayout.LayoutParams)divider.getLayoutParams()).leftMargin = AppUtil.dipToPx(getApplicationContext(), 15.0F);
				}
			}
			
			return convertView;
		}
		
	}
	
	private class ViewHolder {
		TextView createTimeView;
		TextView orderNumberView;
		TextView statusView;
		TextView receiverNameView;
		LinearLayout productsLayout;
		TextView payMoneyView;
		TextView productNumView;
		TextView eventView;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Passes this screen's tag with "resume" to AppUtil.executeAsync, matching the "pause"
		// call in onPause.
		AppUtil.executeAsync(getApplicationContext(), logTag, "resume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AppUtil.executeAsync(getApplicationContext(), logTag, "pause");
	}
}
