/*
 * Shows a column screen: a pager of advert slides as the header of a pull-to-refresh expandable
 * list of categories, where each category gets its own label adapter as its children. init builds
 * the adapters and views, starts the loading cover and queues a background read of cached
 * categories and adverts. MyHandler takes that result on the main thread, fills the adapters,
 * hides the cover if anything was cached, then requests the server list. The ColumnHandler from
 * initHandler replaces both data sets on success, rebuilds the advert pages and writes copies back
 * to the database; its other outcomes end as a failed cover and a completed refresh. advertList is
 * the state shared by the handler, the response callback and refreshAdvert.
 */
package com.zl.bulogame.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.dao.ColumnCategoryDao;
import com.zl.bulogame.dao.MallAdvertDao;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.ColumnCategoriesModelV2;
import com.zl.bulogame.po.MallAdvertModel;
import com.zl.bulogame.response.ColumnHandler;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.ui.adapter.ColumnCategoryAdapter;
import com.zl.bulogame.ui.adapter.ColumnLabelAdapter;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.widget.PageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 专栏
 * 
 */
public class FragmentColumnV2 extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener,
        AdapterView.OnItemClickListener, ExpandableListView.OnGroupClickListener,
        PullToRefreshBase.OnRefreshListener<ExpandableListView>,
        LoadingCover.OnCoverClickListener {

    private final static String TAG = FragmentColumnV2.class.getSimpleName();

    PullToRefreshExpandableListView refreshList;
    private PageIndicator pageIndicator;
    ColumnCategoryAdapter categoryAdapter;
    AdvertFragmentAdapter advertAdapter;

    MallAdvertDao advertStore;
    ColumnCategoryDao categoryStore;

    /**
     * Raw list holding MallAdvertModel items: the cache handler appends to it, the server callback
     * clears it first, and refreshAdvert builds one page per entry.
     */
    List advertList;
    private ColumnHandler responseHandler;
    /**
     * Main-thread handler that receives message 1 from loadDataFromCache; autoScrollTask also
     * reposts itself on it.
     */
    MyHandler handler;
    private QuickNavigateWidget quickNavigate;
    OfflineView offlineView;

    /**
     * Kept across view re-creation: onCreateView inflates and runs init only while this is null,
     * and onDestroyView detaches it so the same view can be returned again.
     */
    private View rootView;

    Context context;

    /**
     * One advert slide: its view is built once in onCreate from the arguments and handed out by
     * onCreateView; a tap on the picture starts the intent the advert model returns for its own
     * advert type.
     */
    public static class AdvertFragment extends Fragment {

        private ImageView imageView;
        private TextView introView;

        private String intro;
        private String advertUrl;

        private DisplayImageOptions displayOptions;
        private View contentView;

        /**
         * The advert travels in a one-entry HashMap under "advert", stored as a Serializable;
         * onCreate reads it back under the same key, so the two must stay in step.
         */
        static AdvertFragment newInstance(MallAdvertModel advert, String advertUrl,
                String intro) {
            HashMap<String, MallAdvertModel> map = new HashMap<String, MallAdvertModel>();
            map.put("advert", advert);
            AdvertFragment f = new AdvertFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("advert", map);
            bundle.putString("advertUrl", advertUrl);
            bundle.putString("intro", intro);
            f.setArguments(bundle);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Logger.log(TAG, "AdvertFragment onCreate");
            HashMap<String, MallAdvertModel> advertModel = (HashMap<String, MallAdvertModel>) getArguments()
                    .getSerializable("advert");
            Logger.log(TAG, "advert type" + advertModel.get("advert").getAdvertType());
            intro = getArguments().getString("intro");
            advertUrl = getArguments().getString("advertUrl");
            displayOptions = buildPictureOptions();
            // Inflated with no parent so the same view can be handed out each time onCreateView
            // runs.
            contentView = LayoutInflater.from(getActivity()).inflate(R.layout.column_advert_item,
                    null);
            introView = (TextView) contentView.findViewById(R.id.tv_intro);
            imageView = (ImageView) contentView.findViewById(R.id.iv_picture);
            // The model is kept as the view's tag so the click listener reads the advert from the
            // clicked view.
            imageView.setTag(advertModel.get("advert"));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MallAdvertModel advert = (MallAdvertModel) v.getTag();
                    startActivity(advert.retriveIntent(getActivity().getApplicationContext(),
                            advert.getAdvertType()));
                }
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // With no container the slide returns no view; otherwise the image load and intro text
            // are applied again on every call to the view built in onCreate.
            if (container != null) {
                ImageLoader.getInstance().displayImage(advertUrl, imageView, displayOptions);
                introView.setText(intro);
                Logger.log(TAG, "广告url = " + advertUrl);
                return contentView;
            } else {
                Logger.log(TAG, "container为空");
                return null;
            }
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
            // Detaches the reused view from its old parent, since a view that still has a parent
            // cannot be added to the new container on the next onCreateView.
            if (contentView != null && contentView.getParent() != null) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }

        }
    }

    /**
     * Pager adapter over a plain list of advert fragments that refreshAdvert replaces wholesale
     * with clear, addAll and notifyDataSetChanged.
     */
    public static class AdvertFragmentAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments = new ArrayList<Fragment>();

        public AdvertFragmentAdapter(FragmentManager fm) {
            this(fm, null);
        }

        /**
         * The given list is copied into the adapter's own list; null leaves the adapter empty.
         */
        public AdvertFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            if (fragments != null) {
                this.fragments.addAll(fragments);
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Reporting every item as POSITION_NONE makes notifyDataSetChanged drop and re-create all
         * pages, which lets a new set of fragments replace the old ones.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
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

        /**
         * Raw list parameter: its entries must be Fragment instances, as getItem returns them as
         * such.
         */
        public void addAll(List list) {
            this.fragments.addAll(list);
        }

        public void clear() {
            this.fragments.clear();
        }
    }

    /**
     * 本地缓存加载完成后刷新界面
     */
    static class MyHandler extends Handler {

        private FragmentColumnV2 fragment;

        public MyHandler(FragmentColumnV2 fragment) {
            this.fragment = fragment;
        }

        @SuppressWarnings({
                "unchecked", "rawtypes"
        })
        @Override
        public void handleMessage(Message msg) {
            if (fragment == null) {
                return;
            }
            // Only what 1 is handled; msg.obj is the map built in loadDataFromCache with keys
            // "advert" and "categories".
            switch (msg.what) {
                case 1:
                    Logger.log(TAG, "加载专栏本地数据结束");

                    // Cached adverts are appended to advertList, then all pages are rebuilt from
                    // it.
                    fragment.advertList.addAll((Collection) ((Map) msg.obj).get("advert"));
                    fragment.refreshAdvert();
                    List<ColumnCategoriesModelV2> categories = (List<ColumnCategoriesModelV2>) ((Map) msg.obj)
                            .get("categories");
                    // One ColumnLabelAdapter per category, in the same order, so child adapter i
                    // serves group i.
                    List<ColumnLabelAdapter> children = new ArrayList<ColumnLabelAdapter>();
                    for (int i = 0; i < categories.size(); i++) {
                        children.add(new ColumnLabelAdapter(fragment.context, categories.get(i)
                                .getLabels()));
                    }
                    fragment.categoryAdapter.setChildren(children);
                    fragment.categoryAdapter.setGroups(categories);

                    // The cover is hidden only when the cache held adverts or categories; with an
                    // empty cache it stays up until the server reply ends it.
                    if (fragment.advertList.size() > 0
                            || fragment.categoryAdapter.getGroups().size() > 0) {
                        fragment.loadingCover.onFinish();
                    }
                    // The server request is sent only after the cache is applied, so its reply,
                    // which clears advertList first, replaces the cached data.
                    fragment.loadDataFromServer();
                    break;
            }
        }
    }

    LoadingCover loadingCover;

    /**
     * Current pager position, set by onPageSelected and stepped by autoScrollTask.
     */
    int pageIndex;

    /**
     * Auto-scroll direction: 0 steps forward, 1 steps back; onPageSelected flips it at the ends.
     */
    int scrollState = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, TAG + " onCreate");
        // The application context is what the stores, adapters and network check receive.
        context = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log(TAG, TAG + " onCreateView");
        // Later calls return the same view, so adapters and loaded data survive the fragment's
        // view being destroyed and re-created.
        if (rootView == null) {
            Logger.log(TAG, "convertView is null, init the whole elements");
            rootView = inflater.inflate(R.layout.fragment_column_v2, container, false);
            init(inflater);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, TAG + " onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.log(TAG, TAG + " onDestroyView");
        ((ViewGroup) rootView.getParent()).removeView(rootView);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log(TAG, TAG + " onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(TAG, TAG + " onResume");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log(TAG, TAG + " onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.log(TAG, TAG + " onStop");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Logger.log(TAG, TAG + "onCreateOptionsMenu");
        inflater.inflate(R.menu.column, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Logger.log(TAG, TAG + "onOptionsItemSelected");
        switch (item.getItemId()) {
            case R.id.action_quick_navigate:
                // The menu action toggles the quick navigation popup; both branches report the
                // item as handled.
                if (!quickNavigate.isShowing()) {
                    quickNavigate.show(getActivity());
                    result = true;
                } else {
                    quickNavigate.dismiss();
                    result = true;
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    
    /**
     * Shared by every advert slide: images are cached in memory and on disk, scaled exactly to the
     * view, and the view is reset to the loading drawable before each load; the fail drawable also
     * covers an empty URL.
     */
    private static DisplayImageOptions buildPictureOptions() {
        return new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory(true) 
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.ic_load_image_ract_default)
                .showImageOnFail(R.drawable.ic_load_image_ract_fail)
                .showImageForEmptyUri(R.drawable.ic_load_image_ract_fail)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    /**
     * 初始化页面元素及事件
     * 
     * @param inflater
     */
    private void init(LayoutInflater inflater) {
        // Every collection and adapter starts empty; data arrives only through MyHandler or the
        // response handler.
        advertList = new ArrayList<MallAdvertModel>();
        // Child fragment manager, since the advert pages are nested inside this fragment.
        advertAdapter = new AdvertFragmentAdapter(getChildFragmentManager());
        advertStore = new MallAdvertDao(context);
        categoryStore = new ColumnCategoryDao(context);
        categoryAdapter = new ColumnCategoryAdapter(context, new ArrayList<ColumnLabelAdapter>(),
                new ArrayList<ColumnCategoriesModelV2>());
        // Created before loadDataFromCache is queued at the end of init, which posts its result
        // here.
        handler = new MyHandler(this);

        View headView = inflater.inflate(R.layout.fragment_column_head, null);
        pager = (ViewPager) headView.findViewById(R.id.pager);

        // Replaces the pager's private mScroller field with SmoothViewPagerScroller by reflection;
        // if the field cannot be found or set, the exception is printed and the pager keeps its
        // own scroller.
        try {
            Field mField = ViewPager.class.getDeclaredField("mScroller");
            mField.setAccessible(true);
            SmoothViewPagerScroller sms = new SmoothViewPagerScroller(pager.getContext());
            mField.set(pager, sms);
        } catch (Exception e) {
            e.printStackTrace();
        }
        pager.setAdapter(advertAdapter);
        pageIndicator = (PageIndicator) headView.findViewById(R.id.page_indicator);
        pageIndicator.setViewPage(pager);
        pageIndicator.setOnPageChangeListener(this);

        // rootView must already be inflated, which onCreateView does before calling init.
        refreshList = (PullToRefreshExpandableListView) rootView
                .findViewById(R.id.expandableListView);
        refreshList.setOnRefreshListener(this);

        // The header is added before the adapter is set, the order older list views require, so
        // the advert pager scrolls as the list's first row.
        refreshList.getRefreshableView().addHeaderView(headView);
        refreshList.getRefreshableView().setAdapter(categoryAdapter);
        refreshList.getRefreshableView().setOnGroupClickListener(this);

        loadingCover = (LoadingCover) rootView.findViewById(R.id.layout_loading_cover);
        RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) loadingCover
                .getLayoutParams();
        // 矫正见加载框紧贴actionBar显示
        params.addRule(RelativeLayout.BELOW, R.id.action_bar);
        loadingCover.setOnCoverClickListener(this);

        quickNavigate = (QuickNavigateWidget) inflater.inflate(R.layout.quick_navigate, null);

        offlineView = (OfflineView) inflater.inflate(R.layout.alert_offline_dialog, null);
        // The cover starts in its loading state and is ended by MyHandler, the success callback or
        // a failure.
        loadingCover.onStart();

        // responseHandler must exist before the cache load, because the cache result leads
        // straight into loadDataFromServer, which passes it to the HTTP client.
        initHandler();
        loadDataFromCache();
    }

    private void initHandler() {
        responseHandler = new ColumnHandler() {

            @Override
            public void onResponseSuccess(List<ColumnCategoriesModelV2> categoryList,
                    List<MallAdvertModel> advertList) {
                // Server data replaces the lists: advertList is cleared before the new adverts are
                // added, and each category gets one label adapter, index for index.
                FragmentColumnV2.this.advertList.clear();
                FragmentColumnV2.this.advertList.addAll(advertList);
                List<ColumnLabelAdapter> children = new ArrayList<ColumnLabelAdapter>();
                for (int i = 0; i < categoryList.size(); i++) {
                    children.add(new ColumnLabelAdapter(context, categoryList.get(i).getLabels()));
                }
                categoryAdapter.setChildren(children);
                categoryAdapter.setGroups(categoryList);

                loadingCover.onFinish();
                refreshAdvert();
                // Only a user pull shows the result label and ends the refresh animation; a first
                // load skips this.
                if (refreshList.isRefreshing()) {
                    refreshList
                            .getLoadingLayoutProxy(true, false)
                            .setRefreshingLabel("刷新成功");
                    refreshList.onRefreshComplete();
                }
                // Persists the new data so the next cache load can show it.
                saveCacheToDB();
            }

            @Override
            public void onResponseFailed() {
                loadingCover.onFailed();
                if (refreshList.isRefreshing()) {
                    refreshList
                            .getLoadingLayoutProxy(true, false)
                            .setRefreshingLabel("刷新失败");
                    refreshList.onRefreshComplete();
                }
            }

            @Override
            public void onNoMoreData() {
                // No more data is treated as a failure; offline also shows the offline dialog
                // after the failure handling.
                onResponseFailed();
            }

            @Override
            public void onOffline() {
                onResponseFailed();
                offlineView.show();
            }
        };
    }

    @SuppressWarnings("serial")
    private void loadDataFromCache() {
        // Database reads run on the thread pool; the result is handed to the main thread as
        // message 1, so the adapters are only changed there.
        ThreadPool.getInstance().execute(new Runnable() {

            public void run() {
                Map<String, List> cacheData = new HashMap<String, List>();
                cacheData.put("categories", categoryStore.loadCategories());
                // Adverts are read with the same interface value that saveCacheToDB deletes and
                // rewrites.
                cacheData.put("advert", advertStore.getByInterface(6));
                Message m = handler.obtainMessage(1);
                m.obj = cacheData;
                m.sendToTarget();
            }

        });
    }

    /**
     * 加载网络数据
     */
    private void loadDataFromServer() {
        // Without network the cover shows failure and any pull refresh ends at once, with no
        // request sent.
        if (!AppUtil.isNetworkAvailable(context)) {
            loadingCover.onFailed();
            refreshList.onRefreshComplete();
            return;
        }
        // The shared client gets the global cookie store before each request.
        SingtonAsyncHttpClient.getInstance().setCookieStore(Global.get().getCookie());
        String url = "http://mh.example/essence_recommend/get_all_list_v3";
        SingtonAsyncHttpClient.getInstance().get(url, responseHandler);
        Logger.log(TAG, "url = " + url);
    }

    ViewPager pager;

    /**
     * 刷新广告
     */
    final void refreshAdvert() {
        // Builds a new fragment per advert, with its picture as image URL and title as intro, then
        // swaps the whole adapter contents; three adverts give three pages and a count of 3. The
        // indicator is notified last so it matches the new count.
        Logger.log(TAG, "advert size = " + advertList.size());
        List<Fragment> fragments = new ArrayList<Fragment>();
        for (int i = 0; i < advertList.size(); i++) {
            fragments.add(AdvertFragment.newInstance((MallAdvertModel) advertList.get(i),
                    ((MallAdvertModel) advertList.get(i)).getPicture(),
                    ((MallAdvertModel) advertList.get(i)).getTitle()));
        }
        advertAdapter.clear();
        advertAdapter.addAll(fragments);
        advertAdapter.notifyDataSetChanged();
        pageIndicator.notifyDataSetChanged();
    }

    /**
     * 缓存内容 加入到数据库
     */
    final void saveCacheToDB() {
        final ArrayList<ColumnCategoriesModelV2> groups = new ArrayList<ColumnCategoriesModelV2>(
                categoryAdapter.getGroups());
        final ArrayList<MallAdvertModel> adverts = new ArrayList<MallAdvertModel>(advertList);
        ThreadPool.getInstance().execute(new Runnable() {

            // Runs on the thread pool. Categories and adverts are each cleared, then rewritten in
            // full, from copies of the adapter's groups and advertList taken before queuing.
            public void run() {
                // 保存类别
                categoryStore.clearCategories();
                categoryStore.saveCategories(groups);

                // 缓存广告数据
                advertStore
                        .deleteByInterface(6);
                advertStore.saveAll(adverts);
            }
        });

    }

    /**
     * 自动滚动线程
     */
    Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            // Moves one page in the current direction when there are pages, then reposts itself
            // after 2000 ms in every case, so once posted it keeps running. With 3 pages it goes
            // 0, 1, 2, turns at 2 via onPageSelected, then 1, 0, and turns forward again.
            if (advertAdapter.getCount() > 0) {
                switch (scrollState) {
                    case 0:
                        pager.setCurrentItem(++pageIndex);
                        break;
                    case 1:
                        pager.setCurrentItem(--pageIndex);
                        break;
                }
            }
            handler.postDelayed(autoScrollTask, 2000);
        }
    };

    @Override
    public void onClick(View v) {

    }

    @SuppressLint("NewApi")
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Collapses the first other expanded group found and stops, then toggles the tapped group;
        // with group 1 open, tapping group 3 collapses 1 and expands 3. Returning true marks the
        // click as handled, so the list's own toggling does not also run.
        for (int i = 0; i < categoryAdapter.getGroupCount(); i++) {
            if (i != groupPosition) {// 关闭其他分组
                if (parent.isGroupExpanded(i)) {
                    parent.collapseGroup(i);
                    break;
                }
            }
        }

        if (parent.isGroupExpanded(groupPosition)) {
            parent.collapseGroup(groupPosition);
        } else {
            parent.expandGroup(groupPosition);
        }

        return true;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {
        // Records the page and flips direction at the ends: forward turns back at the last index
        // (count - 1) or past count, backward turns forward at 0. With 4 pages, selecting 3 sets
        // 1; selecting 0 later sets 0.
        pageIndex = arg0;
        switch (scrollState) {
            case 0:
                if (pageIndex == advertAdapter.getCount() - 1
                        || pageIndex > advertAdapter.getCount()) {
                    scrollState = 1;
                }
                break;
            case 1:
                if (pageIndex == 0) {
                    scrollState = 0;
                }
                break;
        }
    }

    @Override
    public void onCoverClick() {
        // Tapping the cover retries the server load.
        loadDataFromServer();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // A pull refresh reloads from the server only; the cache is not read again.
        loadDataFromServer();
    }
}
