/*
 * Shows the community tab: a pull-to-refresh list whose header holds an auto-scrolling advert
 * pager and a row of category labels, and whose body lists either recommended-post adverts or the
 * discussion boards of the selected category. On creation, cached categories, boards and adverts
 * are read from the local DAOs on a pool thread and handed to MyHandler on the main thread, which
 * fills the shared lists, builds the header and then asks the server for fresh data. A successful
 * server response replaces those lists, writes them back to the database and picks the list
 * adapter again through handleAdapter. Subscription changes arrive by activity result or
 * broadcast, are stored in Prefs and start a new server load, while selectedLabelId decides which
 * adapter and which boards are shown.
 */
package com.zl.bulogame.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.CommunityCategoryDao;
import com.zl.bulogame.dao.DiscuzDao;
import com.zl.bulogame.dao.MallAdvertDao;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.CommunityCategory;
import com.zl.bulogame.po.DiscuzModel;
import com.zl.bulogame.po.MallAdvertModel;
import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.response.CommunityIndexHandler;
import com.zl.bulogame.response.LoadMode;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.ui.adapter.RecommendAdapter;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.FaceTextUtils;
import com.zl.bulogame.util.LoadMoreAdapter;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ViewHolder;
import com.zl.bulogame.widget.PageIndicator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts one instance of each listener role: pager callbacks steer the advert marquee, clicks
 * handle adverts, subscription buttons and category labels, item clicks open a recommended post or
 * a board, pull-to-refresh and the loading cover both reload from the server, and Observer
 * receives EventCenter messages.
 */
public class FragmentCommunityV2 extends Fragment implements ViewPager.OnPageChangeListener,
		View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener,
		LoadingCover.OnCoverClickListener, Observer {

	static final String TAG = FragmentCommunityV2.class
			.getSimpleName();

	/**
	 * The wrapped ListView gets headView and footerView before any adapter is set, so its adapter
	 * is always a HeaderViewListAdapter; onItemClick and handleAdapter cast to that type.
	 */
	PullToRefreshListView listView;
	LoadingCover loadingCover;
	/**
	 * Shown by the HTTP handler's onOffline callback.
	 */
	OfflineView offlineView;

	private View headView;
	/* 广告轮播 */
	ViewPager advertPager;
	private PageIndicator pageIndicator;
	private View footerView;

	/**
	 * Holds one TextView per category, each tagged with its Integer category id; the tags are how
	 * onClick, refreshHeadView and refreshToolBar find the selected label.
	 */
	private LinearLayout toolbarLayout;
	
	/**
	 * Toggled open or closed by the quick-navigate menu item.
	 */
	private QuickNavigateWidget quickNavigate;
	/**
	 * Stays null until setActionBar runs, and checkHasUnreadMessage does nothing while it is null.
	 */
	private TextView unreadBadge;
	
	private LayoutInflater inflater;

	/**
	 * Both receivers are registered on the application context in onCreate and unregistered in
	 * onDestroy, so they keep receiving while the view is destroyed and recreated.
	 */
	private EditSubscribeReceiver editSubscribeReceiver;
	private ZipDownloadReceiver zipDownloadReceiver;
	
	
	/* 广告 */
	AdvertFragmentAdapter advertAdapter;

	/**
	 * 0 means the marquee moves forward, 1 means backward; onPageSelected flips it at either end
	 * of the pager.
	 */
	int scrollDirection = 0;
	/**
	 * Last page reported by onPageSelected; advertRunnable steps it by one before passing it to
	 * setCurrentItem.
	 */
	int advertPosition;

	/**
	 * The application context is used for DAOs, receivers, image views and intents, so none of
	 * them hold on to the activity.
	 */
	Context appContext;
	CommunityCategoryDao categoryManager;
	DiscuzDao discuzDao;
	MallAdvertDao advertManager;

	/**
	 * Main-thread handler that receives cached data and icon-refresh messages from pool threads
	 * and also runs advertRunnable.
	 */
	MyHandler handler;

	/**
	 * The first step fires 2000 ms later; advertRunnable then reposts itself. onStart calls this
	 * and onStop removes the callback, so the marquee only runs while the fragment is started.
	 */
	private void startAdvertMarquee() {
		handler.postDelayed(advertRunnable, 2000L);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Every list, adapter and DAO is created here because onCreateView calls init, which
		// starts loadCacheFromDB and reads them all. appContext is assigned before
		// buildIconOptions and buildAdapter, which both read it.
		super.onCreate(savedInstanceState);
		Logger.log(TAG, TAG + " onCreate");
		
		setHasOptionsMenu(true);
		// update acts on types 102 and 106 only; a 103 message reaches update but matches neither
		// branch.
		EventCenter.getInstance().register(103, this);
		EventCenter.getInstance().register(102, this);
		EventCenter.getInstance().register(106, this);
		// 20 dp in pixels, passed to CommunityIndexHandler and to FaceTextUtils.buildFaceText when
		// rendering the latest post text.
		paddingPx = AppUtil.dipToPx(getActivity(), 20);
		advertFragments = new ArrayList<FragmentCommunityV2.AdvertFragment>();
		advertAdapter = new AdvertFragmentAdapter(getChildFragmentManager());
		advertViews = new ArrayList<ImageView>();
		pictureOptions = buildPictureOptions();
		appContext = getActivity().getApplicationContext();
		categoryManager = new CommunityCategoryDao(appContext);
		discuzDao = new DiscuzDao(appContext);
		discuzList = new ArrayList<DiscuzModel>();
		advertList = new ArrayList<MallAdvertModel>();
		advertManager = new MallAdvertDao(appContext);
		handler = new MyHandler(this);
		categoryList = new ArrayList<CommunityCategory>();
		tabAdvertAdapter = new RecommendAdapter(appContext);
		iconOptions = buildIconOptions();
		discuzAdapter = buildAdapter();

		editSubscribeReceiver = new EditSubscribeReceiver();
		appContext.registerReceiver(editSubscribeReceiver, new IntentFilter(
				"com.zl.bulogame.jiankang.action.ACTION_EDIT_SUBSCRIBE_DISCUZS"));
		zipDownloadReceiver = new ZipDownloadReceiver();
		appContext.registerReceiver(zipDownloadReceiver, new IntentFilter(
				"com.zl.bulogame.jiankang.action.ACTION_ZIP_DOWNLOAD_COMPLETE"));
		setHasOptionsMenu(true);
		Logger.log(TAG, "像素 = "+getResources().getDimensionPixelSize(R.dimen.bigSize));
	}
	
	/**
	 * Kept across view destruction: onCreateView inflates and runs init only the first time, and
	 * later calls return this same view with its header, adapters and listeners intact.
	 */
	private View rootView; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.log(TAG, TAG + " onCreateView");
			if (rootView == null){
			Logger.log(TAG,"convertView is null, init the whole elements");
			// Inflate the layout for this fragment
			rootView = inflater.inflate(R.layout.fragment_community_v2,
					container, false);
			init(inflater);
		}
			return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.log(TAG, TAG + " onDestory");
		// Unregisters everything onCreate registered; handler.release clears its host, so a cache
		// message still queued afterwards is dropped instead of touching this fragment.
		appContext.unregisterReceiver(editSubscribeReceiver);
		appContext.unregisterReceiver(zipDownloadReceiver);
		EventCenter.getInstance().unregister(103, this);
		EventCenter.getInstance().unregister(102, this);
		EventCenter.getInstance().unregister(106, this);
		handler.release();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Logger.log(TAG, TAG + " onDestroyView");
		
		((ViewGroup) rootView.getParent()).removeView(rootView);
		for (int i = 0; i < advertFragments.size(); i++) {
			advertFragments.get(i).release();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Logger.log(TAG, TAG + " onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the board list and refreshes the badge because the unread count in Prefs may
		// have changed while another screen was showing.
		discuzAdapter.notifyDataSetChanged();
		checkHasUnreadMessage();
		Logger.log(TAG, TAG + " onResume");
	}
	/**
	 * Installs a custom action bar view on the host activity, which must be a
	 * BaseActionBarActivity, and captures unreadBadge. Tapping the message area without a
	 * logged-in user moves the host Plaza pager to page 4; with a user it opens Dynamic.
	 */
	public void setActionBar() {
		LayoutInflater mInflater = getActivity().getLayoutInflater();
		ActionBar actionBar = ((BaseActionBarActivity)getActivity()).actionBar;
		View actionbarCustomView = mInflater.inflate(
				R.layout.home_actionbar_layout2, null);
		TextView title = (TextView) actionbarCustomView
				.findViewById(R.id.tv_actionbar_title);
		title.setText("生活圈");
		RelativeLayout unreaddynamic = (RelativeLayout) actionbarCustomView
				.findViewById(R.id.rl_item_message);
		unreadBadge = (TextView) actionbarCustomView
				.findViewById(R.id.tv_discovery);
		checkHasUnreadMessage();
		unreaddynamic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Global.get().getUserinfo() == null) {
					((Plaza)getActivity()).pager.setCurrentItem(4);
				} else {
					startActivity(new Intent(getActivity(), Dynamic.class));
				}
			}
		});

		actionBar.setCustomView(actionbarCustomView);
	}
	@Override
	public void onStart() {
		super.onStart();
		Logger.log(TAG, TAG + " onStop");
		// Pairs with onStop, which removes advertRunnable, so the marquee restarts each time the
		// fragment becomes visible.
		startAdvertMarquee();
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.log(TAG, TAG + " onStop");
		handler.removeCallbacks(advertRunnable);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		Logger.log(TAG,TAG + "onCreateOptionsMenu");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.log(TAG, TAG + "onOptionsItemSelected");
		switch (item.getItemId()) {
		case R.id.action_quick_navigate:
			if (!quickNavigate.isShowing()) {
				quickNavigate.show(getActivity());
			} else {
				quickNavigate.dismiss();
			}
			break;
        // Opens DiscuzSubscribe with request code 100 and the current label; the result is read in
        // onActivityResult when the result code is 100.
        case R.id.action_subscribe:
            Intent intent = new Intent(appContext,DiscuzSubscribe.class);
            intent.putExtra("sendEditBroadcast", false);
            intent.putExtra("labelId",selectedLabelId);
            startActivityForResult(intent,100);
            break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		Logger.log(TAG,TAG + "onPrepareOptionsMenu");
	}
	private void checkHasUnreadMessage() {
		// Only the SMS count drives the badge, capped as text: 5 shows "5", 12 shows "9+", and 0
		// hides the badge.
		int smsCount = Prefs.getInt("unread_count_sms", 0);
		Prefs.getInt("unread_count_notify", 0);
		if (unreadBadge != null) {
			if (smsCount > 0) {
				unreadBadge.setVisibility(View.VISIBLE);
				if (smsCount > 9) {
					unreadBadge.setText("9+");
				} else {
					unreadBadge.setText(smsCount + "");
				}
			} else {
				unreadBadge.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.log(TAG,"activityResult");
		// The switch is on resultCode, not requestCode, so any child activity returning 100 with a
		// discuzIds extra updates the subscription.
		switch (resultCode) {
		case 100:
			subscribedDiscuzIds = data.getStringExtra("discuzIds");
			
			// On first launch the cache is reloaded with false, so that pass does not start its
			// own server request; changeSubscribeDiscuzList below starts one.
			if (data.getBooleanExtra("firstLaunch", false)) {
				loadCacheFromDB(false);
			}
			changeSubscribeDiscuzList();
			Logger.log(TAG,"保留论坛id=" + subscribedDiscuzIds);
			break;

		default:
			break;
		}
	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Logger.log(TAG,"社区Fragment回收");
	}
	@Override
	public void update(Observable arg0, Object arg1) {
		// Every registered event type carries an EventCenter.EventMessage as its argument.
		EventCenter.EventMessage data = (EventCenter.EventMessage) arg1;
		if (data.type == 102) {
			// For type 102 the payload is a SessionBean; the badge is refreshed only when Plaza is
			// the top activity and the session's pmid is not PMID_COMMENT.
			if (AppUtil.isTopActivity(Plaza.class,getActivity())) {
				if (((SessionBean) data.data).getPmid() == SessionBean.PMID_COMMENT) {
				} else {
					checkHasUnreadMessage();
				}
			}
		}else if(data.type == 106){
			loadDataFromServer();
		}
	}

	/**
	 * Holds a strong reference to the fragment until release sets it to null; every message that
	 * arrives after release is ignored.
	 */
	static class MyHandler extends Handler {
		private FragmentCommunityV2 host;

		public MyHandler(FragmentCommunityV2 host) {
			this.host = host;
		}

		@Override
		public void handleMessage(Message msg) {
			if (host == null) {
				return;
			}
			Map<String, Object> data;
			switch (msg.what) {
			// Replaces the shared lists with the cached ones read from the map keys "discuz",
			// "advert", "tabadvert" and "head", which must match those written in loadCacheFromDB.
			case HANDLER_LOAD_MODE_CACHE:
				Logger.log(TAG, "加载数据库完成");
				data = (Map<String, Object>) msg.obj;
				host.discuzList.clear();
				host.discuzList.addAll((List<DiscuzModel>) data.get("discuz"));
				host.advertList.clear();
				host.advertList
						.addAll((List<MallAdvertModel>) data.get("advert"));
				
				
				host.tabAdvertAdapter.clearItems();
				host.tabAdvertAdapter.addItems((List<MallAdvertModel>) data.get("tabadvert"));
				
				host.categoryList.clear();
				host.categoryList
						.addAll((List<CommunityCategory>) data.get("head"));
				host.refreshAdvert();
				// A recommend label is added only when cached tab adverts exist, and the same
				// condition chooses the recommend adapter over the filtered board list.
				host.refreshHeadView(host.tabAdvertAdapter.getCount() > 0);
				if (host.tabAdvertAdapter.getCount() > 0) {
					host.listView.setAdapter(host.tabAdvertAdapter);
				}else {
					host.listView.setAdapter(host.discuzAdapter);
					host.updateCategoryList();
				}
				// The cover is hidden only when some cached data exists; with an empty database it
				// keeps showing until the server reply calls onFinish or onFailed.
				if (host.tabAdvertAdapter.getCount() > 0
						|| host.discuzList.size() > 0
						|| host.advertList.size() > 0) {
					host.loadingCover.onFinish();
				}

				// True only for the load started from init, which then follows the cached display
				// with a server refresh.
				boolean isAccess = (Boolean) data.get("isAccessNetWork");
				if (isAccess) {
					host.loadDataFromServer();
				}

				break;
			case HANDLER_UPDATE_ADAPTER_ICON:
				// Sent by ZipDownloadReceiver once new face and icon files are present; redrawing
				// lets board rows render with them.
				host.discuzAdapter.notifyDataSetChanged();
				break;
			}
		}

		public void release() {
			host = null;
		}
	}

	final static int HANDLER_LOAD_MODE_CACHE = 1;
	final static int HANDLER_UPDATE_ADAPTER_ICON = 203;

	/* 社区分组 */
	List discuzList;
	/**
	 * After refreshHeadView it may start with a synthetic category whose id is -100, standing for
	 * the recommend tab.
	 */
	List categoryList;

	/* 广告 */
	List advertList;

	/* 广告 */
	private List<AdvertFragment> advertFragments;
	/**
	 * Kept parallel to advertFragments: the fragment at index i returns the ImageView at index i
	 * as its page.
	 */
	private List<ImageView> advertViews;
	private DisplayImageOptions pictureOptions;
	DisplayImageOptions iconOptions;

	/* 推荐帖子列表 */
	RecommendAdapter tabAdvertAdapter;

	/* 讨论组列表 */
	private LoadMoreAdapter discuzAdapter;

	int paddingPx;
	private View divider;

	/**
	 * 0 means no label chosen yet, -100 selects the recommend adapter, and any other value is a
	 * category id used to filter boards.
	 */
	private int selectedLabelId;

	/**
	 * Underscore-separated board ids, the format getSubscribeIds splits after Prefs stores it.
	 */
	private String subscribedDiscuzIds;

	@Override
	public void onClick(View v) {
		// Advert ImageViews carry their MallAdvertModel as tag; the footer and the subscribe
		// action open DiscuzSubscribe; any other click is taken to be a category label whose tag
		// is an Integer id.
		switch (v.getId()) {
		case R.id.community_advert:
			MallAdvertModel data = (MallAdvertModel) v.getTag();
			startActivity(data.retriveIntent(appContext, data.getAdvertType()));
			break;
		case R.id.footview_subscribe:
		case R.id.action_view_subscribe:
			Intent intent = new Intent(appContext,DiscuzSubscribe.class);
            intent.putExtra("sendEditBroadcast", false);
            intent.putExtra("labelId",selectedLabelId);
            startActivityForResult(intent,100);
			break;
		default:
			if (selectedLabelId != (Integer) v.getTag()) {
				// Runs before selectedLabelId changes because refreshToolBar finds the previously
				// selected label by comparing tags with the old id.
				refreshToolBar((TextView) v);
				selectedLabelId = (Integer) v.getTag();
				handleAdapter();
				Logger.log(TAG,"切换标签 " + v.getTag());
				Logger.log(TAG,"切换ID"+ v.getId());
			}
			
			break;
		}
	}

	@Override
	public void onCoverClick() {
		// Retries after a failed load: the cover returns to its loading state and a server request
		// starts.
		loadingCover.onStart();
		loadDataFromServer();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The list reports the wrapped adapter, so its class tells whether the recommend list or
		// the board list is showing.
		Class clzz_ = ((HeaderViewListAdapter) listView.getRefreshableView()
				.getAdapter()).getWrappedAdapter().getClass();
		if (clzz_ == RecommendAdapter.class) {
			// HeaderViewListAdapter gives header and footer rows id -1, so the range check drops
			// them and id serves as the index into the wrapped adapter.
			if (id >= 0 && id < tabAdvertAdapter.getCount()) {
				MallAdvertModel data = (MallAdvertModel) tabAdvertAdapter
						.getItem((int) id);
				startActivity(data.retriveIntent(appContext, data.getAdvertType()));
			}
		} else {
			if (id >= 0 && id < discuzAdapter.getCount()) {
				int discuzId = ((DiscuzModel) discuzAdapter.getItem((int) id))
						.getDiscuzId();
				// Board 39 opens SecretCommunity with only its name; every other board opens
				// GameDiscuz with its id, name, sign, post count and icon.
				if (discuzId == 39) {
					Intent i = new Intent(appContext, SecretCommunity.class);
					i.putExtra("name", ((DiscuzModel) discuzAdapter
							.getItem((int) id)).getDiscuzName());
					startActivity(i);
				} else {
					Intent i = new Intent(appContext, GameDiscuz.class);
					i.putExtra("discuzId", discuzId);
					i.putExtra("name", ((DiscuzModel) discuzAdapter
							.getItem((int) id)).getDiscuzName());
					i.putExtra("sign", ((DiscuzModel) discuzAdapter
							.getItem((int) id)).getSign());// 公告
					i.putExtra("invitationCount", ((DiscuzModel) discuzAdapter
							.getItem((int) id)).getInvitationCount());// 帖文数
					i.putExtra("icon", ((DiscuzModel) discuzAdapter
							.getItem((int) id)).getDiscuzIcon());
					startActivity(i);
					Logger.log(TAG,"进入的坛子");
				}
			}
		}
	}

	/**
	 * handle pull to refresh
	 */
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		loadDataFromServer();
	}

	/**
	 * handle adapter with category id
	 */
	final void handleAdapter() {
		// setAdapter runs only when the wrapped adapter's class differs from the one wanted;
		// otherwise the current adapter is just notified. For a category, updateCategoryList
		// refills the board adapter before the notify.
		HeaderViewListAdapter headAdapter = (HeaderViewListAdapter) listView
				.getRefreshableView().getAdapter();
		if (selectedLabelId == -100) {
			if (headAdapter.getWrappedAdapter().getClass() != RecommendAdapter.class) {
				listView.setAdapter(tabAdvertAdapter);
				Logger.log(TAG, "设置推荐adapter");
			}
			tabAdvertAdapter.notifyDataSetChanged();
		} else {
			if (headAdapter.getWrappedAdapter().getClass() != discuzAdapter
					.getClass()) {
				listView.setAdapter(discuzAdapter);
				Logger.log(TAG, "设置社区adapter");
			}
			updateCategoryList();
			discuzAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * One page of the advert pager. host comes only from newInstance, so a fragment restored by
	 * the system without it returns no view; position comes from its arguments.
	 */
	public static class AdvertFragment extends Fragment {
		private int position;
		private FragmentCommunityV2 host;

		static AdvertFragment newInstance(int num,
				FragmentCommunityV2 fragmentCommunityV2) {
			AdvertFragment f = new AdvertFragment();
			f.setFragment(fragmentCommunityV2);
			// Supply num input as an argument.
			Bundle args = new Bundle();
			args.putInt("position", num);
			f.setArguments(args);
			return f;
		}

		public void setFragment(FragmentCommunityV2 fragmentCommunityV2) {
			host = fragmentCommunityV2;
		}

		public void release() {
			new WeakReference<FragmentCommunityV2>(host);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Logger.log(TAG, "AdvertFragment onCreate");
			position = getArguments().getInt("position");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Returns no view when there is no host or no advert yet, for example before the cache
			// has loaded.
			if (host == null || host.advertList == null || host.advertList.size() == 0) {
				return null;
			}
			// Loads the advert picture into the host's prebuilt ImageView and tags it with the
			// advert model, which onClick reads to open the target.
			ImageLoader.getInstance().displayImage(
					((MallAdvertModel) host.advertList.get(position))
							.getPicture(), host.advertViews.get(position),
					host.pictureOptions);
			host.advertViews.get(position).setTag(
					host.advertList.get(position));
			return host.advertViews.get(position);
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
			// Removes the shared ImageView from its page container so a later onCreateView for the
			// same position can return it again.
			if(host != null){
				if(host.advertViews.get(position)!=null){
					if(host.advertViews.get(position).getParent()!=null)
					((ViewGroup)host.advertViews.get(position).getParent()).removeView(host.advertViews.get(position));					
				}
			}
		
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt("position", position);
		}

	}

	/**
	 * Serves the prebuilt fragments in advertFragments; refreshAdvert rebuilds that list and calls
	 * notifyDataSetChanged so the count follows it.
	 */
	class AdvertFragmentAdapter extends FragmentStatePagerAdapter {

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
			Object obj = super.instantiateItem(container, position);
			Logger.log(TAG, "FragmentAdapter's instantiateItem");
			return obj;
		}
	}

	/**
	 * Drives the advert carousel every 2000 ms while the pager has pages. Direction 0 moves
	 * forward and 1 moves backward. The pre-increment and pre-decrement pass the next page to
	 * setCurrentItem, and onPageSelected then overwrites advertPosition with the page actually
	 * shown. When the pager has no pages, the chain stops and starts again only on the next
	 * onStart.
	 */
	final Runnable advertRunnable = new Runnable() {
		public void run() {
			if (advertAdapter.getCount() > 0) {
				switch (scrollDirection) {
				case 0:
					advertPager.setCurrentItem(++advertPosition);
					break;
				case 1:
					advertPager.setCurrentItem(--advertPosition);
				default:
					break;
				}
				handler.postDelayed(advertRunnable, 2000);
			}
		}
	};

	@Override
	public void onPageSelected(int position) {
		// Records the shown page and reverses at the ends. With 3 pages the marquee goes 0, 1, 2;
		// at 2 the direction becomes 1, giving 1, 0; at 0 it becomes 0 again.
		advertPosition = position;
		switch (scrollDirection) {
		case 0:
			if (advertPosition == advertAdapter.getCount() - 1
					|| advertPosition > advertAdapter.getCount()) {
				scrollDirection = 1;
			}
			break;
		case 1:
			if (advertPosition == 0) {
				scrollDirection = 0;
			}
		default:
			break;
		}
	}

	/* 下面是视图切换block */
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/* 下面是Builder block */
	private LoadMoreAdapter buildAdapter() {
		// Each board row shows name, member count, a label line, a rounded icon and either the
		// latest post or the sign.
		return new LoadMoreAdapter<DiscuzModel>(appContext,
				R.layout.community_list_item, new ArrayList<DiscuzModel>()) {

			@Override
			protected void convert(ViewHolder viewHolder,
					DiscuzModel item) {
				StringBuilder sb = new StringBuilder();
				// Skips the first label and joins the rest with " · ": labels A, B, C, D give "B ·
				// C · D", A, B gives "B", and a single label gives an empty string.
				for (int i = 0; i < item.getLabels().size(); i++) {
					if (i > 0 && i < item.getLabels().size() - 1) {
						sb.append(item.getLabels().get(i) + " · ");
					} else if (i > 0) {
						sb.append(item.getLabels().get(i));
					}
				}
				viewHolder
						.setText(R.id.tv_name,item.getDiscuzName())
						.setText(
								R.id.tv_join_num,item.getPeopleNum()
										+ "人已加入")
						.setText(
								R.id.tv_label,
								TextUtils.isEmpty(sb.toString()) ? ""
										: sb.toString())
						.setImage(R.id.iv_discuz_icon,
								item.getDiscuzIcon(), iconOptions);
				
				// A board with status 3 shows its sign in the latest-post line instead of the
				// latest post.
				if (item.getDiscuzStatus() != 3) {
					viewHolder
					.setText(R.id.tv_latest_invitation,
							item.getLatestInvitation());
				}else {
					viewHolder
					.setText(R.id.tv_latest_invitation, 
							item.getSign());
				}
				
				// Dietician boards get a 9 dp icon to the left of that line; the other branch
				// clears it so a row view that showed the icon earlier does not keep it.
				if(item.getIsDietician() == 1){
					Drawable rightDrawable = getResources().getDrawable(R.drawable.ic_level_nutrition);
					rightDrawable.setBounds(0, 0, AppUtil.dipToPx(appContext,9),AppUtil.dipToPx(appContext,9));
					((TextView)viewHolder.getView(R.id.tv_latest_invitation)).setCompoundDrawables(rightDrawable, null, null, null);
				}else {
					((TextView)viewHolder.getView(R.id.tv_latest_invitation)).setCompoundDrawables(null, null, null, null);
				}
			}
		};
	}

	/**
	 * HttpCallbackHandler
	 */
	private CommunityIndexHandler buildHttpHandler(final LoadMode loadMode) {
		// Builds the callbacks for one server request; loadDataFromServer always passes PULL, so
		// each success replaces the shared lists instead of appending.
		return new CommunityIndexHandler(appContext, loadMode,paddingPx) {

			@Override
			public void onResponseFailed() {
				loadingCover.onFailed();
				if (FragmentCommunityV2.this.listView.isRefreshing()) {
					FragmentCommunityV2.this.listView
							.getLoadingLayoutProxy(true, false)
							.setRefreshingLabel("刷新失败");
					FragmentCommunityV2.this.listView.onRefreshComplete();
				}
			}

			

			@Override
			public void onResponseSuccess(List adverts, List discuzs,
					List categories, List tabAdvert) {
				// In PULL mode every list is cleared first; in other modes the response is
				// appended to what is already shown.
				if (loadMode == LoadMode.PULL) {
					FragmentCommunityV2.this.advertList.clear();
					FragmentCommunityV2.this.categoryList.clear();
					FragmentCommunityV2.this.discuzList.clear();
					tabAdvertAdapter.clearItems();
				}
				FragmentCommunityV2.this.advertList.addAll(adverts);
				FragmentCommunityV2.this.categoryList.addAll(categories);
				FragmentCommunityV2.this.discuzList.addAll(discuzs);
				tabAdvertAdapter.addItems(tabAdvert);
				

				// Writes the response lists on a pool thread so the next start can show them from
				// the database before the network answers.
				FragmentCommunityV2.this.saveCache2DB(adverts, discuzs,
						categories,tabAdvert);

				FragmentCommunityV2.this.refreshAdvert();
				if (loadMode == LoadMode.PULL) {
					// Only a PULL response rebuilds the label row, adding the recommend label when
					// the response contains tab adverts.
					refreshHeadView(tabAdvert.size() > 0);
				}
				handleAdapter();
				if (FragmentCommunityV2.this.listView.isRefreshing()) {
					FragmentCommunityV2.this.listView
					.getLoadingLayoutProxy(true, false)
					.setRefreshingLabel("刷新成功");
					FragmentCommunityV2.this.listView.onRefreshComplete();
				}
				loadingCover.onFinish();
			}

			@Override
			public void onNoMoreData() {

			}

			@Override
			public void onOffline() {
				if (FragmentCommunityV2.this.listView.isRefreshing()) {
					FragmentCommunityV2.this.listView
					.getLoadingLayoutProxy(true, false)
					.setRefreshingLabel("刷新失败");
					FragmentCommunityV2.this.listView.onRefreshComplete();
				}
				offlineView.show();
			}
		};
	}

	private DisplayImageOptions buildPictureOptions() {
		// Options for advert pictures: cached in memory and on disk, with rectangular placeholder
		// and failure images.
		return new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageOnLoading(R.drawable.ic_load_image_ract_default)
				.showImageOnFail(R.drawable.ic_load_image_ract_fail)
				.showImageForEmptyUri(R.drawable.ic_load_image_ract_fail)
				.imageScaleType(ImageScaleType.EXACTLY).build();
	}

	private DisplayImageOptions buildIconOptions() {
		// Options for board icons: the same caching with square placeholders and corners rounded
		// by 3 dp, which reads appContext.
		return new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageOnLoading(R.drawable.ic_load_image_square_rounded_default)
				.showImageOnFail(R.drawable.ic_load_image_square_rounded_fail)
				.showImageForEmptyUri(R.drawable.ic_load_image_square_rounded_fail)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new RoundedBitmapDisplayer(AppUtil.dipToPx(appContext, 3)))
				.build();
	}

	private class EditSubscribeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent data) {
            // Same handling as a result code of 100 in onActivityResult, but without reloading the
            // cache first.
            subscribedDiscuzIds = data.getStringExtra("discuzIds");
            changeSubscribeDiscuzList();
            Logger.log(TAG,"更改关注列表广播");
            Logger.log(TAG,"保留论坛id=" + subscribedDiscuzIds);
        }
	}

	/**
	 * 更改iscribe论坛的ids
	 */
	private void changeSubscribeDiscuzList() {
		// Stores the ids under the key getSubscribeIds reads, then reloads so the server response
		// reflects the new subscription.
		Prefs.putString("key.join.discuz", subscribedDiscuzIds);
		loadDataFromServer();
	}
	
	/**
	 * 缓存本地论坛图标
	 */
	class ZipDownloadReceiver extends BroadcastReceiver {

		/**
		 * Reacts to the zip download broadcast by reading the face config on a pool thread and
		 * posting an icon-refresh message to the handler. If reading or parsing fails, the error
		 * is logged and no message is sent.
		 */
		private ZipDownloadReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.log(TAG, "收到zip文件下载完毕广播");
			ThreadPool.getInstance().execute(new Runnable() {
				
				@Override
				public void run() {
					try {
						
						String str = FragmentCommunityV2.this.readPresetFace();
						JSONObject jsonObj = !TextUtils.isEmpty(str) ? new JSONObject(
								str) : new JSONObject();
						Message msg = handler.obtainMessage(HANDLER_UPDATE_ADAPTER_ICON);
						msg.obj = jsonObj;
						msg.sendToTarget();
						
					} catch (Exception e) {
						Logger.log(e);
					}
				
				}
			});
			
		}
	}

	/**
	 * 设置生活圈页所有的view
	 * @param inflater
	 */
	private void init(LayoutInflater inflater) {
		// Builds the view tree once per fragment instance: detached helper views, footer, header
		// with advert pager and label row, the loading cover in its loading state, and the list.
		// It ends by starting the cache load.
		this.inflater = inflater;
		offlineView = (OfflineView)this.inflater.inflate(R.layout.alert_offline_dialog, null);
		quickNavigate = (QuickNavigateWidget)this.inflater.inflate(R.layout.quick_navigate, null);
		divider = new View(getActivity());
		divider.setLayoutParams(new RelativeLayout.LayoutParams(AppUtil.dipToPx(appContext, 100),AppUtil.dipToPx(appContext, 3)));
		divider.setBackgroundColor(getResources().getColor(R.color.sliding_tab_select_color));
		
		
		footerView = this.inflater.inflate(R.layout.footer_view_subscribe, null);
		footerView.setOnClickListener(this);

		headView = this.inflater.inflate(R.layout.community_head, null);
		toolbarLayout = (LinearLayout) headView.findViewById(R.id.layout_toolbar);
		
		
		loadingCover = (LoadingCover) rootView.findViewById(R.id.layout_loading_cover);
		loadingCover.setOnCoverClickListener(this);
		loadingCover.onStart();

		advertPager = (ViewPager) headView.findViewById(R.id.pager);
		advertPager.setAdapter(advertAdapter);
		// Replaces ViewPager's private mScroller field with SmoothViewPagerScroller by reflection;
		// any failure is only printed and the pager keeps its default scroller.
		try {
			Field mScroller = null;
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			SmoothViewPagerScroller scroller = new SmoothViewPagerScroller(
					appContext);
			mScroller.set(advertPager, scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		pageIndicator = (PageIndicator) headView.findViewById(R.id.page_indicator);
		pageIndicator.setViewPage(advertPager);
		// The page-change listener goes to the indicator, so onPageSelected reaches this fragment
		// through it.
		pageIndicator.setOnPageChangeListener(this);
		
		listView = (PullToRefreshListView) rootView.findViewById(R.id.list);
		// Header and footer are added before the handler sets any adapter, which makes the
		// ListView wrap every adapter in HeaderViewListAdapter.
		listView.getRefreshableView().addHeaderView(headView);
		listView.getRefreshableView().addFooterView(footerView);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		
		// true makes the cache handler follow the cached display with a server request.
		loadCacheFromDB(true);
	}

	/**
	 * refreshAdvert reactived accroding to advertList
	 */
	final void refreshAdvert() {
		// Fragments and ImageViews are rebuilt only when none exist or the advert count changed.
		// If 3 adverts are shown and 3 arrive, the pages are reused and show the new items when
		// recreated; if 4 arrive, all 4 are rebuilt.
		Logger.log(TAG, "fragment size = "+advertFragments.size());
		Logger.log(TAG, "advert size = "+advertList.size());
		if (advertFragments.size() < 1
				|| advertFragments.size() != advertList.size()) {
			advertFragments.clear();
			advertViews.clear();
			for (int i = 0; i < advertList.size(); i++) {
				AdvertFragment fragment = AdvertFragment.newInstance(i, this);
				advertFragments.add(fragment);
				ImageView image = new ImageView(appContext);
				
				image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				image.setId(R.id.community_advert);
				image.setOnClickListener(this);
				advertViews.add(image);
			}
		}
		advertAdapter.notifyDataSetChanged();
		pageIndicator.notifyDataSetChanged();
	}

	/**
	 * refreshHeadView reactived accroding to categoryList
	 */
	final void refreshHeadView(boolean hasTab) {
		// With tab adverts present, a synthetic category with id -100 goes first in categoryList,
		// and the label row is rebuilt from the result with one weighted label per category.
		List tmp = new ArrayList(categoryList);
		if (hasTab) {
			CommunityCategory recommend = new CommunityCategory();
			recommend.setCategoriesName("推荐");
			recommend.setCategoriesId(-100);
			tmp.add(0,recommend);
		}
		categoryList.clear();
		categoryList.addAll(tmp);
		
		toolbarLayout.removeAllViews();
		
		for (int i = 0; i < categoryList.size(); i++) {
			TextView label = (TextView)inflater.inflate(R.layout.community_label, null);
			label.setId(R.id.community_label);
			label.setTag(Integer.valueOf(((CommunityCategory) categoryList.get(i)).getCategoriesId()));
			label.setOnClickListener(this);
			label.setText(((CommunityCategory) categoryList.get(i)).getCategoriesName());
			toolbarLayout.addView(label);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) label.getLayoutParams();
			layoutParams.weight = 1;
			layoutParams.leftMargin =  AppUtil.dipToPx(appContext,12);
			layoutParams.rightMargin =  AppUtil.dipToPx(appContext,12);
			label.setPadding(0, 0, 0, 0);
		}
		
		//首次默认显示第一个label
		if (selectedLabelId == 0 && toolbarLayout.getChildCount() >0) {
			((TextView)toolbarLayout.getChildAt(0)).setTextColor(getResources().getColor(R.color.sliding_tab_select_color));
			((TextView)toolbarLayout.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
			toolbarLayout.getChildAt(0).setBackgroundResource(R.drawable.ic_community_label);
			toolbarLayout.getChildAt(0).setPadding(0, 0, 0, 0);
			selectedLabelId = (Integer) toolbarLayout.getChildAt(0).getTag();
			} else {
				//刷新被选中label
			for (int i = 0; i < toolbarLayout.getChildCount(); i++) {
				if (selectedLabelId == (Integer) toolbarLayout.getChildAt(i).getTag()) {
					((TextView)toolbarLayout.getChildAt(i)).setTextColor(getResources().getColor(R.color.white));
					toolbarLayout.getChildAt(i).setBackgroundResource(R.drawable.ic_community_label);
					toolbarLayout.getChildAt(i).setPadding(0, 0, 0, 0);
				}
			}
		}
	}
	
	/**
	 * 切换时刷新标签
	 * @param v
	 */
	private void refreshToolBar(TextView v) {
		//未被选中的自定board
		for (int i = 0; i < toolbarLayout.getChildCount(); i++) {
			// Finds the currently selected label by tag and resets it to grey before v is
			// highlighted.
			if (selectedLabelId == (Integer) toolbarLayout.getChildAt(i).getTag()) {
				((TextView)toolbarLayout.getChildAt(i)).setTextColor(getResources().getColor(R.color.RGB_666666));
				toolbarLayout.getChildAt(i).setBackgroundResource(getResources().getColor(R.color.transparent));
				break;
			}
		}
		v.setTextColor(getResources().getColor(R.color.white));
		v.setBackgroundResource(R.drawable.ic_community_label);
		v.setPadding(0, 0, 0, 0);
	}


	/**
	 * updateCategoryList accroding to categoryId ，eventually update discuzList
	 */
	private void updateCategoryList() {
		// Collects the boards of the selected category in the order the category lists their ids:
		// ids 7, 3 with boards 3, 5, 7 loaded show 7 then 3. A category with no ids, such as the
		// recommend entry, leaves the adapter empty.
		List<DiscuzModel> show = new ArrayList<DiscuzModel>();
		Integer[] ids = getDiscuzIds(selectedLabelId);
		if (ids != null && ids.length > 0) {
			for (int i = 0; i < ids.length; i++) {
				for (DiscuzModel discuz : (List<DiscuzModel>) discuzList) {
					if (discuz.getDiscuzId() == ids[i]) {
						show.add(discuz);
					}
				}
			}
		}

		discuzAdapter.clear();
		discuzAdapter.addAll(show);
	}
	
	/**
	 * 用一个中间变量交集
	 */
	private Integer[] getDiscuzIds(int categoryId) {
		// Uses the first category whose id matches. Its "|"-separated discuzList field, for
		// example "12|5|9", becomes the ids 12, 5, 9 that are returned; a non-numeric part throws
		// NumberFormatException.
		List<Integer> discuzIds = new ArrayList<Integer>();
		List<Integer> ints_Recommend =  new ArrayList<Integer>();
		for (CommunityCategory category : (List<CommunityCategory>) categoryList) {
			if (categoryId == Integer.valueOf(category.getCategoriesId())) {
				//默认推荐论坛
				if (!TextUtils.isEmpty(category.getDefaultDiscuz())) {
					String[] digits = category
							.getDefaultDiscuz().split("\\|");
					for (int i = 0; i < digits.length; i++) {
						ints_Recommend
								.add(Integer.valueOf(digits[i]));
					}
				}
				
				if (!TextUtils.isEmpty(category.getDiscuzList())) {
					String[] digits = category
							.getDiscuzList().split("\\|");
					for (int i = 0; i < digits.length; i++) {
						discuzIds.add(Integer.valueOf(digits[i]));
					}
				}
				break;
			}
		}
		
		//推荐论坛与表单android论坛找出与登录用户相关论坛
		List<Integer> userSubscribeList =  new ArrayList<Integer>();
			Integer[] array = getSubscribeIds();
			for (int i = 0; i < array.length; i++) {
				for (Integer in : discuzIds) {
					if (in == array[i]) {
						userSubscribeList.add(in);
					}
				}
			}
		

		return discuzIds.toArray(new Integer[discuzIds.size()]);
	}

	
	/**
	 * Reads the stored subscription as "_"-separated ids: "4_18" gives 4 and 18, and an empty or
	 * missing value gives an empty array.
	 */
	private Integer[] getSubscribeIds() {
		String ids = Prefs
				.getString("key.join.discuz", "");
		if (!"".equals(ids)) {
			String[] next = ids.split("_");
			Integer[] integers = new Integer[next.length];
			for (int i = 0; i < next.length; i++) {
				integers[i] = Integer.valueOf(next[i]);
			}
			return integers;
		} else {
			return new Integer[]{};
		}
	}

	
	/**
	 * saveCache2DB to update the database accroding to advert, discuz, category
	 */
	final void saveCache2DB(final List advert, final List discuz, final List category, final List tabAdvert) {
		// On a pool thread, each table is cleared and then refilled: categories, boards, carousel
		// adverts under interface 2 and tab adverts under interface 1, the same interfaces
		// loadCacheFromDB reads. A JSONException stops the remaining steps.
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
				FragmentCommunityV2.this.categoryManager.clearCategories();
				FragmentCommunityV2.this.categoryManager.saveCategories(category);
				FragmentCommunityV2.this.discuzDao.clearDiscuzs();
				FragmentCommunityV2.this.discuzDao.saveDiscuzs(discuz);
				FragmentCommunityV2.this.advertManager
						.deleteByInterface(2);
				FragmentCommunityV2.this.advertManager.saveAll(advert);
				
				FragmentCommunityV2.this.advertManager
				.deleteByInterface(1);
				FragmentCommunityV2.this.advertManager.saveAll(tabAdvert);
				
				Logger.log(TAG, "缓存社区数据库");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * loadCacheFromDB build a new thread to load data once the application is
	 * started.
	 * 
	 * @param isStart
	 *            if true, it will get data from network background.
	 */
	private void loadCacheFromDB(final boolean isStart) {
		// Runs on a pool thread, converts each board's latest post string to face text with
		// paddingPx, and sends the gathered lists to the handler so they are applied on the main
		// thread.
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					String str = FragmentCommunityV2.this.readPresetFace();
					JSONObject jsonObj;
					if (!TextUtils.isEmpty(str)) {
						jsonObj = new JSONObject(str);
					} else {
						jsonObj = new JSONObject();
					}

					List<DiscuzModel> discuzList = discuzDao.loadAllDiscuzs();
					for (DiscuzModel dm : discuzList) {
						dm.setLatestInvitation(FaceTextUtils.buildFaceText(
								appContext, dm.getLastestInvitationStr(),
								paddingPx));
					}
					Map data = new HashMap();
					data.put("presetFace", jsonObj);
					data.put("discuz", discuzList);
					data.put("head", categoryManager.loadCategories());
					data.put("isAccessNetWork", isStart);
					data.put("advert", advertManager.getByInterface(2));
					data.put("tabadvert", advertManager.getByInterface(1));
					Message msg = handler.obtainMessage(HANDLER_LOAD_MODE_CACHE);
					msg.obj = data;
					msg.sendToTarget();
				} catch (JSONException e) {
					Logger.log(e);
				}
			}
		});
	}

	/**
	 * loadDataFromServer provide a shortcut to load data from server by get
	 * method
	 */
	private void loadDataFromServer() {
		// Without a network the refresh indicator and cover switch to failure and no request is
		// sent.
		if (!AppUtil.isNetworkAvailable(appContext)) {
			listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
			listView.onRefreshComplete();
			loadingCover.onFailed();
		} else {
			RequestParams params = new RequestParams();
			// A logged-in user with gender 1 sends "2", any other logged-in gender sends "1", and
			// anonymous users send "1".
			if (Global.get().getUserinfo() != null) {
				params.put("gender", Global.get().getUserinfo().getGender()==1?2+"":1+"");
			}else {
				params.put("gender", 1+"");
			}
			// Cookies from Global are set on the shared client before the request so it goes out
			// with the current session.
			SingtonAsyncHttpClient.getInstance().setCookieStore(
					Global.get().getCookie());
			SingtonAsyncHttpClient.getInstance().get(
					"https://api.example/invitaion/get_square_ios", params,
					buildHttpHandler(LoadMode.PULL));
			Logger.log(TAG,"url=https://api.example/invitaion/get_square_ios?" + params);
		}
	}

	/**
	 * readPresetFace read the local file
	 * 
	 * @return readed data, a jsonstr
	 */
	final String readPresetFace() {
		// Reads config.json from the face folder under the ZipCache storage directory, returning
		// an empty string when the file is missing or reading fails; the reader is closed in
		// finally on every path.
		StringWriter writer = null;
		BufferedReader in = null;
		try {
			String path = AppUtil.getStorageDir(appContext, "ZipCache");
			File mFile = new File(path, "/face/config.json");
			if (!mFile.exists()) {
				return "";
			}
			writer = new StringWriter();
			in = new BufferedReader(new FileReader(mFile));
			String line = null;
			while ((line = in.readLine()) != null) {
				// Lines are joined without separators, which still gives valid JSON text for the
				// callers' JSONObject parsing.
				writer.append(line);
			}
			return writer.toString();
		} catch (Exception e) {
			Logger.log(e);
		} finally {
			AppUtil.closeQuietly(in);
		}
		return "";
	}
}
