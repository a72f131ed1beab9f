/*
 * Shows essence tabs in a ViewPager, one SecondaryFragment per visible label, loading labels from
 * a local cache, the server, or both. The status field drives the flow: loaders set it, and
 * initDataFinish reads it to decide whether to refresh, rebuild or just show pages. Cache reads
 * and writes run on the shared thread pool and hand back to the UI thread. There, filter drops
 * hidden labels before initDataFinish builds or rebuilds the pages. Tab titles and pages both come
 * from the shared labels list, so they match only when pages are rebuilt after each change to it.
 */
package com.zl.bulogame.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.SecondaryLabelDao;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.SecondaryLabel;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.widget.CustomActionbar;
import com.zl.bulogame.widget.EssenceWindow;
import com.zl.bulogame.widget.PagerSlidingTabStrip;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SecondaryActivity extends FragmentActivity implements View.OnClickListener{
	
	private CustomActionbar actionBar;
	PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;
	private LoadingCover loadingCover;
	private Button expandButton;
	
	private PagerAdapter pagerAdapter;
	SecondaryLabelDao loader;
	ArrayList<SecondaryLabel> labels = new ArrayList<SecondaryLabel>();
	/**
	 * Index of the selected page; kept across fragment rebuilds so the same tab is shown again.
	 */
	int currentPage;
	// 0: 显示缓存后再从服务器刷新, 1: 请求中, 2: 缓存已更新, 3: 完成
	public int status = 3;
	private AsyncHttpClient httpClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_secondary);
		
		initView();
	}
	
	private void initActionBar() {
		actionBar = (CustomActionbar)findViewById(R.id.myActionBar);
		actionBar.setTitle("健康精华");
		actionBar.setDisplayHomeAsUpEnabled(false);
	}
	
	private void initView() {
		initActionBar();
		findViews();
		setListeners();
		
		httpClient = SingtonAsyncHttpClient.getInstance();
		
		httpClient.setCookieStore(Global.get().getCookie());

		loader = new SecondaryLabelDao(this);
		
		// Seconds since the epoch of the last successful server load; -1 means never loaded.
		long key = Prefs.getLong("key_essence_update_timestamp", -1L);

		if (key == -1) {
			loadDataFromServer();
		}else{
			long now = System.currentTimeMillis() / 1000;
			long time = now - key;
			// Example: saved 1000, now 8200 gives 7200 seconds, the limit, so the cache is shown
			// first and status 0 makes initDataFinish refresh from the server. A younger cache is
			// shown with status left at 3 and no request.
			if (time >= 7200L) {
				status = 0;
				loadDataFormCache();
			}else{
				loadDataFormCache();
			}
		}

		
	}
	
	private void findViews() {
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		viewPager = (ViewPager) findViewById(R.id.mViewPager);
		loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
		expandButton = (Button) findViewById(R.id.btnExpand);
	}
	
	private void setListeners() {
		expandButton.setOnClickListener(this);
	}

	/**
	 * Holds fragments in the same order as labels, so getPageTitle can read titles straight from
	 * the outer labels list.
	 */
	private class PagerAdapter extends FragmentPagerAdapter{
		
		FragmentManager fragmentManager;
		ArrayList<Fragment> fragments;

		public PagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
			super(fm);
			fragmentManager = fm;
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return labels.get(position).getTag_name();
		}
		/**
		 * 清除并销毁所有Fragment
		 * @param fragments
		 */
		public void setFragments(ArrayList<Fragment> fragments) {
			// Old fragments are removed and the transaction run at once, because
			// FragmentPagerAdapter finds fragments by a position-based tag and would otherwise
			// reattach the old ones instead of calling getItem.
			if(this.fragments != null){
				FragmentTransaction ft = fragmentManager.beginTransaction();
				for(Fragment f : this.fragments){
					ft.remove(f);
				}
				ft.commit();
				fragmentManager.executePendingTransactions();
			}
			this.fragments = fragments;
			notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE for every item makes the ViewPager drop and recreate all
			// pages after notifyDataSetChanged.
			return POSITION_NONE;
		}
		
	}
	
	@SuppressWarnings("deprecation")
	final void initDataFinish(){
		// The adapter and tab strip are set up only on the first call; later calls reuse them.
		if(pagerAdapter == null){
			pagerAdapter = new PagerAdapter(getSupportFragmentManager(), createFragments());
			viewPager.setAdapter(pagerAdapter);
			tabStrip.setOnPageChangeListener(pageChangeListener);
			tabStrip.setViewPager(viewPager);
			tabStrip.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_34_px));
			tabStrip.setTextColor(Color.parseColor("#666666"));
			
		}
		
		// Status 0: cached pages stay visible while a server refresh starts, and the code goes on
		// to select the page and hide the cover.
		if(status == 0){
			loadDataFromServer();
		}else if(status == 2){
			// Status 2: fresh server data was cached, so pages are rebuilt from the new labels and
			// the flow ends at status 3.
			pagerAdapter.setFragments(createFragments());
			status = 3;
			viewPager.setCurrentItem(currentPage);
			pageChangeListener.onPageSelected(currentPage);
			loadingCover.onFinish();
			return;
		}
		
		viewPager.setCurrentItem(currentPage);
		// Called directly because setCurrentItem on the page already shown reports no selection,
		// and the tab colours must still be set.
		pageChangeListener.onPageSelected(currentPage);
		
		loadingCover.onFinish();
		
	}
	
	
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		TextView currentTab;
		@Override
		public void onPageSelected(int position) {
			currentPage = position;
			if(currentTab != null){
				currentTab.setTextColor(Color.parseColor("#666666"));
			}
			// The previous tab is greyed before the selected one turns green, so only one tab is
			// highlighted at a time.
			currentTab =  (TextView) tabStrip.getSelectTabView();
			currentTab.setTextColor(Color.parseColor("#74a83c"));
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		
		@Override
		public void onPageScrollStateChanged(int state) {}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnExpand:
			EssenceWindow window = new EssenceWindow(SecondaryActivity.this);
			window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			break;

		default:
			break;
		}
		
	}
	
	
	private void loadDataFormCache() {
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				List<SecondaryLabel> list = loader.loadAll();
				if (list != null) {
					// Cached labels are appended to the current list; the UI thread then filters
					// them, and an empty result falls back to the server.
					labels.addAll(list);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						filter();
						if (labels.size() == 0) {
							loadDataFromServer();
						} else {
							initDataFinish();
						}
					}
				});
			
			}
		});
	}
	
	public void loadDataFromServer() {
		httpClient.post("http://api.example/index.php/essence_recommend/get_all_list", responseHandler);
	}
	
	private JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

		@Override
		public void onStart() {
			status = 1;
		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			if (response != null) {
				Log.e("content", response.toString());
				try {
					JSONArray result = response.getJSONArray("result");
					// The list is replaced, not merged, so cached labels shown earlier give way to
					// the server's set.
					labels = SecondaryLabel.parseArray(result);
					
					cacheData(labels);
					
					// Written only after parsing succeeds, in seconds to match the age check in
					// initView.
					Prefs.putLong("key_essence_update_timestamp",
							System.currentTimeMillis() / 1000);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(Throwable e) {
		}

		@Override
		public void onFinish() {	
			
		}
	};
	
	final void cacheData(final ArrayList<SecondaryLabel> list){
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// The cache is cleared before saving, so it holds only the latest server set.
				loader.clearAll();
				
				loader.saveAll(list);
				
				// Runs after saveAll and empties each label's nested list in labels, so only the
				// label fields stay in memory.
				release();
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							filter();

							// Status 2 tells initDataFinish to rebuild the pages instead of only
							// selecting one.
							status = 2;
							
							initDataFinish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}
	
	final void release(){
		for(SecondaryLabel sl : labels){
			if(sl.getList() != null && sl.getList().size() > 0){
				sl.getList().clear();
			}
		}
	}
	
	final void filter(){
		Iterator<SecondaryLabel> iterator = labels.iterator();
		while(iterator.hasNext()){
			// Labels with is_show 0 are removed through the iterator, which avoids a
			// ConcurrentModificationException during the loop.
			if(iterator.next().is_show == 0){
				iterator.remove();
			}
		}
	}
	
	 
	 private ArrayList<Fragment> createFragments(){
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		for (SecondaryLabel sl : labels) {
			// One fragment per label in list order, so page i matches the title at labels index i.
			fragments.add(SecondaryFragment.getInstance(sl.getTag_id()));
		}
		
		return fragments;
	 }

}
