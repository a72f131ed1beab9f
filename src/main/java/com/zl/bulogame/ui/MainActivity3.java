/*
 * Runs the home screen: a pull-to-refresh list of recommended posts below a header with an
 * auto-scrolling advert pager and shortcut tiles. On create, the cached head, recommendations and
 * adverts are read from the database on a thread pool and handed to MyHandler on the main thread.
 * An empty or hour-old cache then triggers a network load. The requestType field serialises loads:
 * -1 is idle, 1 an initial load, 2 a pull refresh and 3 the next page. Each entry point starts
 * only at -1, and HttpHandler resets the field when its response ends. Full loads are saved back
 * to the database, while a periodic version check and event-center callbacks drive the red dot on
 * the discovery tile.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.CommunityRecommendDao;
import com.zl.bulogame.dao.MainHeadDao;
import com.zl.bulogame.dao.MallAdvertDao;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.CommunityRecommendModel;
import com.zl.bulogame.po.MainHead;
import com.zl.bulogame.po.MallAdvertModel;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.ApkUpdater;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.widget.PageIndicator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the listener for pager scrolling, tile and advert clicks, list row
 * clicks, pull refresh, the footer and event-center notifications.
 */
public class MainActivity3 extends BaseActionBarActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener,
        FooterView.OnFooterViewClickListener, Observer {

    /**
     * Shared log tag; the nested fragment, handler and adapter classes log under it too.
     */
    static final String TAG = MainActivity3.class.getSimpleName();

    /**
     * One advert page. It builds no view of its own: it returns the ImageView the host activity
     * keeps at the same index in advertViews, after starting the picture load into it and tagging
     * it with the advert model that onClick later reads.
     */
    public static class AdvertFragment extends Fragment {

        private int position;

        /**
         * The index travels in the arguments bundle, so a fragment that FragmentStatePagerAdapter
         * recreates still knows which advert and view it shows.
         */
        static AdvertFragment newInstance(int position) {
            AdvertFragment f = new AdvertFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            f.setArguments(bundle);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            position = getArguments().getInt("position");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Reads the host's fields directly, so this fragment only works inside MainActivity3.
            List<MallAdvertModel> adverts = ((MainActivity3) getActivity()).adverts;
            View view = null;
            // With no adverts the page gets a null view. Otherwise position must be valid in both
            // adverts and advertViews, which refreshAdvert builds to the same length.
            if (adverts != null && adverts.size() != 0) {
                ImageLoader.getInstance().displayImage(adverts.get(position)
                        .getPicture(), ((MainActivity3) getActivity()).advertViews.get(position), ((MainActivity3) getActivity()).pictureOptions);
                ((MainActivity3) getActivity()).advertViews.get(position).setTag(adverts.get(position));
                // The same ImageView instance is handed out each time this page's view is created,
                // which is why onDestroyView detaches it.
                view = ((MainActivity3) getActivity()).advertViews.get(position);
            }
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            Logger.info(TAG, "Fragment's onDestroyView");
            // Android throws if a view that still has a parent is added to another container, so
            // the shared ImageView is removed from its old parent here. That lets a later
            // onCreateView return it again.
            if (((MainActivity3) getActivity()).advertViews.get(position) != null) {
                if (((MainActivity3) getActivity()).advertViews.get(position).getParent() != null) {
                    ((ViewGroup) ((MainActivity3) getActivity()).advertViews.get(position).getParent()).removeView(((MainActivity3) getActivity()).advertViews.get(position));
                }
            }
        }
    }

    /**
     * Pages come from the prebuilt advertFragments list and the count follows its size. Code that
     * changes that list must call notifyDataSetChanged afterwards, as refreshAdvert does.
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
            Object fragment = super.instantiateItem(container, position);
            Logger.info(TAG, "FragmentAdapter's instantiateItem");
            return fragment;
        }
    }

    /**
     * Client shared through the singleton holder; the version check uses its own separate client.
     */
    private AsyncHttpClient httpClient;

    /**
     * -1 while idle, otherwise the type of the single request in flight (1 initial, 2 refresh, 3
     * next page). Parsers and HttpHandler branch on it, so it must not change until the response
     * ends.
     */
    private int requestType = -1;

    /**
     * Time of the last back press that showed the exit toast; onKeyDown compares against it.
     */
    private long lastBackPress = 0;

    /**
     * One handler serves every feed request. Its status and msg fields are overwritten by each
     * response, which works because requestType allows only one request at a time.
     */
    private HttpHandler responseHandler;

    /**
     * Auto-scroll direction: 0 moves to the next page, 1 to the previous. onPageScrolled flips it
     * at either end.
     */
    int scrollDirection = 0;

    /**
     * Page number for the next load-more request. It is increased when the request is sent,
     * stepped back on failure so the same page is retried, and set to 1 after a refresh.
     */
    private int pageNumber = 1;

    /**
     * Posts results to the main thread. It holds the activity in a plain field that release clears
     * in onDestroy, after which messages are dropped. Message 0 follows a full network load, 1
     * carries cached data from loadCacheFromDB, and 2 follows a loaded page.
     */
    static class MyHandler extends Handler {
        private MainActivity3 activity;
        public MyHandler(MainActivity3 activity) {
            this.activity = activity;
        }
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    activity.pullAdapter.notifyDataSetChanged();
                    activity.refreshAdvert();
                    break;
                case 1:
                    Map<String, Object> data = (Map<String, Object>) msg.obj;
                    // Cached recommendations replace the list, while cached adverts are appended.
                    // On the first delivery after init the advert list is still empty.
                    activity.recommends.clear();
                    activity.recommends.addAll((Collection<CommunityRecommendModel>) (data.get("recommend")));
                    activity.mainHead = (MainHead) data.get("head");
                    activity.adverts.addAll((Collection<MallAdvertModel>) data.get("advert"));
                    // A non-empty cache is shown at once. If the last successful network load,
                    // recorded by HttpHandler.done, is more than 1000*60*60 ms (one hour) old, a
                    // pull refresh (type 2) starts with its spinner visible.
                    if (activity.recommends.size() > 0) {
                        activity.pullAdapter.notifyDataSetChanged();
                        activity.refreshAdvert();
                        if (System.currentTimeMillis() - Prefs.getLong("main_activity_refresh_time", 0L) > 1000 * 60 * 60) {
                            if (activity.requestType == -1) {
                                activity.listView.setRefreshing();
                                activity.onRefresh(activity.listView); // PullToRefresh 2.1.1 does not call the listener on a manual refresh
                            }
                        }
                    } else if (activity.requestType == -1) {
                        // An empty cache starts an initial load (type 1) with no refresh spinner;
                        // the footer is re-enabled when it succeeds.
                        activity.requestType = 1;
                        activity.loadDataFromSever();
                    }
                    break;
                case 2:
                    activity.pullAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }

        public void release() {
            activity = null;
        }
    }

    /**
     * It keeps its own activity reference, cleared by release, but also reads the enclosing
     * instance's requestType directly.
     */
    private class HttpHandler extends JsonHttpResponseHandler {
        private MainActivity3 activity;
        /**
         * The server's ret value for the latest response, or -1 after a failure. done() picks its
         * branch from this and requestType.
         */
        private int status = -1;
        private String msg;

        public HttpHandler(MainActivity3 activity) {
            this.activity = activity;
        }

        public void release() {
            activity = null;
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            Logger.info(TAG, "response = " + response.toString());
            if (activity == null) {
                return;
            }
            try {
                // A missing ret, msg or result key throws JSONException, which is routed into
                // onFailure with whatever msg holds at that moment.
                status = response.getInt("ret");
                msg = response.getString("msg");
                Logger.info(TAG, "mainActivity reqStatus = " + status);
                Logger.info(TAG, "mainActivity msg = " + msg);
                if (status == 0) {
                    // Full loads (1 and 2) return an object holding both recommendations and
                    // adverts. A page load (3) returns a bare array of recommendations. A non-zero
                    // status skips parsing, but done still runs so the UI and requestType are
                    // reset.
                    if (requestType == 1 || requestType == 2) {
                        JSONObject result = response.getJSONObject("result");
                        activity.parseRecommendResponse(result);
                        activity.parseAdvertResponse(result);
                    } else {
                        JSONArray result = response.getJSONArray("result");
                        activity.parseRecommendAddMoreResponse(result);
                    }
                }
                done();
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure(e, msg);
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            if (activity == null) {
                return;
            }
            // Failure feedback per request type. A page load steps pageNumber back so the next
            // attempt asks for the same page.
            switch (requestType) {
                case 1:
                    break;
                case 2:
                    activity.listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
                    break;
                case 3:
                    activity.pageNumber--;
                    activity.footerView.stopLoading("加载失败，滑动重试");
                    break;
                default:
                    break;
            }
            // Forcing status to -1 makes done's inner switches match no case, so only its
            // unconditional steps run: onRefreshComplete for a refresh, then the requestType
            // reset.
            status = -1;
            done();
        }

        // Runs at the end of onSuccess and onFailure: android-async-http 1.4.4 calls onFinish before
        // the parsed JSON arrives, and onSuccess reads requestType, which this resets.
        private void done() {
            if (activity == null) {
                return;
            }
            // For status 0, message 0 redraws the list and rebuilds the adverts. The new data is
            // cached, and the refresh time that MyHandler compares against the one-hour limit is
            // recorded.
            switch (requestType) {
                case 1:
                    switch (status) {
                        case 0:
                            activity.handler.sendEmptyMessage(0);
                            activity.saveCache2DB();
                            activity.footerView.stopLoading("滑动查看更多");
                            activity.footerView.setClickable(true);
                            Prefs.putLong("main_activity_refresh_time", System.currentTimeMillis());
                            break;
                        case 4:
                            activity.footerView.stopLoading("滑动查看更多");
                            activity.footerView.setClickable(true);
                            break;
                    }
                    break;
                case 2:
                    // A refresh replaced the whole list, so paging starts over from the first
                    // page.
                    activity.pageNumber = 1;
                    switch (status) {
                        case 0:
                            activity.handler.sendEmptyMessage(0);
                            activity.saveCache2DB();
                            activity.listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新成功");
                            activity.footerView.stopLoading("滑动查看更多");
                            activity.footerView.setClickable(true);
                            Prefs.putLong("main_activity_refresh_time", System.currentTimeMillis());
                            break;
                        case 4:
                            activity.listView.onRefreshComplete();
                            activity.footerView.stopLoading("滑动查看更多");
                            activity.footerView.setClickable(true);
                            break;
                    }
                    // Runs for every status, so the refresh spinner always stops; for status 4 it
                    // is called twice.
                    activity.listView.onRefreshComplete();
                    break;
                case 3:
                    switch (status) {
                        case 0:
                            // A page with fewer than 10 items is taken as the last one. For
                            // example, 7 items show the end-of-content label and disable the
                            // footer, while 10 items leave it ready for another page.
                            if (activity.newRecommends.size() < 10) {
                                activity.footerView.stopLoading("已显示全部内容");
                                activity.footerView.setClickable(false);
                            } else {
                                activity.footerView.stopLoading("滑动查看更多");
                            }
                            activity.handler.sendEmptyMessage(2);
                            break;
                        case 1:
                            activity.footerView.stopLoading("加载失败，滑动重试");
                            break;
                        case 4:
                            activity.footerView.stopLoading("已显示全部内容");
                            activity.footerView.setClickable(false);
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Reached at the end of every success and failure unless the activity was released, so
            // the next refresh, page load or initial load can start.
            requestType = -1;
        }
    }

    /**
     * Built once in init; advert pages and list thumbnails share these display options.
     */
    private DisplayImageOptions pictureOptions;

    MyHandler handler;

    /**
     * Parallel to advertViews: index i in both lists belongs to adverts.get(i). refreshAdvert
     * rebuilds them together.
     */
    private List<Fragment> advertFragments;

    AdvertFragmentAdapter advertAdapter;

    private RelativeLayout askExpertLayout;

    private RelativeLayout communityLayout;

    private RelativeLayout discoveryLayout;

    private RelativeLayout shoppingLayout;

    private RelativeLayout toolsLayout;

    private PullToRefreshListView listView;

    private View headerView;

    private FooterView footerView;

    ViewPager viewPager;

    private PageIndicator pageIndicator;

    private LayoutInflater inflater;

    MainHeadDao headDao;

    CommunityRecommendDao recommendDao;

    MallAdvertDao advertDao;

    private List<CommunityRecommendModel> recommends;

    /**
     * The batch from the most recent parse. saveCache2DB stores it, and done uses its size to
     * detect the last page.
     */
    List<CommunityRecommendModel> newRecommends;

    private List<ImageView> advertViews;

    MainHead mainHead;

    List<MallAdvertModel> adverts;

    private PullAdapter pullAdapter;

    /**
     * Last page index reported by onPageScrolled; autoScrollTask steps from it to pick the next
     * page.
     */
    int pagerPosition;

    Dialog loadingDialog;

    private TextView loadingText;

    /**
     * Badge on the discovery tile.
     */
    View redPoint;

    private UserManager verifyHelper;

    /**
     * True when the launching intent asked for it; checkNewVersion then skips the three-day
     * interval.
     */
    private boolean fromNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // init must run first, because the cache task and MyHandler use the DAOs, lists and
        // adapters it creates.
        init();
        loadCacheFromDB(true);
        initRedPoint();

        fromNotification = getIntent().getBooleanExtra("from_notification", false);

        checkNewVersion();
        // Events 102 and 103 arrive through update(). Both registrations are removed in onDestroy.
        EventCenter.getInstance().register(103, this);
        EventCenter.getInstance().register(102, this);

    }

    /**
     * Creates collections, DAOs, handlers and adapters before initView, which attaches pullAdapter
     * and advertAdapter to their views.
     */
    private void init() {
        actionBar.setTitle(R.string.title_main_name);
        actionBar.setDisplayShowHomeEnabled(false);
        inflater = this.getLayoutInflater();
        advertViews = new ArrayList<ImageView>();
        mainHead = new MainHead();
        pictureOptions = buildPictureOptions();
        advertFragments = new ArrayList<Fragment>();
        advertAdapter = new AdvertFragmentAdapter(getSupportFragmentManager());
        headDao = new MainHeadDao(getApplicationContext());
        recommendDao = new CommunityRecommendDao(getApplicationContext());
        handler = new MyHandler(this);
        httpClient = SingtonAsyncHttpClient.getInstance();
        responseHandler = new HttpHandler(this);
        recommends = new ArrayList<CommunityRecommendModel>();
        newRecommends = new ArrayList<CommunityRecommendModel>();
        pullAdapter = new PullAdapter();
        verifyHelper = new UserManager(getApplicationContext());
        advertDao = new MallAdvertDao(getApplicationContext());
        adverts = new ArrayList<MallAdvertModel>();
        initView();
        initListener();
    }

    private void initView() {
        listView = (PullToRefreshListView) findViewById(R.id.list);
        listView.setAdapter(pullAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(this);
        // The header, holding the pager, indicator and tiles, is a list header, so it scrolls away
        // with the rows.
        headerView = inflater.inflate(R.layout.main_head, null);
        redPoint = headerView.findViewById(R.id.ic_discovery);
        listView.getRefreshableView().addHeaderView(headerView);
        footerView = (FooterView) inflater.inflate(R.layout.footer_view, null);
        footerView.setOnFooterViewListener(this);
        listView.getRefreshableView().addFooterView(footerView);
        // The footer also receives the list's scroll events.
        listView.setOnScrollListener(footerView);
        viewPager = (ViewPager) headerView.findViewById(R.id.pager);
        pageIndicator = (PageIndicator) headerView.findViewById(R.id.page_indicator);
        // Page-change callbacks are registered through the indicator, which is bound to the pager.
        pageIndicator.setViewPage(viewPager);
        pageIndicator.setOnPageChangeListener(this);
        viewPager.setAdapter(advertAdapter);
        loadingDialog = new Dialog(this, R.style.theme_dialog);
        View v = View.inflate(this, R.layout.loading_data_dialog, null);
        loadingDialog.setContentView(v);
        loadingText = (TextView) v.findViewById(R.id.show_tv);
        loadingDialog.setCanceledOnTouchOutside(false);

        // Swap the pager's private scroller for a smoother one via reflection
        try {
            Field mScroller;
            // Reflects on ViewPager's private mScroller field. If the field is absent or not
            // accessible, the exception is only printed and the default scroller stays.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            SmoothViewPagerScroller scroller = new SmoothViewPagerScroller(getApplicationContext());
            mScroller.set(viewPager, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }

        askExpertLayout = (RelativeLayout) headerView.findViewById(R.id.layout_ask_expert);
        communityLayout = (RelativeLayout) headerView.findViewById(R.id.layout_community);
        discoveryLayout = (RelativeLayout) headerView.findViewById(R.id.layout_discovery);
        shoppingLayout = (RelativeLayout) headerView.findViewById(R.id.layout_shopping);
        toolsLayout = (RelativeLayout) headerView.findViewById(R.id.layout_tools);
    }

    private void initListener() {
        askExpertLayout.setOnClickListener(this);
        communityLayout.setOnClickListener(this);
        discoveryLayout.setOnClickListener(this);
        shoppingLayout.setOnClickListener(this);
        toolsLayout.setOnClickListener(this);
    }

    /**
     * Shows the badge if there are unread notifications, unread messages or a known newer version.
     * These are the same three preferences that a discovery tile click clears.
     */
    private void initRedPoint() {
        boolean appNew = false;
        int sessionUnreadCount = 0;

        int notifyUnreadCount = Prefs.getInt("unread_count_notify_main", 0);
        appNew = Prefs.getBoolean("app.new.version.main", false);
        sessionUnreadCount = Prefs.getInt("unread_count_sms_main", 0);

        if (notifyUnreadCount > 0 || sessionUnreadCount > 0 || appNew)
            redPoint.setVisibility(View.VISIBLE);
        else
            redPoint.setVisibility(View.GONE);
    }

    /**
     * Images are reset before loading and cached in memory and on disk. A stub drawable shows
     * while loading, and the fail drawable shows for errors and empty URIs.
     */
    private DisplayImageOptions buildPictureOptions() {
        return new DisplayImageOptions.Builder().resetViewBeforeLoading()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory()
                .cacheOnDisc()
                .showStubImage(R.drawable.ic_load_image_ract_default)
                .showImageOnFail(R.drawable.ic_load_image_ract_fail)
                .showImageForEmptyUri(R.drawable.ic_load_image_ract_fail)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    /**
     * Fragments and views are rebuilt only when none exist or their count differs from adverts.
     * For example, with 3 adverts and 3 fragments nothing is rebuilt, and recreated pages load
     * pictures from the current adverts. With 0 adverts the lists are cleared and stay empty.
     */
    private void refreshAdvert() {
        if ((advertFragments.size() < 1) || (advertFragments.size() != adverts.size())) {
            advertFragments.clear();
            advertViews.clear();
            for (int i = 0; i < adverts.size(); i++) {
                advertFragments.add(AdvertFragment.newInstance(i));
                ImageView view = new ImageView(getApplicationContext());
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                view.setLayoutParams(lp);
                view.setScaleType(ImageView.ScaleType.FIT_XY);
                // Every advert view shares one id, so onClick handles them in a single case and
                // tells them apart by tag.
                view.setId(R.id.community_advert);
                view.setOnClickListener(MainActivity3.this);
                advertViews.add(view);
            }
        }
        advertAdapter.notifyDataSetChanged();
        pageIndicator.notifyDataSetChanged();
    }

    /**
     * Reads everything off the main thread and hands it over as message 1, so MyHandler applies it
     * to the lists on the main thread. The flag is stored in the map under isAccessNetWork.
     */
    private void loadCacheFromDB(final boolean isAccessNetwork) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String config = readPresetFace();
                    JSONObject presetFace = null;
                    if (!TextUtils.isEmpty(config)) {
                        presetFace = new JSONObject(config);
                    } else {
                        presetFace = new JSONObject();
                    }
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("presetFace", presetFace);
                    map.put("head", headDao.get());
                    map.put("recommend", recommendDao.loadRecommends());
                    map.put("advert", advertDao.getByInterface(1));
                    map.put("isAccessNetWork", isAccessNetwork);
                    Message msg = handler.obtainMessage(1);
                    msg.obj = map;
                    msg.sendToTarget();
                } catch (JSONException e) {
                    // On any JSONException no message is sent, so MyHandler gets no cached data
                    // from this call.
                    Logger.log(e);
                }
            }
        });
    }

    /**
     * The caller sets requestType first. When offline, no HTTP callback will follow, so this
     * method gives the feedback for that type and resets requestType itself.
     */
    private void loadDataFromSever() {
        if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
            switch (requestType) {
                case 1:
                    ToastUtil.show(getApplicationContext(), "无法检测到可用网络");
                    break;
                case 2:
                    ToastUtil.show(getApplicationContext(), "无法检测到可用网络");
                    listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
                    listView.onRefreshComplete();
                    break;
                case 3:
                    footerView.stopLoading("无法检测到可用网络");
                    break;
                default:
                    break;
            }
            requestType = -1;
        } else {
            Logger.info(TAG, "url:" + "http://api.example/index.php/invitaion/get_square_v1");
            switch (requestType) {
                case 1:
                    httpClient.post("http://api.example/index.php/invitaion/get_square_v1", responseHandler);
                    break;
                case 2:
                    httpClient.post("http://api.example/index.php/invitaion/get_square_v1", responseHandler);
                    break;
                case 3:
                    // The tag id comes from the last full load (parseRecommendResponse). For
                    // example, pageNumber 2 requests page=2 and leaves pageNumber at 3.
                    String url = "http://api.example/essence_recommend/get_recommend_list_by_tag?tid="
                            + Prefs.getInt("main_activity_recommunity_id", 0)
                            + "&page="
                            + pageNumber;
                    Logger.info(TAG, "url:" + url);
                    pageNumber++;
                    httpClient.get(url,
                            responseHandler);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the face config file's lines joined without separators, or an empty string when the
     * file is missing or reading fails. The reader is closed in finally on every path.
     */
    final String readPresetFace() {
        BufferedReader in = null;
        try {
            String configDir = AppUtil.getStorageDir(getApplicationContext(), "ZipCache");
            File config = new File(configDir, "/face/config.json");
            if (config.exists()) {
                StringWriter out = new StringWriter();
                in = new BufferedReader(new FileReader(config));
                String line;
                while ((line = in.readLine()) != null) {
                    out.append(line);
                }
                return out.toString();
            } else {
                return "";
            }
        } catch (Exception ex) {
            Logger.log(ex);
            return "";
        } finally {
            AppUtil.closeQuietly(in);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Drives the bounce of the auto scroll. With 4 pages, direction stays 0 until index 3 is
     * reached and then becomes 1. It returns to 0 when index 0 is reached.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        pagerPosition = position;
        switch (scrollDirection) {
            case 0:
                if (pagerPosition != advertAdapter.getCount() - 1
                        && pagerPosition <= advertAdapter.getCount())
                    break;
                else
                    scrollDirection = 1;
                break;
            case 1:
                if (pagerPosition == 0)
                    scrollDirection = 0;
            default:
                break;
        }
    }

    /**
     * Redraws the indicator so it marks the newly selected page.
     */
    @Override
    public void onPageSelected(int position) {
        pageIndicator.notifyDataSetChanged();
    }

    /**
     * Full loads also save the tag id that load-more URLs use and replace the visible list with
     * the new batch.
     */
    private void parseRecommendResponse(JSONObject response) throws JSONException {
        JSONObject recommend = response.getJSONObject("hot_recommend");
        JSONArray recommendList = recommend.getJSONArray("list");
        newRecommends.clear();
        newRecommends.addAll(CommunityRecommendModel.parseArray(recommendList));
        if (requestType == 1 || requestType == 2) {
            Prefs.putInt("main_activity_recommunity_id", recommend.getInt("id"));
            recommends.clear();
            recommends.addAll(newRecommends);
        }
    }

    /**
     * Appends the page to the visible list; newRecommends keeps only this page for the size check
     * in done.
     */
    private void parseRecommendAddMoreResponse(JSONArray recommendList) throws JSONException {
        newRecommends.clear();
        newRecommends.addAll(CommunityRecommendModel.parseArray(recommendList));
        if (requestType == 3) {
            recommends.addAll(newRecommends);
        }
    }

    /**
     * Full loads replace the adverts. The interface value 1 matches the one used to read and
     * delete cached adverts.
     */
    private void parseAdvertResponse(JSONObject response) throws JSONException {
        if (requestType == 1 || requestType == 2) {
            JSONArray advertList = response.getJSONArray("discuz_ad");
            adverts.clear();
            adverts.addAll(MallAdvertModel.parseArray(advertList, 1));
        }
    }

    /**
     * Handles the shortcut tiles and advert images; ids not listed are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_ask_expert:
                startActivity(new Intent(getApplicationContext(), Dietitian2.class));
                break;
            case R.id.layout_tools:
                // Tools opens only after a login check that uses loadingDialog. Otherwise the
                // login screen opens.
                verifyHelper.checkLogin(loadingDialog, new UserManager.LoginVerifyListener() {

                    @Override
                    public void verify(int status) {
                        if (AppUtil.isValidStatus(status)) {
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), Health.class);
                            MainActivity3.this.startActivity(intent);
                        } else {
                            Intent intent = AppUtil.createLoginIntent(getApplicationContext());
                            startActivity(intent);
                        }
                    }
                });
                break;
            case R.id.layout_discovery:
                // Opening discovery hides the badge and clears the three preferences that
                // initRedPoint reads.
                redPoint.setVisibility(View.GONE);
                Prefs.putBoolean("app.new.version.main", false);
                Prefs.putInt("unread_count_notify_main", 0);
                Prefs.putInt("unread_count_sms_main", 0);
                startActivity(new Intent(getApplicationContext(), FragmentDiscoveryActivity.class));
                break;
            case R.id.layout_community:
                startActivity(new Intent(getApplicationContext(), FragmentCommunityActivity.class));
                break;
            case R.id.community_advert:
                // The tag was set in AdvertFragment.onCreateView; the model builds its own target
                // intent.
                MallAdvertModel advert = (MallAdvertModel) v.getTag();
                startActivity(advert.retriveIntent(getApplicationContext(), advert.getAdvertType()));
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The wrapped list reports id -1 for header and footer rows. For data rows the id is
        // PullAdapter.getItemId, which is the index in recommends.
        if (view != footerView && id >= 0) {
            Intent intent = new Intent();
            if (recommends.get((int) id).getType() == 1) {
                // A type 1 address is read as two numbers joined by "||". For example, "12||345"
                // becomes "12-345", then ["12","345"], giving discuz_id 12 and tie_id 345. Other
                // types pass the address as a URL.
                String[] params = recommends.get((int) id).getRecommendaddr().replace("||", "-")
                        .split("-");
                intent.setClass(getApplicationContext(), InvitationDetail.class);
                intent.putExtra("tie_id", Integer.valueOf(params[1]));
                intent.putExtra("discuz_id", Integer.valueOf(params[0]));
            } else {
                intent.setClass(getApplicationContext(), NewsDetail.class);
                intent.putExtra("url", recommends.get((int) id).getRecommendaddr());
            }
            startActivity(intent);
        }
    }

    private void saveCache2DB() {
        // The lists are copied on the calling thread, so later changes to newRecommends or adverts
        // don't reach the background write. Each table is cleared before it is saved.
        final List recommendList = new ArrayList(newRecommends);
        final List advertList = new ArrayList(adverts);
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    headDao.clear();
                    headDao.save(mainHead);
                    recommendDao.clearRecommends();
                    recommendDao.saveRecommends(recommendList);
                    advertDao.deleteByInterface(1);
                    advertDao.saveAll(advertList);
                    Logger.info(TAG, "缓存首页到数据库");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Ignored while another request is in flight.
     */
    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        if (requestType == -1) {
            requestType = 2;
            loadDataFromSever();
        }
    }

    /**
     * One row per recommendation. getItemId returns the position, which onItemClick uses as the
     * index into recommends.
     */
    class PullAdapter extends BaseAdapter {
        private PullAdapter() {
        }

        @Override
        public int getCount() {
            return recommends.size();
        }

        @Override
        public Object getItem(int position) {
            return recommends.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Uses the view-holder pattern: child views are looked up once when a row is inflated and
         * kept in its tag, and recycled rows reuse them.
         */
        @Override
        public View getView(final int index, View view, ViewGroup parent) {
            ViewHolderMarker holder = null;
            boolean isTop = false;
            CommunityRecommendModel c = recommends.get(index);
            if (view == null) {
                RecommendViewHolder recommendHolder = new RecommendViewHolder();
                view = inflater.inflate(R.layout.community_recommend_item, null);
                recommendHolder.content = (TextView) view.findViewById(R.id.tv_content);
                recommendHolder.date = (TextView) view.findViewById(R.id.tv_date);
                recommendHolder.discuzName = (TextView) view.findViewById(R.id.tv_discuz_name);
                recommendHolder.picture = (ImageView) view.findViewById(R.id.iv_picture);
                recommendHolder.title = (TextView) view.findViewById(R.id.tv_title);
                holder = recommendHolder;
                view.setTag(holder);
            } else {
                holder = (ViewHolderMarker) view.getTag();
            }
            RecommendViewHolder h = (RecommendViewHolder) holder;
            h.content.setText(c.getDescription());
            h.date.setText(AppUtil.formatRelativeTime(getApplicationContext(), c.getCtime(),
                    isTop));
            h.title.setText(c.getTitle());
            h.discuzName.setText(c.getDiscuzName());
            ImageLoader.getInstance().displayImage(c.getImg(), h.picture, pictureOptions);
            // The click listener reads the model from the view's tag rather than from c, so a
            // recycled row opens the item it currently shows.
            h.discuzName.setTag(c);
            h.discuzName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommunityRecommendModel model = (CommunityRecommendModel) v.getTag();
                    Intent intent = new Intent(getApplicationContext(), GameDiscuz.class);
                    intent.putExtra("discuzId", model.getDiscuz_id());
                    intent.putExtra("name", model.getDiscuzName());
                    intent.putExtra("sign", model.getBoard_mood());
                    intent.putExtra("invitationCount", 0);
                    intent.putExtra("icon", model.getDiscuz_icon());
                    startActivity(intent);
                }
            });
            return view;
        }
    }

    static class RecommendViewHolder implements ViewHolderMarker {
        ImageView picture;

        TextView title, content, discuzName, date;
    }

    /**
     * Marker type for the holder stored in a row's tag.
     */
    static interface ViewHolderMarker {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Auto scroll starts 2000 ms after resume.
        handler.postDelayed(autoScrollTask, 2000);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the auto-scroll chain while the screen is not in the foreground.
        handler.removeCallbacks(autoScrollTask);
    }

    /**
     * Moves one page in scrollDirection and reschedules itself every 2000 ms. With no adverts it
     * does not reschedule, so the chain stops until the next onResume.
     */
    Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (advertAdapter.getCount() > 0) {
                switch (scrollDirection) {
                    case 0:
                        viewPager.setCurrentItem(++pagerPosition);
                        break;
                    case 1:
                        viewPager.setCurrentItem(--pagerPosition);
                        break;
                    default:
                        break;
                }
                handler.postDelayed(autoScrollTask, 2000);
            }
        }
    };

    /**
     * Reused instance: the flag is read again from the new intent and the version check repeats.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        fromNotification = intent.getBooleanExtra("from_notification", false);
        checkNewVersion();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Exit needs two presses within 1000 ms. For example, presses at t and t+800 finish
            // the activity, while a second press at t+1500 only shows the toast again.
            if ((System.currentTimeMillis() - lastBackPress) > 1000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                lastBackPress = System.currentTimeMillis();
            } else {
                finish();
            }
        } else
            consumed = super.onKeyDown(keyCode, event);
        return consumed;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After release, late MyHandler messages and HTTP callbacks return early instead of
        // touching this activity.
        handler.release();
        responseHandler.release();
        EventCenter.getInstance().unregister(103, this);
        EventCenter.getInstance().unregister(102, this);
    }

    /**
     * Requests the next page unless a request is already running.
     */
    @Override
    public void onFooterViewClick() {
        if (requestType == -1) {
            footerView.startLoading();
            requestType = 3;
            loadDataFromSever();
        }
    }

    /**
     * A launch from a notification always checks. Otherwise a check runs at most once every
     * 259200000 ms (three days). The time is stored before the request, so a failed check still
     * waits out the interval.
     */
    public void checkNewVersion() {
        if (fromNotification) {
            Prefs.putLong("version.last.check.time", System.currentTimeMillis());
            checkVersionInfo();
        } else {
            long lastTime = Prefs.getLong("version.last.check.time", 0L);
            if (System.currentTimeMillis() - lastTime >= 259200000L) {
                Prefs.putLong("version.last.check.time", System.currentTimeMillis());
                checkVersionInfo();
            }
        }
    }

    /**
     * Shows the loading dialog while querying, compares the installed version name with the
     * server's, and on a newer one starts the updater and sets the new-version flags and badge.
     */
    public void checkVersionInfo() {
        if (!AppUtil.isNetworkAvailable(this)) {
            ToastUtil.show(this, "网络不给力额..", new int[0]);
        } else {
            final String version = AppUtil.getVersionName(getApplicationContext());
            // A separate client that reuses the shared cookie store.
            AsyncHttpClient client = new AsyncHttpClient();
            client.setCookieStore(Global.get().getCookie());
            RequestParams queryParams = new RequestParams();
            queryParams.put("channel", "jiankang");
            queryParams.put("appver", AppUtil.getVersionName(this));
            client.get("https://api.example/preload/vcv2", queryParams, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    loadingDialog.show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response.getInt("ret") == 0) {
                            response = response.getJSONObject("result");
                            response = response.getJSONObject("version");
                            String newVersion = response.getString("version");
                            String what = response.getString("wsnew");
                            Prefs.putString("version", newVersion);
                            final ApkUpdater updater = new ApkUpdater(MainActivity3.this);
                            updater.url = response.getString("url");
                            // The download file name is the text after the last slash of the URL.
                            String[] ss = updater.url.split("/");
                            updater.fileName = ss[ss.length - 1];
                            updater.description = what;
                            boolean isNewer = ApkUpdater.isNewVersion(version, newVersion);
                            if (isNewer) {
                                // The updater is started through runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updater.start();
                                    }
                                });
                                Prefs.putBoolean("app.new.version", true);
                                Prefs.putBoolean("app.new.version.main", true);
                                Prefs.putBoolean("app.new.version.discovery", true);
                                redPoint.setVisibility(View.VISIBLE);
                            } else {
                                Prefs.putBoolean("app.new.version", false);
                                Prefs.putBoolean("app.new.version.main", false);
                                Prefs.putBoolean("app.new.version.discovery", false);
                            }
                        }
                    } catch (JSONException exc) {
                    }
                }

                // Called after success and failure alike, so the dialog is always dismissed.
                @Override
                public void onFinish() {
                    loadingDialog.dismiss();
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                }
            });
        }
    }

    /**
     * Event 103 shows the badge when this screen is on top, or when neither the discovery screen
     * nor Notification is on top. Event 102 does the same only while the app is in the foreground,
     * and its exclusion list is the discovery screen, Dynamic and ChatSession.
     */
    @Override
    public void update(Observable observable, Object data) {
        EventCenter.EventMessage event = (EventCenter.EventMessage) data;
        if (event.type == 103) {
            if (AppUtil.isTopActivity(MainActivity3.class, getApplicationContext())) {
                redPoint.setVisibility(View.VISIBLE);
            } else if (!AppUtil.isTopActivity(FragmentDiscoveryActivity.class, getApplicationContext())
                    && !AppUtil.isTopActivity(Notification.class, getApplicationContext())) {
                redPoint.setVisibility(View.VISIBLE);
            }
        } else if (event.type == 102)
            if (isAppOnForeground()) {
                if (AppUtil.isTopActivity(MainActivity3.class, getApplicationContext())) {
                    redPoint.setVisibility(View.VISIBLE);
                } else if (!AppUtil.isTopActivity(FragmentDiscoveryActivity.class, getApplicationContext())
                        && !AppUtil.isTopActivity(Dynamic.class, getApplicationContext())
                        && !AppUtil.isTopActivity(ChatSession.class, getApplicationContext())) {
                    redPoint.setVisibility(View.VISIBLE);
                }
            }
    }
}
