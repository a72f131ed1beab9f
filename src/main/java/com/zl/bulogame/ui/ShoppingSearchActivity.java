/*
 * Product search screen: the action bar holds the search box, and a history list with up to five
 * hot keywords in its header gives way to a paged result list when a search reply arrives. One
 * loadState field gates all network work: onCreate, the search button, item taps and the footer
 * each start a request only while it is -1, set it to 1, 2 or 3 and call loadDataFromServer.
 * HttpHandler parses the reply by that state, updates footer and dialog, posts the same code to
 * MyHandler to refresh views and resets loadState to -1.
 */
package com.zl.bulogame.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.dao.SearchRecordDao;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.SearchHotWord;
import com.zl.bulogame.po.SearchRecord;
import com.zl.bulogame.po.ShoppingCartInfo;
import com.zl.bulogame.widget.ElasticGridView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingSearchActivity extends BaseActionBarActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, FooterView.OnFooterViewClickListener {

	private static final String TAG = ShoppingSearchActivity.class
			.getSimpleName();

	private LayoutInflater inflater;

	/**
	 * Package-private so the separate text watcher class can read the box and toggle clearButton.
	 */
	EditText searchEditText;
	ImageView clearButton;

	private ImageView searchButton;

	private LinearLayout backLayout;

	private AsyncHttpClient httpClient;
	private HttpHandler httpHandler;

	private MyHandler handler;

	// 搜索历史相关变量
	private HistorySearchRecordAdapter historyAdapter;
	private PullToRefreshListView recordListView;
	private View headerView;
	private View topLayout;
	private TextView recordTitleView;
	private ElasticGridView hotWordGridView;
	private MyGridViewAdapter hotWordAdapter;
	/**
	 * Newest first: every searched keyword is inserted at index 0; starts from whatever
	 * searchRecordStore.loadRecent returns.
	 */
	private List searchRecords;
	private SearchRecordDao searchRecordStore;

	/**
	 * Filled once by parseGetHotWord; the grid shows no more than the first five.
	 */
	private List hotWords;

	// 搜索结果相关变量
	private SearchResultAdapter searchResultAdapter;
	private PullToRefreshListView searchListView;
	private FooterView footerView;
	/**
	 * Grows page by page with ShoppingCartInfo rows; cleared only when a new keyword search
	 * begins.
	 */
	private List searchResults;

	private DisplayImageOptions displayOptions;

	private Dialog loadingDialog;

	/**
	 * Keyword of the current search, reused unchanged by load-more requests.
	 */
	private String keyWord;
	/**
	 * Next page to request: loadDataFromServer sends it and then increments it, and a failed
	 * search or load-more decrements it back.
	 */
	private int page = 1;
	// 网络请求状态 -1:空闲；1:加载热点词汇；2:搜索；3:加载搜索更多；
	private int loadState = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_search);
		init();
		initView();
		initListener();
		// 隐藏搜索结果界面
		searchListView.setVisibility(View.GONE);
		// 获取搜索关键字
		if (loadState == -1) {
			// loadState is still its initial -1 here, since nothing before it changes the field,
			// so opening the screen always requests hot words.
			loadState = 1;
			loadDataFromServer();
		}
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	private void init() {
		// actionbar 改成自定义
		actionBar.setDisplayOptions(16);
		// Flag 16 is ActionBar.DISPLAY_SHOW_CUSTOM; setting only this flag hides title and home,
		// so the custom search layout is what shows and initView finds the search views in it.
		actionBar.setCustomView(R.layout.shopping_search_trigger_layout);

		// The client is shared app-wide; httpHandler is one instance reused for every request from
		// this screen, so its resultCode stays from the last reply until the next one sets it.
		httpClient = SingtonAsyncHttpClient.getInstance();
		httpHandler = new HttpHandler(this);

		// 热点词汇列表
		hotWords = new ArrayList();
		handler = new MyHandler();
		inflater = getLayoutInflater();
		searchRecords = new ArrayList();
		searchRecordStore = new SearchRecordDao(getApplicationContext());
		// loadRecent may return null; the list then stays empty and the header shows the
		// no-records text.
		List ls = searchRecordStore.loadRecent();
		if (ls != null) {
			searchRecords.clear();
			searchRecords.addAll(ls);
		}

		searchResults = new ArrayList();
		displayOptions = buildOptions();
	}

	/**
	 * Images decode at ARGB_8888 with an integer subsampling factor, are cached on disk, drawn
	 * with 5 px rounded corners, and show picture_frame while loading or after a failed load.
	 */
	private DisplayImageOptions buildOptions() {
		DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading()
				.bitmapConfig(Bitmap.Config.ARGB_8888).cacheOnDisc()
				.showStubImage(R.drawable.picture_frame)
				.showImageOnFail(R.drawable.picture_frame)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.displayer(new RoundedBitmapDisplayer(5)).build();
		return displayOptions;
	}

	/**
	 * Shows a records heading when the history has at least one keyword and a no-records message
	 * when it is empty; call it after searchRecords changes.
	 */
	private void checkSearchRecordIsNull() {
		if (searchRecords.size() > 0) {
			recordTitleView.setText("搜索记录：");
		} else {
			recordTitleView.setText("您还没有搜索记录");
		}
	}

	private void initView() {
		searchEditText = (EditText) findViewById(R.id.et_search_content);
		clearButton = (ImageView) findViewById(R.id.iv_search_delete);
		// Hidden at start because the box is empty; the watcher added in initListener toggles it
		// from then on.
		clearButton.setVisibility(View.GONE);

		searchButton = (ImageView) findViewById(R.id.iv_search_trigger);
		searchButton.setOnClickListener(this);

		backLayout = (LinearLayout) findViewById(R.id.layout_actionbar_up);

		recordListView = (PullToRefreshListView) findViewById(R.id.list_record);
		searchListView = (PullToRefreshListView) findViewById(R.id.list_search);
		searchListView.setOnItemClickListener(this);
		searchResultAdapter = new SearchResultAdapter();
		footerView = (FooterView) inflater.inflate(R.layout.footer_view, null);
		searchListView.getRefreshableView()
				.addFooterView(footerView);
		// Pull-to-refresh is off on both lists; further pages come only through footerView, which
		// is the scroll listener and also the source of onFooterViewClick.
		searchListView.setMode(PullToRefreshBase.Mode.DISABLED);
		footerView.setOnFooterViewListener(this);
		searchListView.setOnScrollListener(footerView);
		searchListView.setAdapter(searchResultAdapter);

		// 初始化搜索历史记录栏
		historyAdapter = new HistorySearchRecordAdapter();

		recordListView.setMode(PullToRefreshBase.Mode.DISABLED);
		recordListView.setOnItemClickListener(this);
		headerView = inflater.inflate(R.layout.shopping_search_header_layout,
				null);
		// The hot word grid and history title sit in this header, so the header is row 0 of the
		// list and onItemClick has to skip it by its id.
		recordListView.getRefreshableView().addHeaderView(headerView);
		recordListView.setAdapter(historyAdapter);

		topLayout = headerView.findViewById(R.id.rl_top);
		recordTitleView = (TextView) headerView
				.findViewById(R.id.tv_search_record_title);
		hotWordGridView = (ElasticGridView) headerView
				.findViewById(R.id.gv_hot_word);
		hotWordAdapter = new MyGridViewAdapter();
		hotWordGridView.setAdapter(hotWordAdapter);
		// Grid taps go to the same onItemClick as both lists, which tells them apart by parent.
		hotWordGridView.setOnItemClickListener(this);
		checkSearchRecordIsNull();
		// The hot word area stays hidden until a hot word reply with ret 0 posts message 1.
		topLayout.setVisibility(View.GONE);

		loadingDialog = new Dialog(this, R.style.theme_dialog);
		View view = View.inflate(this, R.layout.loading_data_dialog, null);
		loadingDialog.setContentView(view);
		// Shown by item-tap searches and dismissed by finish, onFailure or the no-network path; a
		// touch outside does not close it.
		loadingDialog.setCanceledOnTouchOutside(false);
	}

	private void initListener() {
		searchEditText.addTextChangedListener(new ShoppingSearchActivity$2(this));
		backLayout.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		backLayout.setOnTouchListener(touchListener);
	}

	/**
	 * Set by the field initializer, so it already exists when onCreate reaches initListener.
	 */
	private View.OnTouchListener touchListener = new ShoppingSearchActivity$1(this);

	/**
	 * Callers set loadState first, plus keyWord and page for states 2 and 3. With no network it
	 * undoes that state's UI (hides the hot word area, or dismisses the dialog with a toast, or
	 * stops the footer with a message) and goes idle without a request; page is untouched since it
	 * only changes after this check.
	 */
	public void loadDataFromServer() {
		if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
			switch (loadState) {
			case 1:
				topLayout.setVisibility(View.GONE);
				break;
			case 2:
				loadingDialog.dismiss();
				Toast.makeText(getApplicationContext(), "网络不给力额..", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				footerView.stopLoading("无法检测到可用网络");
				break;
			default:
				break;
			}
			loadState = -1;
			return;
		}
		RequestParams params = new RequestParams();
		// State 1 sends no parameters. For 2 and 3 page is sent, then incremented: a new search
		// sends page 1 and leaves 2, the next load-more sends 2 and leaves 3.
		switch (loadState) {
		case 2:
			params.put("keywords", keyWord);
			params.put("page", page + "");
			page++;
			break;
		case 3:
			params.put("keywords", keyWord);
			params.put("page", page + "");
			page++;
			break;
		}
		String url = "http://api.example/mall/products/searchs";
		// All three states post to the same endpoint; httpHandler routes the reply by loadState.
		httpClient.post(url, params, httpHandler);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_actionbar_up:
			finish();
			break;
		case R.id.iv_search_delete:
			searchEditText.setText("");
			break;
		case R.id.iv_search_trigger:
			// Empty text does nothing: no history entry and no request.
			String key = searchEditText.getText().toString();
			// 存储历史搜索关键字
			if (!TextUtils.isEmpty(key)) {
				SearchRecord record = new SearchRecord(key, 1);
				// In both branches the keyword is saved and ends at index 0; the else branch first
				// removes the equal entry so it is not listed twice.
				if (!searchRecords.contains(record)) {
					searchRecordStore.saveRecord(record);
					searchRecords.add(0, record);
				} else {
					searchRecords.remove(record);
					searchRecordStore.saveRecord(record);
					searchRecords.add(0, record);
				}
				historyAdapter.notifyDataSetChanged();
				checkSearchRecordIsNull();
				// History is updated even while a request runs, but the search itself is dropped
				// unless idle. Unlike the item-tap paths, this one clears the shown results at
				// once and does not show loadingDialog.
				if (loadState == -1) {
					loadState = 2;
					keyWord = key;
					page = 1;
					searchResults.clear();
					searchResultAdapter.notifyDataSetChanged();
					loadDataFromServer();
				}
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reads activity.loadState to choose how to parse and react, so loadState must stay fixed
	 * while a request is in flight; every entry point checks for -1 before setting it.
	 */
	private static class HttpHandler extends JsonHttpResponseHandler {

		private ShoppingSearchActivity activity;
		/**
		 * Keeps the last parsed "ret". finish acts only on 0 and 4; any other code leaves the
		 * views unchanged.
		 */
		private int resultCode = -1;
		private String message;

		public HttpHandler(ShoppingSearchActivity activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			Logger.log(TAG, "response:" + response);
			if (activity != null) {
				try {
					// ret, msg and result must all be present; a missing key or a non-array result
					// throws and takes the failure path. Rows are parsed before ret is looked at,
					// so they are appended whatever ret is.
					resultCode = response.getInt("ret");
					message = response.getString("msg");
					JSONArray results = response.getJSONArray("result");
					switch (activity.loadState) {
					case 1:
						activity.parseGetHotWord(results);
						break;
					case 2:
						activity.parseSearchResult(results);
						break;
					case 3:
						activity.parseSearchResult(results);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// The failure path resets resultCode, rolls back page and runs finish, which
					// sets loadState to -1; the finish call below then only resets it again.
					onFailure(e, (JSONObject) null);
				}
			}
			finish();
		}

		@Override
		public void onFailure(Throwable error, JSONObject errorResponse) {
			super.onFailure(error, errorResponse);
			// With -1 finish skips every ret branch, so after a failed hot word load the area
			// stays hidden, and for searches only the rollback below shows.
			resultCode = -1;
			if (activity != null) {
				switch (activity.loadState) {
				case 2:
					activity.loadingDialog.dismiss();
					// Undoes the increment from loadDataFromServer so a retry asks for the same
					// page: a new search sent 1 and left 2, and this puts it back to 1.
					activity.page--;
					break;
				case 3:
					activity.page--;
					activity.footerView.stopLoading("加载失败，滑动重试");
					break;
				}
			}
			finish();
		}

		@Override
		public void onFailure(Throwable error, String content) {
			// Failures with a text body go through the same rollback as JSON ones.
			onFailure(error, (JSONObject) null);
		}

		/**
		 * android-async-http 1.4.4 calls onFinish before the parsed JSON reaches onSuccess or
		 * onFailure, so those end the request here.
		 */
		private void finish() {
			if (activity != null) {
				// Each state reacts only to ret 0 or 4 with footer text, clickability and a
				// MyHandler message whose code equals the state.
				switch (activity.loadState) {
				case 1:
					switch (resultCode) {
					case 0:
						activity.handler.sendEmptyMessage(1);
						break;
					case 4:
						activity.topLayout.setVisibility(View.GONE);
						break;
					}
					break;
				case 2:
					switch (resultCode) {
					case 0:
						activity.footerView.stopLoading("滑动查看更多");
						// ret 4 also posts message 2, so the result list replaces the history even
						// when empty, while the footer shows a no-products message and is made
						// unclickable.
						activity.handler.sendEmptyMessage(2);
						activity.footerView.setClickable(true);
						break;
					case 4:
						activity.footerView.stopLoading("暂无此类商品信息");
						activity.handler.sendEmptyMessage(2);
						activity.footerView.setClickable(false);
						break;
					}
					// Dismissed for any ret, including codes neither branch handles.
					activity.loadingDialog.dismiss();
					break;
				case 3:
					switch (resultCode) {
					case 0:
						activity.handler.sendEmptyMessage(3);
						activity.footerView.stopLoading("滑动查看更多");
						activity.footerView.setClickable(true);
						break;
					case 4:
						activity.footerView.stopLoading("已显示全部内容");
						activity.footerView.setClickable(false);
						break;
					}
					break;
				}
				// Back to idle so the next search, tap or footer load can start.
				activity.loadState = -1;
			}
		}

	}

	/**
	 * Applies view changes posted by finish: 1 reveals the hot word area and fills the grid, 2
	 * swaps the history list for the result list, 3 only refreshes the results.
	 */
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				topLayout.setVisibility(View.VISIBLE);
				hotWordAdapter.notifyDataSetChanged();
				break;
			case 2:
				recordListView.setVisibility(View.GONE);
				searchListView.setVisibility(View.VISIBLE);
				searchResultAdapter.notifyDataSetChanged();
				break;
			case 3:
				searchResultAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * getItem returns null here and in the other two adapters, so onItemClick indexes the data
	 * lists by id, which getItemId sets to the position.
	 */
	private class SearchResultAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return searchResults.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderResult holder;
			if (convertView == null) {
				holder = new ViewHolderResult();
				// Inflated only for new rows; child views are cached in the tag and reused when
				// convertView is recycled.
				convertView = inflater.inflate(R.layout.shopping_search_result_item, null);
				holder.coverView = (ImageView) convertView.findViewById(R.id.iv_product_pic);
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_product_title);
				holder.saleNumView = (TextView) convertView.findViewById(R.id.tv_product_sale_num);
				holder.priceView = (TextView) convertView.findViewById(R.id.tv_product_price);
				holder.tagPriceView = (TextView) convertView.findViewById(R.id.tv_product_tag_price);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderResult) convertView.getTag();
			}
			ShoppingCartInfo cart = (ShoppingCartInfo) searchResults.get(position);
			holder.titleView.setText(cart.getProductTitle());
			holder.saleNumView.setText(cart.getBuyNum() + "");
			holder.priceView.setText(cart.getSalePrice() + "");
			holder.tagPriceView.setText(cart.getTagPrice() + "");
			// 加载显示图片
			if (cart.getPic() != null) {
				ImageLoader.getInstance().displayImage(cart.getPic(),
						holder.coverView, displayOptions);
			}
			return convertView;
		}

		class ViewHolderResult {
			public ImageView coverView;
			public TextView titleView;
			public TextView saleNumView;
			public TextView priceView;
			public TextView tagPriceView;
		}
	}

	/**
	 * Lists searchRecords in stored order, so the most recent keyword is on top.
	 */
	private class HistorySearchRecordAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return searchRecords.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.shopping_search_record_item, null);
				holder = new ViewHolder();
				holder.keywordView = (TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.keywordView.setText(((SearchRecord) searchRecords.get(position)).getKeyWord());
			return convertView;
		}

		private class ViewHolder {
			TextView keywordView;
		}

	}

	private class MyGridViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int len = hotWords.size();
			// Caps the grid at five cells: 8 hot words show 5, 3 show 3.
			return len <= 5 ? len : 5;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.shopping_search_hot_word_item, null);
				holder = new ViewHolder();
				holder.keywordView = (TextView) convertView
						.findViewById(R.id.tv_keyword);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.keywordView.setText(((SearchHotWord) hotWords.get(position))
					.getKeyWord());
			return convertView;
		}

		private class ViewHolder {
			public TextView keywordView;
		}
	}

	/**
	 * Appends one entry per element; a missing keyword or times throws, which onSuccess sends to
	 * the failure path, keeping the entries parsed before it.
	 */
	private void parseGetHotWord(JSONArray json) throws JSONException {
		for (int i = 0; i < json.length(); i++) {
			JSONObject hotWordJson = json.getJSONObject(i);
			SearchHotWord record = new SearchHotWord();
			record.setKeyWord(hotWordJson.getString("keyword"));
			record.setTimes(hotWordJson.getInt("times"));
			hotWords.add(record);
		}
	}

	/**
	 * Appends without clearing, so page 2 rows follow page 1. Every key read here is required; one
	 * missing field stops the loop with earlier rows of this page already added.
	 */
	private void parseSearchResult(JSONArray json) throws JSONException {
		for (int i = 0; i < json.length(); i++) {
			JSONObject resultJson = json.getJSONObject(i);
			ShoppingCartInfo result = new ShoppingCartInfo();
			result.setShopId(resultJson.getInt("shop_id"));
			result.setProductId(resultJson.getInt("product_id"));
			result.setProductTitle(resultJson.getString("product_title"));
			result.setPic(resultJson.getString("pic"));
			result.setWidth(resultJson.getInt("width"));
			result.setHeight(resultJson.getInt("height"));
			result.setTagPrice(resultJson.getDouble("tag_price"));
			result.setSalePrice(resultJson.getDouble("sale_price"));
			result.setNum(resultJson.getInt("num"));
			result.setBuyNum(resultJson.getInt("sale_num"));
			result.setShopName(resultJson.getString("shop_name"));
			searchResults.add(result);
		}
	}

	@Override
	public void onFooterViewClick() {
		if (loadState == -1) {
			loadState = 3;
			footerView.startLoading();
			loadDataFromServer();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Hot word taps search straight away without adding to the history; id is the grid
		// position.
		if (parent == hotWordGridView) {
			String key = ((SearchHotWord) hotWords.get((int) id)).getKeyWord();
			Logger.log(TAG, "key:" + key);
			if (loadState == -1) {
				loadState = 2;
				keyWord = key;
				page = 1;
				searchResults.clear();
				loadingDialog.show();
				loadDataFromServer();
			}
		} else if (recordListView.getVisibility() == View.VISIBLE && id >= 0) {
			// The header row holding grid and title has id -1, hence the id >= 0 test; otherwise
			// id indexes searchRecords.
			String key = ((SearchRecord) searchRecords.get((int) id)).getKeyWord();
			SearchRecord record = new SearchRecord(key, 1);
			// Same move-to-front as the search button; the title is not rechecked because the list
			// already has entries.
			if (!searchRecords.contains(record)) {
				searchRecordStore.saveRecord(record);
				searchRecords.add(0, record);
			} else {
				searchRecords.remove(record);
				searchRecordStore.saveRecord(record);
				searchRecords.add(0, record);
			}
			historyAdapter.notifyDataSetChanged();
			if (loadState == -1) {
				loadState = 2;
				keyWord = key;
				page = 1;
				searchResults.clear();
				loadingDialog.show();
				loadDataFromServer();
			}
		} else if (searchListView.getVisibility() == View.VISIBLE && view != footerView) {
			// 跳转到具体的商品信息页面
			Intent shopIntent = new Intent(getApplicationContext(), ProductDetail.class);
			// The footer row is excluded by the view test; id, not position, picks the row, and
			// ProductDetail gets its product and shop ids.
			shopIntent.putExtra("productId", ((ShoppingCartInfo) searchResults.get((int) id)).getProductId());
			shopIntent.putExtra("shopId", ((ShoppingCartInfo) searchResults.get((int) id)).getShopId());
			startActivity(shopIntent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtil.executeAsync(getApplicationContext(), TAG, "resume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppUtil.executeAsync(getApplicationContext(), TAG, "pause");
	}

}
