/*
 * Lets the user choose which discussion boards (discuzs) to subscribe to, browsing them under
 * category labels. onCreate takes one of two paths. With the firstLaunch extra it seeds
 * subscribedIds from preferences and requests the server, and then parseServerResponse and
 * firstGet fill the list and cache it to the database. Otherwise a ThreadPool task reads the
 * database cache and posts message 1 to MyHandler, which runs the UI updates. Tapping a subscribe
 * button toggles an id in subscribedIds and redraws the icons of every tracked row. Back, home or
 * the finish action call finishSubscribe, which reports the underscore-joined ids by broadcast or
 * by activity result when hasChangeSubscribe finds a change.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.CommunityLabelDao;
import com.zl.bulogame.dao.DiscuzDao;
import com.zl.bulogame.dao.MallAdvertDao;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.CommunityLabel;
import com.zl.bulogame.po.DiscuzModel;
import com.zl.bulogame.po.MallAdvertModel;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscuzSubscribe extends BaseActionBarActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, LoadingCover.OnCoverClickListener {

	static final String TAG = DiscuzSubscribe.class.getSimpleName();
	
	// 获取服务器端数据的状态，0 为首次加载，-1 为停止
	private int loadState = 0;
	
	// 服务器端返回的状态码
	private int resultCode = -1;
    
	/**
	 * Category id of the highlighted label. 0 stands for 全部, which shows every discuz. It is set
	 * by refreshLabelView from the "labelId" extra or by a label click.
	 */
	private int selectedCategoryId = 0;

	/**
	 * Label currently drawn with the pressed background, kept so the next label click can reset
	 * it; null until a label is selected.
	 */
	private TextView selectedLabelView;

	private LoadingCover loadingCover;
	
	private ScrollView labelScroll;
	
	private LinearLayout labelLayout;

	private LayoutInflater inflater;

	private ListView listView;

	private View netWarnView;
	
	private DisplayImageOptions displayOptions;
	
	/**
	 * Receives the response to the square request. onDestroy releases it, so a response that
	 * arrives later is ignored.
	 */
	private HttpHandler httpHandler;

    private PullAdapter pullAdapter;
    
    /**
     * Every row view the adapter has inflated. ListView recycles rows, so this set stays small,
     * and refreshSubscribeStatus walks it to redraw icons without rebinding the list.
     */
    private HashSet itemViews;
    
    private LinkedList pendingList;
    
    // 暂存正在操作“取消关注”的论坛
    private int pendingCancelId;
    
    private AsyncHttpClient httpClient;
    
	/**
	 * Read from the intent. It picks the server load over the cache and changes how
	 * hasChangeSubscribe decides.
	 */
	private boolean firstLaunch;
	
	MyHandler messageHandler;
	
	/**
	 * Subscribed discuz ids, each mapped to itself. Insertion order is kept, so
	 * buildSubscribeString lists ids in the order they were added.
	 */
	LinkedHashMap subscribedIds;
	
	/**
	 * Category labels, each a map with category_id, category_name, default_discuz and lists, where
	 * lists holds pipe-joined discuz ids.
	 */
	CommunityLabel labelInfo;
	
	CommunityLabelDao communityCache;
	
	/**
	 * Rows shown by PullAdapter. Only the UI thread changes it, and updateCategoryList may replace
	 * it with a new list.
	 */
	List discuzList;
	
	List labelViews;
	
	DiscuzDao discuzDao;
	
	/**
	 * 广告
	 */
	private List<MallAdvertModel> adList;
	/**
	 * 广告更新
	 */
	MallAdvertDao subscribeCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discuz_subscribe);
		Logger.log(TAG, "订阅onCreate");
		firstLaunch = getIntent().getBooleanExtra("firstLaunch", false);
		pullAdapter = new PullAdapter();
		httpHandler = new HttpHandler(this);
		httpClient = SingtonAsyncHttpClient.getInstance();
		pendingList = new LinkedList();
		inflater = getLayoutInflater();
		displayOptions = buildPictureOptions();
		discuzDao = new DiscuzDao(getApplicationContext());
		messageHandler = new MyHandler(this);
		itemViews = new HashSet();
		subscribedIds = new LinkedHashMap();
		labelInfo = new CommunityLabel();
		communityCache = new CommunityLabelDao(getApplicationContext());
		discuzList = new ArrayList();
		labelViews = new ArrayList();
		adList = new ArrayList();
		subscribeCache = new MallAdvertDao(getApplicationContext());
		// 监控页面
		actionBar.setTitle("订阅圈子");
		labelScroll = (ScrollView)findViewById(R.id.hs_label);
		labelLayout = (LinearLayout)findViewById(R.id.layout_label);
		listView = (ListView)findViewById(R.id.list);
		listView.setAdapter(pullAdapter);
		listView.setOnItemClickListener(this);
		netWarnView = findViewById(R.id.layout_net_warn);
		netWarnView.setOnClickListener(this);
		loadingCover = (LoadingCover)findViewById(R.id.layout_loading_cover);
		loadingCover.setOnCoverClickListener(this);
		loadingCover.onStart();
		if(firstLaunch){
			loadSubscribe();	
		}else{
			loadCacheFromDB();
		}
	}

	@Override
	protected void onDestroy() {
		// Releasing both handlers clears their activity reference, so an HTTP callback or DB
		// message that arrives after destruction returns early.
		super.onDestroy();
		httpHandler.release();
		messageHandler.release();
		itemViews.clear();
	}

	/**
	 * Rounded corners of 3dp, converted to pixels, and memory and disk caching. A stub shows while
	 * loading, and the fail image covers both errors and empty URIs.
	 */
	private DisplayImageOptions buildPictureOptions(){
		DisplayImageOptions options = new DisplayImageOptions.Builder()
													.resetViewBeforeLoading()
													.bitmapConfig(Bitmap.Config.ARGB_8888)
													.cacheInMemory()
													.cacheOnDisc()
													.showStubImage(R.drawable.ic_load_image_square_rounded_default)
													.showImageOnFail(R.drawable.ic_load_image_square_rounded_fail)
													.showImageForEmptyUri(R.drawable.ic_load_image_square_rounded_fail)
													.imageScaleType(ImageScaleType.EXACTLY)
													.displayer(new RoundedBitmapDisplayer(AppUtil.dipToPx(getApplicationContext(), 3.0F)))
													.build();
		return options;
	}
	
	/**
	 * Appends each key followed by "_": ids 3 then 8 give "3_8_", and an empty map gives "". This
	 * is the format loadSubscribe splits from the "key.join.discuz" preference, where split drops
	 * the trailing empty piece.
	 */
	private String buildSubscribeString(){
		StringBuilder builder = new StringBuilder();
		Iterator keyIterator = subscribedIds.keySet().iterator();
		while(keyIterator.hasNext()){
			builder.append(keyIterator.next() + "_");
		}
		return builder.toString();
	}
	
	/**
     * 剔除分类 id 为 20、19 的标签
     */
	final void filterLabels(List labelList){
    	List subscribeList = new ArrayList();
    	for(int i = 0; labelList != null && i < labelList.size(); i++){
    		if(20 == (Integer)((Map)labelList.get(i)).get("category_id") ||
    				19 == (Integer)((Map)labelList.get(i)).get("category_id")){
        		subscribeList.add(labelList.get(i));	
        	}
    	}
    	for(Map map : (List<Map>)subscribeList){
        	labelList.remove(map);	
        }
    }
	
    /**
     * A change is reported in one of two ways: a broadcast when the "sendEditBroadcast" extra is
     * true, or otherwise result code 100. Both carry discuzIds and firstLaunch. The screen
     * finishes in every case.
     */
    private void finishSubscribe(){
		if(hasChangeSubscribe()){
			if(getIntent().getBooleanExtra("sendEditBroadcast", false)){
				Intent intent = new Intent("com.zl.bulogame.jiankang.action.ACTION_EDIT_SUBSCRIBE_DISCUZS");
				intent.putExtra("discuzIds", buildSubscribeString());
				intent.putExtra("firstLaunch", firstLaunch);
    			sendBroadcast(intent);
			}else{
				Intent intent = new Intent();
				intent.putExtra("discuzIds", buildSubscribeString());
				intent.putExtra("firstLaunch", firstLaunch);
				setResult(100, intent);
			}
		}
		finish();
		
	}
	
	/**
	 * Uses the first label whose category_id matches and splits its lists string on "|": "3|8|"
	 * gives [3, 8]. Returns null when no label matches, as for 0 (全部), or when lists is null or
	 * empty. A non-numeric piece throws NumberFormatException.
	 */
	private int[] getDiscuzIds(int categoryId){
		Iterator<Map> iterator = labelInfo.getLabels().iterator();
		int ids[] = null;
		while(iterator.hasNext()){
			Map labelMap = iterator.next();
			if(categoryId != (Integer)labelMap.get("category_id")){
				continue;
			}
			String list = (String)labelMap.get("lists");
			if(list == null || "".equals(list)){
				break;
			}
			String[] array = list.split("\\|");
			ids = new int[array.length];
			for(int i = 0; i < array.length; i++){
				ids[i] = Integer.valueOf(array[i]);
			}
			break;
		}
		return ids;
	}


	/**
	 * The int is boxed for the lookup. A discuz counts as subscribed exactly when its key is
	 * present.
	 */
	private boolean isAttentionDiscuz(int discuzId){
		return subscribedIds.get(discuzId) != null;
	}

	/**
	 * Outside a first launch, no button tap means no change. On a first launch with nothing
	 * selected, it subscribes the first two listed discuzs, or fewer if the list is shorter: list
	 * [3, 5, 8] gives {3, 5}, and it returns true. This mutates subscribedIds, so finishSubscribe
	 * calls it before buildSubscribeString.
	 */
	private boolean hasChangeSubscribe(){
		if(isUnchanged && !firstLaunch){
			return false;
		}
		if(firstLaunch && subscribedIds.size() == 0){
			for(int i = 0; i < 2 && i < discuzList.size(); i++){
				subscribedIds.put(((DiscuzModel)discuzList.get(i)).getDiscuzId(), ((DiscuzModel)discuzList.get(i)).getDiscuzId());
			}
			return true;
		}
		// 数目不一致
		if(discuzList.size() != subscribedIds.size()){
			return true;
		}
		// 数目一致，但订阅有过改动
		if(discuzList.size() == subscribedIds.size() && isUnchanged == false){
			return true;
		}
		// Reached only on first launch with an unchanged, non-empty selection of the same size as
		// the list. A listed discuz that is not stored, or whose stored value is 0, counts as a change.
		Iterator iterator = discuzList.iterator();
		while(iterator.hasNext()){
			DiscuzModel detailData = (DiscuzModel)iterator.next();
			Object attention = subscribedIds.get(detailData.getDiscuzId());
			if(attention == null || (Integer)attention == 0){
				return true;
			}
		}
		return false;
	}

	/**
	 * Seeds subscribedIds from the preference string: "3_8_" gives {3, 8}. An empty preference
	 * leaves the map unchanged. Then it starts the server request, which needs loadState 0 to pick
	 * a URL.
	 */
	private void loadSubscribe() {
		String joinDiscuz = Prefs.getString("key.join.discuz", "");
		if(!"".equals(joinDiscuz) && !"".equals(joinDiscuz)){
			String[] idArray = joinDiscuz.split("_"); 
			for(int i = 0; i < idArray.length; i++){
				subscribedIds.put(Integer.valueOf(idArray[i]), Integer.valueOf(idArray[i]));
				Logger.log(TAG, "关注的id=" + Integer.valueOf(idArray[i]));
			}
		}
		loadDataFromServer();
	}
	
	/**
	 * Runs on a pool thread. subscribedIds is filled here, before message 1 is posted, and the
	 * message carries the cached discuzs under "discuz" and the filtered labels under "head". The
	 * local labelInfo shadows the field, which is only assigned in the handler. A JSONException
	 * posts 103, which falls back to the server.
	 */
	private void loadCacheFromDB(){
		ThreadPool.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				CommunityLabel labelInfo;
				try {
					String joinDiscuz = Prefs.getString("key.join.discuz", "");
					if(!"".equals(joinDiscuz) && !"".equals(joinDiscuz)){
						String[] idArray = joinDiscuz.split("_"); 
						for(int i = 0; i < idArray.length; i++){
							subscribedIds.put(Integer.valueOf(idArray[i]), Integer.valueOf(idArray[i]));
							Logger.log(TAG, "关注的id=" + Integer.valueOf(idArray[i]));
						}
					}
					labelInfo = communityCache.loadLabel();	
					filterLabels(labelInfo.getLabels());
					Map params = new HashMap();
					params.put("discuz", discuzDao.loadAllDiscuzs());
					params.put("head", labelInfo);
					Message message = messageHandler.obtainMessage(1);
					message.obj = params;
					message.sendToTarget();
					Logger.log(TAG, "订阅读取数据库完毕");
				} catch (JSONException e) {
					Logger.log(e);
					messageHandler.sendEmptyMessage(103);
				}
			}
		});
	}
	
	
	
	private void saveCache2DB(){
		// The copy is made on the calling thread, so later changes to discuzList don't change what
		// gets saved. Each table is cleared before it is saved. The ad cache for interface 2 is
		// deleted, the same value parseServerResponse passes for ads.
		final List savedDiscuzs = new ArrayList(discuzList);
		ThreadPool.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					Logger.log(TAG, "缓存社区数据库");
					discuzDao.clearDiscuzs();
					discuzDao.saveDiscuzs(savedDiscuzs);
					communityCache.clearLabels();
					communityCache.saveLabel(labelInfo);
					subscribeCache.deleteByInterface(2);
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
		});		
	}
	

	/**
	 * Used for the 全部 label. Message 104 replaces discuzList with every cached discuz.
	 */
	private void loadAllDiscuzFromDB(){
		ThreadPool.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					Message message = messageHandler.obtainMessage(104);
					message.obj = discuzDao.loadAllDiscuzs();
					message.sendToTarget();
				} catch (JSONException e) {
					Logger.log(e);
				}
			}
		});
	
	}
	
	/**
	 * Keeps discuzList order and drops discuzs not in the selected category. For example, ids {8,
	 * 3} and list [3, 5, 8] give [3, 8]. The field is replaced by a new list, which the adapter
	 * reads on each call. With 全部 selected (category 0) every discuz stays.
	 */
	private void updateCategoryList(){
		if(selectedCategoryId == 0){
			return;
		}
		List newList = new ArrayList();
		int[] ids = getDiscuzIds(selectedCategoryId);
		Iterator iterator = discuzList.iterator();
		while(iterator.hasNext()){
			DiscuzModel discuz = (DiscuzModel)iterator.next();
			// When getDiscuzIds returns null, the inner loop never runs and the list becomes
			// empty.
			for(int i = 0; ids != null && i < ids.length; i++){
				if(discuz.getDiscuzId() == ids[i]){
					newList.add(discuz);
				}
			}
		}
		discuzList = newList;
	}
	
	/**
	 * Loads each id in the order given, so rows follow the category's lists order rather than the
	 * cached order, and posts the result as message 104.
	 */
	private void loadSpecifiedDiscuzFromDB(final int... discuzIds){
		ThreadPool.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					List data = new ArrayList();
					for(int i = 0; discuzIds != null && i < discuzIds.length; i++){
						data.add(discuzDao.loadDiscuz(discuzIds[i]));
					}
					Message message = messageHandler.obtainMessage(104);
					message.obj = data;
					message.sendToTarget();
				} catch (JSONException e) {
					Logger.log(e);
				}
			}
		});
	
	}
	
	/**
	 * 获取服务器数据
	 */
	private void loadDataFromServer(){
		
		// Without a network, only the first load (state 0) shows the failed cover. State -1 then
		// lets onCoverClick retry.
		if(!AppUtil.isNetworkAvailable(this)){
			switch(loadState){
				case 0:
					loadingCover.onFailed();
					break;	
			}
			loadState = -1;
			return;
		} 
		String url = null;
		// Only state 0 maps to a URL, so callers must reset loadState to 0 before calling.
		switch(loadState){
			case 0:
				url = "http://api.example/invitaion/get_square";
				break;
		}
		// The cookie store from Global is applied before each request, so the request carries its
		// cookies; the response goes to httpHandler.
		httpClient.setCookieStore(Global.get().getCookie());  
		httpClient.get(url, httpHandler);
		Logger.log(TAG, "url=" + url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_left:
				finishSubscribe();
				break;
			case R.id.layout_net_warn:
				netWarnView.setVisibility(View.GONE);
				loadState = 0;
				loadDataFromServer();
				break;	
			// Label tags hold category ids, with 0 for 全部. A click on the already selected
			// category does nothing. Otherwise the highlight moves and the list reloads from the
			// database, arriving as message 104.
			case R.id.tv_label:
				if(selectedCategoryId != (Integer)v.getTag()){
					selectedCategoryId = (Integer)v.getTag();
					if(selectedLabelView != null){
						selectedLabelView.setBackgroundResource(R.drawable.transparent_background);
					}
					((TextView)v).setBackgroundResource(R.drawable.bg_subscribe_label_pressed);
					selectedLabelView = (TextView)v;
					if(selectedCategoryId == 0){
						loadAllDiscuzFromDB();
					}else{
						loadSpecifiedDiscuzFromDB(getDiscuzIds(selectedCategoryId));
					}
				}	
				break;
			// Marks the selection as changed for hasChangeSubscribe, flips membership, then
			// redraws every tracked row's icon rather than rebinding the list.
			case R.id.iv_subscribe:
				isUnchanged = false;
				int discuzId = (Integer)v.getTag();
				if(isAttentionDiscuz(discuzId) == false){
					subscribedIds.put(discuzId, discuzId);	
				}else{
					subscribedIds.remove(discuzId);
				}
				refreshSubscribeStatus();
				break;
		}
	}
	
	@Override
	public void onCoverClick() {
		if(loadState == -1){
			loadState = 0;
			netWarnView.setVisibility(View.GONE);
			loadingCover.onStart();
			loadDataFromServer();
		}
	}
	
	/**
	 * 订阅论坛列表的适配器
	 */
	private class PullAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return discuzList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.discuz_subscribe_item, null);
				holder = new ViewHolder();
				holder.iconView = (ImageView)convertView.findViewById(R.id.iv_icon);
				holder.nameView = (TextView)convertView.findViewById(R.id.tv_name);
				holder.subscribeButton = (ImageView)convertView.findViewById(R.id.iv_subscribe);
				holder.subscribeButton.setOnClickListener(DiscuzSubscribe.this);
				holder.countView = (TextView)convertView.findViewById(R.id.tv_invitation_count);
				convertView.setTag(holder);
				itemViews.add(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			DiscuzModel discuz = (DiscuzModel)(discuzList.get(position));
			holder.subscribeButton.setTag(discuz.getDiscuzId());
			holder.nameView.setText(discuz.getDiscuzName());
			holder.countView.setText("主题数 " + discuz.getInvitationCount());
			ImageLoader.getInstance().displayImage(discuz.getDiscuzIcon(), holder.iconView, displayOptions);
			if(isAttentionDiscuz(discuz.getDiscuzId()) == true){
				((ViewHolder)convertView.getTag()).subscribeButton.setImageResource(R.drawable.ic_subscribe_delete);
			}else{
				((ViewHolder)convertView.getTag()).subscribeButton.setImageResource(R.drawable.ic_subscribe_add);
			}
			return convertView;
		}
	}
	
	static class ViewHolder{
		ImageView iconView;
		ImageView subscribeButton;
		TextView nameView;
		TextView countView;
	}


	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long id) {
		DiscuzModel discuz = (DiscuzModel)discuzList.get((int)id);
		if(discuz.getDiscuzId() == 39){
			Intent intent = new Intent(getApplicationContext(), SecretCommunity.class);
			intent.putExtra("name", ((DiscuzModel)discuzList.get((int)id)).getDiscuzName());
			startActivity(intent);
		}else{
			Intent intent = new Intent(DiscuzSubscribe.this, GameDiscuz.class);
			intent.putExtra("discuzId", discuz.getDiscuzId());
			intent.putExtra("name", discuz.getDiscuzName());
			intent.putExtra("sign", ((DiscuzModel)discuzList.get((int)id)).getSign());
			intent.putExtra("invitationCount", ((DiscuzModel)discuzList.get((int)id)).getInvitationCount());
			intent.putExtra("icon", ((DiscuzModel)discuzList.get((int)id)).getDiscuzIcon());
			startActivity(intent);
		}
		
	}
	
	/**
	 * Created in onCreate, so messages are handled on the main thread, where all view and list
	 * updates happen. The activity reference is nulled by release.
	 */
	static class MyHandler extends Handler{
		
		private DiscuzSubscribe activity;
		
		public MyHandler(DiscuzSubscribe activity){
			this.activity = activity;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if(activity == null){
				return;
			}
			switch(msg.what){
				// 数据库读取完毕
				case 1:{
					Map params = (Map)msg.obj;
					activity.discuzList.clear();
					activity.labelInfo = (CommunityLabel)params.get("head");
					// Nothing opens this screen with firstLaunch, so with no labels cached yet it loads
					// from the server as a first launch does, into the empty list.
					if(activity.labelInfo.getLabels().size() <= 0){
						activity.loadSubscribe();
						break;
					}
					// refreshLabelView runs first because it may set selectedCategoryId from the
					// "labelId" extra, and updateCategoryList then uses that id to narrow the
					// list.
					activity.discuzList.addAll((Collection)params.get("discuz"));
					activity.refreshLabelView();
					activity.updateCategoryList();
					activity.pullAdapter.notifyDataSetChanged();
					activity.loadingCover.onFinish();
					break;
				}
				case 101:{
					activity.refreshSubscribeStatus();
					break;
				}
				case 102:{
					activity.refreshCancelSubscribeStatus();
					break;
				}
				case 103:{
					activity.loadDataFromServer();
					break;
				}
				// 更新论坛列表
				case 104:{
					// Replaces the rows in place with the list a DB task loaded, either all
					// discuzs or one category's.
					activity.discuzList.clear();
					activity.discuzList.addAll((Collection)msg.obj);
					activity.pullAdapter.notifyDataSetChanged();
					break;
				}
			}
		}	
		
		public void release(){
			activity = null;
		}
	}
	
	/**
	 * Holds the activity in a field so release can cut the link and turn late callbacks into
	 * no-ops.
	 */
	private static class HttpHandler extends JsonHttpResponseHandler{

		private DiscuzSubscribe activity;
		
		public HttpHandler(DiscuzSubscribe activity){
			this.activity = activity;
		}
		
		public void release(){
			activity = null;
		}
		
		@Override
		public void onStart() {
			
		}
		
		@Override 
		public void onSuccess(int statusCode, Header[] headers,JSONObject jsonObject) {
			if(activity == null){
				return;
			}
			// An exception while parsing skips done here and goes through onFailure instead. That
			// sets resultCode to 1, so firstGet shows the network warning.
			try {
				switch (activity.loadState) {
				case 0:
					activity.parseServerResponse(jsonObject);
					break;
				}
				done();
			} catch (Exception e) {
				Logger.log(e);
				onFailure(e, "");
			}
		}

		@Override
		public void onFailure(Throwable e, String errorResponse) {
			Logger.log(e);
			if(activity == null){
				return;
			}
			activity.resultCode = 1;
			done();
		}
		// async-http 1.4.4 calls onFinish before onSuccess/onFailure; this runs after them instead
		void done() {
			if(activity == null){
				return;
			}
			// After firstGet, loadState becomes -1 and resultCode -1, so a new request needs a
			// retry path to set loadState back to 0.
			switch (activity.loadState) {
			case 0:
				activity.firstGet();
				break;
			default:
				break;
			}
			activity.loadState = -1;
			activity.resultCode = -1;
		}

	}
	
	/**
	 * A ret of 0 means success; any other value leaves labels and rows untouched and lets firstGet
	 * decide. Each category's lists array is joined as "3|8|", the format getDiscuzIds splits.
	 * Discuzs are appended to the discuzList field; the local JSONArray shadows it, hence
	 * this.discuzList. A missing key throws JSONException.
	 */
	private void parseServerResponse(JSONObject jsonObject) throws JSONException{
		String msg = jsonObject.getString("msg");
		resultCode = jsonObject.getInt("ret");
		Logger.log(TAG, "社区服务器reqStatus = " + resultCode);
		Logger.log(TAG, "社区服务器msg = " + msg);
		if(resultCode == 0){
			jsonObject = jsonObject.getJSONObject("result");
			List labelList = new ArrayList();
			JSONArray categoryList = jsonObject.getJSONArray("categories");
			for(int i = 0; i < categoryList.length(); i++){
				JSONObject category = categoryList.getJSONObject(i);
				Map labelMap = new HashMap();
				labelMap.put("category_id", category.getInt("category_id"));
				labelMap.put("category_name", category.getString("category_name"));	
				labelMap.put("default_discuz", category.getString("default_discuz"));
				StringBuilder builder = new StringBuilder();
				JSONArray discuzIds = category.getJSONArray("lists");
				for(int j = 0; j < discuzIds.length(); j++){
					builder.append("" + discuzIds.getInt(j) + "|");
				}
				labelMap.put("lists", builder.toString());
				labelList.add(labelMap);
				Logger.log(TAG, "关注"+builder.toString());
			}
			labelInfo.setLabels(labelList);
			// 广告
			adList.clear();
			JSONArray adArrays = jsonObject.getJSONArray("discuz_ad");
			adList.addAll(MallAdvertModel.parseArray(adArrays, 2));			
			JSONArray discuzList = jsonObject.getJSONArray("discuz_lists");
			for(int i = 0; i < discuzList.length(); i++){
				JSONObject discuzObject = discuzList.getJSONObject(i);
				DiscuzModel discuz = new DiscuzModel();
				discuz.setDiscuzIcon(discuzObject.getString("discuz_icon"));
				discuz.setDiscuzId(discuzObject.getInt("discuz_id"));
				discuz.setDiscuzName(discuzObject.getString("discuz_name"));
				discuz.setInvitationCount(discuzObject.getInt("tie_counts"));
				discuz.setCategoryId(discuzObject.getInt("category_id"));
				discuz.setSign(discuzObject.getString("board_mood"));
				JSONArray users = discuzObject.getJSONArray("face_lists");
				List userList = new ArrayList();
				for(int j = 0; j < users.length(); j++){
					JSONObject user = users.getJSONObject(j);
					Map userMap = new HashMap();
					userMap.put("user_id", user.getInt("user_id"));
					userMap.put("face", user.getString("face"));
					userList.add(userMap);
				}
				discuz.setUsers(userList);
				this.discuzList.add(discuz);
			}
		}
	}
	
	/**
	 * Code 0 shows the list, removes the cover and caches the data. Codes 2 and 4 change nothing
	 * on screen. Any other code, including the 1 set by onFailure, shows the network warning and
	 * the failed cover.
	 */
	private void firstGet(){
		switch(resultCode){
			case 0:
				pullAdapter.notifyDataSetChanged();
				loadingCover.onFinish();
				saveCache2DB();
				break;	
			case 2:
			case 4:
				break;	
				
			default:
				netWarnView.setVisibility(View.VISIBLE);
				loadingCover.onFailed();
				break;	
		}
	}
	
	
	/**
	 * Rebuilds the strip. Each label is a 66dp row tagged with its category id, and the label
	 * matching the "labelId" extra (default -1) is preselected. 全部, tagged 0, is appended last and
	 * is not added to labelViews. With no labels it leaves the strip as it is.
	 */
	private void refreshLabelView(){
		if(labelInfo.getLabels().size() <= 0){
			return;
		}
		labelViews.clear();
		labelLayout.removeAllViews();
		for(int i = 0; i < labelInfo.getLabels().size(); i++){
			TextView view = (TextView)inflater.inflate(R.layout.game_discuz_label, null);
			labelLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.dipToPx(getApplicationContext(), 66.0F)));
			view.setText((String)((Map)labelInfo.getLabels().get(i)).get("category_name"));
			view.setTag(((Map)labelInfo.getLabels().get(i)).get("category_id"));
			view.setOnClickListener(this);
			if((Integer)view.getTag() == getIntent().getIntExtra("labelId", -1)){
				selectedCategoryId = (Integer)view.getTag();
				view.setBackgroundResource(R.drawable.bg_subscribe_label_pressed);
				selectedLabelView = view;
			}
			labelViews.add(view);
		}
		TextView allLabel = (TextView)inflater.inflate(R.layout.game_discuz_label, null);
		allLabel.setText("全部");
		labelLayout.addView(allLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.dipToPx(getApplicationContext(), 66.0F)));
		allLabel.setTag(0);
		allLabel.setOnClickListener(this);
		labelScroll.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The button tag holds the discuz id bound in getView. Each tracked row shows the delete icon
	 * when that id is subscribed and the add icon otherwise.
	 */
	private void refreshSubscribeStatus(){
		Iterator iterator = itemViews.iterator();
		while(iterator.hasNext()){
			View itemView = (View)iterator.next();
			if(isAttentionDiscuz((Integer)((ViewHolder)itemView.getTag()).subscribeButton.getTag()) == true){
				((ViewHolder)itemView.getTag()).subscribeButton.setImageResource(R.drawable.ic_subscribe_delete);
			}else{
				((ViewHolder)itemView.getTag()).subscribeButton.setImageResource(R.drawable.ic_subscribe_add);
			}
		}
	}
	
	/**
	 * Only the row showing pendingCancelId switches to the add icon. subscribedIds is left
	 * untouched.
	 */
	private void refreshCancelSubscribeStatus(){
		Iterator iterator = itemViews.iterator();
		while(iterator.hasNext()){
			View itemView = (View)iterator.next();
			int discuzId = (Integer)((ViewHolder)itemView.getTag()).subscribeButton.getTag();
			if(pendingCancelId == discuzId){
				((ViewHolder)itemView.getTag()).subscribeButton.setImageResource(R.drawable.ic_subscribe_add);	
			}
		}
	}
	
	/**
	 * True until a subscribe button is tapped; hasChangeSubscribe reads it.
	 */
	private boolean isUnchanged = true;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:	
				finishSubscribe();
				result = true;
				break;		
		}
		return result == true ? result : super.onKeyDown(keyCode, event);
	}
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	        return true;
	 }
	    
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finishSubscribe();
				break;	
			case R.id.action_finish:
				finishSubscribe();
				break;	
			default:
				return super.onOptionsItemSelected(item);						
		}
		return true;
	}
	
}
