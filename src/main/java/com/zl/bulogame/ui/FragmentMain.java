/*
 * Shows a home screen whose sections (adverts, doctors, today's consultation, experts, ordered
 * communities, a shop banner) are first painted from a local database cache and then, when that
 * cache is old or empty, refreshed from a server. loadCacheFromDB reads every DAO on ThreadPool
 * and posts message 1 to MyHandler; that message fills the lists, renders each section and may
 * call loadDataFromSever. HttpHandler parses the reply, and its done() posts message 0 to
 * re-render and calls saveCache2DB to write snapshots back. The requestType field (-1 idle, 1
 * first load, 2 pull refresh, 3 paging) is checked by every caller before starting a request and
 * is reset to -1 when one ends. The mode field, read from the "other" intent extra, selects cached
 * rows, preference keys and the gender parameter.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.AuthExportDao;
import com.zl.bulogame.dao.MainCommunityDao;
import com.zl.bulogame.dao.MainDoctorDao;
import com.zl.bulogame.dao.MainHeadDao;
import com.zl.bulogame.dao.MallAdvertDao;
import com.zl.bulogame.dao.OrderDiscuzDao;
import com.zl.bulogame.dao.TodaySeekDao;
import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.AuthExportInfo;
import com.zl.bulogame.po.MainCommunityModel;
import com.zl.bulogame.po.MainDoctorInfo;
import com.zl.bulogame.po.MainHead;
import com.zl.bulogame.po.MallAdvertModel;
import com.zl.bulogame.po.OrderDiscuzModel;
import com.zl.bulogame.po.TodaySeekInfo;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页Fragment
 */
public class FragmentMain extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener,
        PullToRefreshBase.OnRefreshListener, LoadingCover.OnCoverClickListener {

    /**
     * Log tag, also read by the nested handler classes and the worker runnables.
     */
    static final String TAG = FragmentMain.class.getSimpleName();

    /**
     * Pager driven by autoScroll; initView swaps its internal scroller by reflection.
     */
    ViewPager viewPager;
    private PageIndicator pageIndicator;
    private LayoutInflater inflater;
    private LoadingCover loadingCover;
    private ImageView shoppingAdvertView;

    /**
     * Created without items in init, so getCount() is zero until items are supplied; autoScroll
     * only moves the pager while the count is above zero.
     */
    AdvertFragmentAdapter adapter;

    /**
     * 上次下拉刷新时间
     */
    private long lastRefreshTime = 0;

    /**
     * 滚动方向 <br>
     * 0 正向 <br>
     * 1 反向
     */
    int scrollDirection = ViewPager.SCROLL_STATE_IDLE;

    /**
     * DAO fields are created in init and used on ThreadPool threads by loadCacheFromDB and
     * saveCache2DB, not on the UI thread.
     */
    MainHeadDao headDao;
    MainCommunityDao communityDao;
    MainDoctorDao doctorDao;
    MallAdvertDao advertDao;
    TodaySeekDao todaySeekDao;
    AuthExportDao authExportDao;
    OrderDiscuzDao orderDiscuzDao;

    private List cacheList;
    /**
     * Filled from the cache in message 1; the rl_select click case indexes it with the Integer tag
     * of the clicked view.
     */
    private List recommends;
    /**
     * Rendered by initDoctory; replaced (cleared then refilled) on each cache load.
     */
    private List doctors;
    /**
     * Main advert list: replaced from the server by parseAdvertResponse and from the cache by
     * message 1; an empty list also forces a server request in message 1.
     */
    List adverts;
    /**
     * Rendered by initAuthExport; overwritten from authExportCache only for request types 1 and 2.
     */
    List authExports;
    /**
     * Rendered by initCustomCommunity and snapshotted by saveCache2DB.
     */
    List orderCommunities;

    /**
     * Copied by saveCache2DB and written through communityDao and doctorDao.
     */
    List communityCache;
    List doctorCache;
    /**
     * Always holds the latest parsed expert array, even for request types that do not replace
     * authExports.
     */
    private List authExportCache;
    private List orderCache;

    // 标题1:会员社区,2:有问必答
    private TextView communityNumView;
    /**
     * Shows the answered-question count stored in Prefs by HttpHandler.onSuccess.
     */
    private TextView askNumView;

    /**
     * Hidden in mode 1; clicking opens MySeekActivity at index 1.
     */
    private TextView historySeekView;

    /**
     * Title of the version-switch row; its text and colour are chosen from the user's gender in
     * initView.
     */
    private TextView versionChangeTitle;
    private RelativeLayout versionChangeLayout;

    // 广告模块
    private RelativeLayout advertLayout;
    /**
     * Receives one inflated row per advert, rebuilt by refreshAdvert.
     */
    private LinearLayout advertContainer;

    // 定制社区模块
    private RelativeLayout customCommunityLayout;
    /**
     * Holds one inflated row per ordered community; the order link is hidden in mode 1.
     */
    private LinearLayout customCommunityContainer;
    private TextView customCommunityOrder;

    //偏色背景模块
    private int[] colors;
    /**
     * Parent of the doctor cards, emptied and rebuilt by initDoctory; doctorLayout is the section
     * that is shown or hidden.
     */
    private LinearLayout doctorScroll;
    private LinearLayout doctorLayout;

    // 权威专家模块
    private RelativeLayout authExportLayout;
    /**
     * Holds one row per expert; cleared at the start of every initAuthExport call.
     */
    private LinearLayout authExportContainer;

    // 今日问诊模块
    TodaySeekInfo todaySeek;
    /**
     * Views of the today's-consultation block, filled by initTodaySeek from todaySeek.
     */
    private TextView todaySeekTitle;
    private TextView todaySeekTeacher;
    private TextView todaySeekContent;
    private RelativeLayout todaySeekLayout;

    // 精品广告栏
    private RelativeLayout shoppingAdvertLayout;
    /**
     * First cached advert row for interface type 5; assigned on a worker thread in loadCacheFromDB
     * before message 1 is posted.
     */
    MallAdvertModel shoppingAdvert;

    //是否已经签到
    private boolean checkedIn;

    // 0: 本人首页; 1: 另一性别的首页
    int mode;
    /**
     * When true, checkNewVersion checks at once instead of waiting out the three-day interval.
     */
    private boolean fromNotification;

    // 实例化http请求
    private AsyncHttpClient httpClient;
    /**
     * One handler instance is shared by every request, so its reqStatus and msg fields carry over
     * between requests.
     */
    private HttpHandler responseHandler;

    /**
     * Index of the current advert page; set by the page callbacks and stepped by autoScroll.
     */
    int currentPage;
    private PullToRefreshScrollView scrollView;
    private UserManager userManager;

    // 请求类型：首次进入--1，手动刷新--2，滚动--3
    private int requestType = -1;
    /**
     * Page number for type 3 requests: incremented when a request is sent, decremented on failure,
     * reset to 1 after any pull refresh.
     */
    private int pageNumber = 1;

    private Dialog loadingDialog;
    private TextView loadingText;
    /**
     * Shown by done() when the server replies with ret 2.
     */
    private OfflineView offlineView;

    /**
     * Display options for ImageLoader, built once in init and shared by every row.
     */
    private DisplayImageOptions pictureOptions;
    private DisplayImageOptions advertFaceOptions;
    private DisplayImageOptions authExportOptions;
    /**
     * Screen width in pixels, used to size each doctor card.
     */
    private int screenWidth;

    private int[] iconIds = {R.drawable.ic_main_purple, R.drawable.ic_main_blue, R.drawable.ic_main_green, R.drawable.ic_main_red};

    /**
     * Made visible when a newer app version is found; left untouched while it is null.
     */
    View updateDot;


    /**
     * mode is read here, before onCreateView, so initView and the cache load already see it; it
     * defaults to 0 when the extra is absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getActivity().getIntent().getIntExtra("other", 0);
    }

    /**
     * init must run before loadCacheFromDB, because the cache load uses the DAOs and the handler
     * that init creates. fromNotification is read before checkNewVersion, which depends on it. The
     * layout is inflated without a parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.activity_main2, null);
        init(view);

        loadCacheFromDB(true);
        fromNotification = getActivity().getIntent().getBooleanExtra("from_notification", false);
        checkNewVersion();
        return view;
    }

    /**
     * Creates the DAOs, the lists, the HTTP client and the handler, then binds the views. The
     * handler is created here on the UI thread, so messages from worker threads and the autoScroll
     * runnable run on the main looper.
     */
    private void init(View view) {
        cacheList = new ArrayList();
        screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();

        // saveCache2DB writes whatever mainHead holds; here it starts as a fresh, empty instance.
        mainHead = new MainHead();
        pictureOptions = buildPictureOptions();
        advertFaceOptions = buildAdvertFacePictureOptions();
        authExportOptions = buildAuthExportPictureOptions();
        adapter = new AdvertFragmentAdapter(getChildFragmentManager());
        headDao = new MainHeadDao(getActivity());
        communityDao = new MainCommunityDao(getActivity());
        doctorDao = new MainDoctorDao(getActivity());
        handler = new MyHandler(this);
        httpClient = new AsyncHttpClient();
        responseHandler = new HttpHandler(this);

        recommends = new ArrayList();
        communityCache = new ArrayList();

        doctors = new ArrayList();
        doctorCache = new ArrayList();

        userManager = new UserManager(getActivity());
        advertDao = new MallAdvertDao(getActivity());
        adverts = new ArrayList();

        todaySeekDao = new TodaySeekDao(getActivity());

        authExports = new ArrayList();
        authExportCache = new ArrayList();
        authExportDao = new AuthExportDao(getActivity());

        orderCommunities = new ArrayList();
        orderCache = new ArrayList();
        orderDiscuzDao = new OrderDiscuzDao(getActivity());
        initView(view);

    }

    /**
     * Binds view fields and click listeners, styles the version-switch row by gender, prepares the
     * loading dialog and pager, and hides the mode-0-only controls in mode 1.
     */
    @SuppressWarnings("unchecked")
    private void initView(View view) {
        view.findViewById(R.id.rl_tody_seek).setOnClickListener(this);
        view.findViewById(R.id.tv_main_shopping_more).setOnClickListener(this);
        view.findViewById(R.id.rl_community_tab).setOnClickListener(this);
        view.findViewById(R.id.rl_ask_tab).setOnClickListener(this);

        scrollView = (PullToRefreshScrollView) view.findViewById(R.id.pl_scroll);
        scrollView.setOnRefreshListener(this);

        communityNumView = (TextView) view.findViewById(R.id.tv_community_num);
        askNumView = (TextView) view.findViewById(R.id.tv_ask_num);

        historySeekView = (TextView) view.findViewById(R.id.tv_history_seek);
        historySeekView.setOnClickListener(this);

        //更换版本
        versionChangeLayout = (RelativeLayout) view.findViewById(R.id.rl_version_change);
        versionChangeLayout.setOnClickListener(this);
        versionChangeTitle = (TextView) view.findViewById(R.id.tv_version_change_title);

        advertLayout = (RelativeLayout) view.findViewById(R.id.rl_advert);
        advertContainer = (LinearLayout) view.findViewById(R.id.ll_advert_layout);

        // Worked cases: no user info or gender 0 gives colour RGB_2FB0FA; gender 1 or 2 gives
        // RGB_EE4E65. For the title, only gender 1 gives "女版首页", so gender 2 gets the red colour
        // with "男版首页".
        int color;
        if (Global.get().getUserinfo() == null || Global.get().getUserinfo().getGender() == 0) {
            color = getResources().getColor(R.color.RGB_2FB0FA);
        } else {
            color = getResources().getColor(R.color.RGB_EE4E65);
        }
        if (Global.get().getUserinfo() != null && Global.get().getUserinfo().getGender() == 1) {
            versionChangeTitle.setText("女版首页");
        } else {
            versionChangeTitle.setText("男版首页");
        }

        versionChangeTitle.setTextColor(color);


        // The cover stays in its loading state until message 0 or 1 calls onFinish, or a failure
        // calls onFailed; tapping it calls onCoverClick.
        loadingCover = (LoadingCover) view.findViewById(R.id.layout_loading_cover);
        loadingCover.setOnCoverClickListener(this);
        loadingCover.onStart();
        // Inflated with no parent; done() later calls its show() when the server returns ret 2.
        offlineView = (OfflineView) inflater.inflate(R.layout.alert_offline_dialog, null);

        todaySeekTitle = (TextView) view.findViewById(R.id.tv_today_seek_title);
        todaySeekTeacher = (TextView) view.findViewById(R.id.tv_today_seek_teacher);
        todaySeekContent = (TextView) view.findViewById(R.id.tv_today_seek_content);
        todaySeekLayout = (RelativeLayout) view.findViewById(R.id.rl_tody_seek);

        // 商城推荐
        shoppingAdvertView = (ImageView) view.findViewById(R.id.iv_main_shopping_advert);
        shoppingAdvertView.setOnClickListener(this);
        shoppingAdvertLayout = (RelativeLayout) view.findViewById(R.id.rl_shopping_advert);

        customCommunityLayout = (RelativeLayout) view.findViewById(R.id.rl_custom_community);
        customCommunityContainer = (LinearLayout) view.findViewById(R.id.ll_custom_community);
        customCommunityOrder = (TextView) view.findViewById(R.id.tv_custom_community_order);
        customCommunityOrder.setOnClickListener(this);

        colors = new int[]{R.color.RGB_A49AD6, R.color.RGB_39A3E2, R.color.RGB_20B897, R.color.RGB_E84C32};

        doctorScroll = (LinearLayout) view.findViewById(R.id.ll_doctor_scroll);
        doctorLayout = (LinearLayout) view.findViewById(R.id.ll_doctor);

        authExportLayout = (RelativeLayout) view.findViewById(R.id.rl_auth_export);
        authExportContainer = (LinearLayout) view.findViewById(R.id.ll_auth_export);

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        pageIndicator = (PageIndicator) view.findViewById(R.id.page_indicator);
        pageIndicator.setViewPage(viewPager);
        pageIndicator.setOnPageChangeListener(this);
        viewPager.setAdapter(adapter);

        // Loading dialog that cannot be dismissed by touching outside it; loadingText is its
        // message label.
        loadingDialog = new Dialog(getActivity(), R.style.theme_dialog);
        View loadingView = inflater.inflate(R.layout.loading_data_dialog, null);
        loadingDialog.setContentView(loadingView);
        loadingText = (TextView) loadingView.findViewById(R.id.show_tv);
        loadingDialog.setCanceledOnTouchOutside(false);
        // Replaces ViewPager's private mScroller field with SmoothViewPagerScroller so page
        // changes use that scroller's animation; if the field cannot be found or set, the
        // exception is printed and the default scroller stays.
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            SmoothViewPagerScroller scroller = new SmoothViewPagerScroller(getActivity());
            field.set(viewPager, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // In mode 1 (the other gender's home page) the version switch, the community order link
        // and the history link are hidden.
        if (mode == 1) {

            versionChangeLayout.setVisibility(View.GONE);
            customCommunityOrder.setVisibility(View.GONE);
            historySeekView.setVisibility(View.GONE);

        }


    }

    /**
     * Expert avatars and ordered-community icons: rounded corners of 5, cached in memory and on
     * disc, with stub and failure images; EXACTLY scales to the target view size.
     */
    private DisplayImageOptions buildAuthExportPictureOptions() {
        return new DisplayImageOptions.Builder().resetViewBeforeLoading().bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory()
                .cacheOnDisc().showStubImage(R.drawable.ic_load_image_ract_default).showImageOnFail(R.drawable.ic_load_image_ract_fail)
                .showImageForEmptyUri(R.drawable.ic_load_image_ract_fail).displayer(new RoundedBitmapDisplayer(5))
                .imageScaleType(ImageScaleType.EXACTLY).build();
    }

    /**
     * Reads the two counters that HttpHandler.onSuccess stored; both show 0 before any successful
     * response.
     */
    public void refreshCommunityAndSeekNum() {
        int communityNum = Prefs.getInt("main_activity_commnity_num", 0);
        int seekAskNum = Prefs.getInt("main_activity_seek_question_num", 0);
        communityNumView.setText(communityNum + "位达人已加入");
        askNumView.setText(seekAskNum + "个问题已解答");
    }

    /**
     * Rebuilds the advert rows from adverts. With an empty list the section is hidden and the
     * method returns before removeAllViews, so old rows stay but are not visible. The first advert
     * uses item layout 1, which can show the author's face and nickname; later adverts use layout
     * 2.
     */
    private void refreshAdvert() {

        if (adverts.size() > 0) {
            advertLayout.setVisibility(View.VISIBLE);
        } else {
            advertLayout.setVisibility(View.GONE);
            return;
        }

        advertContainer.removeAllViews();
        for (int i = 0; i < adverts.size(); i++) {
            MallAdvertModel advert = (MallAdvertModel) adverts.get(i);

            if (i == 0) {
                // This local variable shadows the field of the same name, so only the new row is
                // filled here, not the section layout.
                RelativeLayout advertLayout = (RelativeLayout) inflater.inflate(R.layout.main_advert_item1, null);

                TextView advertTitle = (TextView) advertLayout.findViewById(R.id.tv_advert_title);
                ImageView advertPic = (ImageView) advertLayout.findViewById(R.id.iv_advert_pic);
                ImageView advertFace = (ImageView) advertLayout.findViewById(R.id.iv_advert_face);
                TextView advertName = (TextView) advertLayout.findViewById(R.id.tv_advert_nickname);
                TextView advertContent = (TextView) advertLayout.findViewById(R.id.tv_advert_content);
                TextView advertCommunity = (TextView) advertLayout.findViewById(R.id.tv_advert_community_name);
                TextView advertScanTimes = (TextView) advertLayout.findViewById(R.id.tv_advert_scan_times);

                ImageLoader.getInstance().displayImage(advert.getPicture(), advertPic, pictureOptions);

                // Advert type 1 shows author details taken from the value map keys "face",
                // "nickname" and "readCounts", plus the tag as the community name; any other type
                // hides those views and leaves the community text unset.
                if (advert.getAdvertType() == 1) {
                    advertFace.setVisibility(View.VISIBLE);
                    advertName.setVisibility(View.VISIBLE);
                    advertScanTimes.setVisibility(View.VISIBLE);

                    Map valueMap = advert.getValueMap();
                    String face = (String) valueMap.get("face");
                    String nickname = (String) valueMap.get("nickname");
                    Integer readCounts = (Integer) valueMap.get("readCounts");

                    ImageLoader.getInstance().displayImage(face, advertFace, advertFaceOptions);
                    advertName.setText(nickname);
                    advertScanTimes.setText(readCounts + "浏览");
                    advertCommunity.setText(advert.getTag());
                } else {
                    advertFace.setVisibility(View.GONE);
                    advertName.setVisibility(View.GONE);
                    advertScanTimes.setVisibility(View.GONE);
                }

                advertTitle.setText(advert.getTitle());
                advertContent.setText(advert.getContent());
                // Every row gets the id main_advert and its model as the tag; onClick uses both to
                // open the advert's own intent.
                advertLayout.setId(R.id.main_advert);
                advertLayout.setTag(advert);
                advertLayout.setOnClickListener(this);

                advertContainer.addView(advertLayout);
            } else {
                RelativeLayout advertLayout = (RelativeLayout) inflater.inflate(R.layout.main_advert_item2, null);

                TextView advertTitle = (TextView) advertLayout.findViewById(R.id.tv_advert_title);
                ImageView advertPic = (ImageView) advertLayout.findViewById(R.id.iv_advert_pic);
                TextView advertContent = (TextView) advertLayout.findViewById(R.id.tv_advert_content);
                TextView advertCommunity = (TextView) advertLayout.findViewById(R.id.tv_advert_community_name);
                TextView advertScanTimes = (TextView) advertLayout.findViewById(R.id.tv_advert_scan_times);

                // Second and later adverts show only the read count and tag for type 1; they have
                // no face or nickname views.
                ImageLoader.getInstance().displayImage(advert.getPicture(), advertPic, pictureOptions);
                if (advert.getAdvertType() == 1) {
                    advertScanTimes.setVisibility(View.VISIBLE);

                    Map valueMap = advert.getValueMap();
                    Integer readCounts = (Integer) valueMap.get("readCounts");

                    advertScanTimes.setText(readCounts + "浏览");
                    advertCommunity.setText(advert.getTag());
                } else {
                    advertScanTimes.setVisibility(View.GONE);
                }

                advertTitle.setText(advert.getTitle());
                advertContent.setText(advert.getContent());
                advertLayout.setId(R.id.main_advert);
                advertLayout.setTag(advert);
                advertLayout.setOnClickListener(this);
                advertContainer.addView(advertLayout);
            }
        }

    }

    /**
     * Pictures for adverts, doctors and the shop banner, with a white placeholder for loading,
     * failure and empty URIs.
     */
    private static DisplayImageOptions buildPictureOptions() {
        return new DisplayImageOptions.Builder().resetViewBeforeLoading().bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory().cacheOnDisc()
                .showStubImage(R.drawable.bg_white_pic).showImageOnFail(R.drawable.bg_white_pic).showImageForEmptyUri(R.drawable.bg_white_pic)
                .imageScaleType(ImageScaleType.EXACTLY).build();
    }

    /**
     * Circular avatars: a corner radius of 90 on the rounded displayer, with a rounded white
     * placeholder.
     */
    private static DisplayImageOptions buildAdvertFacePictureOptions() {
        return new DisplayImageOptions.Builder().resetViewBeforeLoading().bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory().cacheOnDisc()
                .showStubImage(R.drawable.drawable_round_white_rect).showImageOnFail(R.drawable.drawable_round_white_rect)
                .showImageForEmptyUri(R.drawable.drawable_round_white_rect).displayer(new RoundedBitmapDisplayer(90))
                .imageScaleType(ImageScaleType.EXACTLY).build();
    }

    /**
     * Builds one row per ordered community when the list is non-empty; a null or empty list
     * returns early with the section set to GONE.
     */
    private void initCustomCommunity() {

        if (orderCommunities != null && orderCommunities.size() > 0) {
            customCommunityLayout.setVisibility(View.GONE);
        } else {
            customCommunityLayout.setVisibility(View.GONE);
            return;
        }

        customCommunityContainer.removeAllViews();
        int size = orderCommunities.size();
        for (int i = 0; i < size; i++) {
            OrderDiscuzModel discuzModel = (OrderDiscuzModel) orderCommunities.get(i);

            View view = inflater.inflate(R.layout.order_community_list_item, null);
            ImageView iconView = (ImageView) view.findViewById(R.id.iv_discuz_icon);
            TextView nameText = (TextView) view.findViewById(R.id.tv_name);
            TextView invitationText = (TextView) view.findViewById(R.id.tv_invitation);
            TextView memberNumText = (TextView) view.findViewById(R.id.tv_member_num);
            ImageView dietitianIdentity = (ImageView) view.findViewById(R.id.iv_dietition);
            TextView tagText = (TextView) view.findViewById(R.id.tv_tag);
            View divider = view.findViewById(R.id.divider);

            // Labels, dietitian badge (hidden when getIsDietition() is 0), name, latest post and
            // member count fill the row.
            tagText.setText(discuzModel.getLabels());

            if (discuzModel.getIsDietition() == 0) {
                dietitianIdentity.setVisibility(View.GONE);
            } else {
                dietitianIdentity.setVisibility(View.VISIBLE);
            }

            // The last row hides its divider, so dividers only separate rows.
            if (i == size - 1) {
                divider.setVisibility(View.GONE);
            }

            // The member count is formatted by AppUtil.formatCount and suffixed with "人已加入".
            String memberCountText = AppUtil.formatCount(discuzModel.getMemberNum());
            SpannableString span = new SpannableString(memberCountText + "人已加入");
            memberNumText.setText(span);

            nameText.setText(discuzModel.getDiscuzName());
            invitationText.setText(discuzModel.getLatestInvitation());

            // The clickable area carries the model as its tag; onClick opens SecretCommunity for
            // discuz id 39 and GameDiscuz otherwise.
            RelativeLayout orderCommunityItem = (RelativeLayout) view.findViewById(R.id.rl_order_community_item);
            orderCommunityItem.setTag(discuzModel);
            orderCommunityItem.setOnClickListener(this);

            ImageLoader.getInstance().displayImage(discuzModel.getDiscuzIcon(), iconView, authExportOptions);
            customCommunityContainer.addView(view);
        }
    }

    /**
     * Rows are removed before the size check, so an empty expert list both clears old rows and
     * hides the section.
     */
    private void initAuthExport() {

        authExportContainer.removeAllViews();
        if (authExports.size() > 0) {
            authExportLayout.setVisibility(View.VISIBLE);
        } else {
            authExportLayout.setVisibility(View.GONE);
            return;
        }

        int size = authExports.size();
        for (int i = 0; i < size; i++) {
            AuthExportInfo authExport = (AuthExportInfo) authExports.get(i);

            View view = inflater.inflate(R.layout.main_auth_export_item, null);
            TextView nameText = (TextView) view.findViewById(R.id.tv_auth_export_name);
            TextView jobText = (TextView) view.findViewById(R.id.tv_auth_export_job);
            RelativeLayout seekLayout = (RelativeLayout) view.findViewById(R.id.rl_auth_export_seek);
            TextView desText = (TextView) view.findViewById(R.id.tv_auth_export_des);
            View divider1 = view.findViewById(R.id.auth_export_divid1);
            ImageView avatarView = (ImageView) view.findViewById(R.id.iv_auth_export_header);
            ImageView gender = (ImageView) view.findViewById(R.id.iv_auth_export_gender);

            // Gender 1 shows the male icon; every other value, including 0, shows the female icon.
            if (authExport.getGender() == 1) {
                gender.setBackgroundResource(R.drawable.ic_main_male);
            } else {
                gender.setBackgroundResource(R.drawable.ic_main_female);
            }

            // The last row hides its divider.
            if (i == size - 1) {
                divider1.setVisibility(View.GONE);
            }

            ImageLoader.getInstance().displayImage(authExport.getFace(), avatarView, authExportOptions);
            nameText.setText(authExport.getSubject());
            jobText.setText(authExport.getNickname());
            desText.setText(authExport.getDescription());

            // Both the seek area and the whole row carry the same model and reach the same onClick
            // case.
            seekLayout.setTag(authExport);
            seekLayout.setOnClickListener(this);

            RelativeLayout authExportItem = (RelativeLayout) view.findViewById(R.id.rl_auth_export_item);
            authExportItem.setTag(authExport);
            authExportItem.setOnClickListener(this);
            authExportContainer.addView(view);

        }


    }

    /**
     * Fills the consultation block from todaySeek; a null todaySeek returns early with the block
     * set to GONE.
     */
    private void initTodaySeek() {
        if (todaySeek != null) {
            todaySeekLayout.setVisibility(View.GONE);
        } else {
            todaySeekLayout.setVisibility(View.GONE);
            return;
        }


        todaySeekTitle.setText("【今日咨询】" + todaySeek.getTitle());

        // The teacher label ends with two spaces; the last one is later replaced by an image of
        // the subject text.
        String teacher = todaySeek.getName() + "回答:  ";
        SpannableString teacherSpan = new SpannableString(teacher);
        int textColor;
        int bgColor;
        // Gender 1 selects the blue text and background colours; any other value selects the red
        // pair.
        if (todaySeek.getGender() == 1) {
            textColor = getResources().getColor(R.color.RGB_2FB0FA);
            bgColor = getResources().getColor(R.color.RGB_59ADDF);
        } else {
            textColor = getResources().getColor(R.color.RGB_EE4E65);
            bgColor = getResources().getColor(R.color.RGB_DF5665);
        }

        todaySeekTitle.setBackgroundColor(bgColor);

        // Draws the subject text into a bitmap in textColor, so it can sit inline as a badge.
        Bitmap textBitmap = AppUtil.createTextBitmap(getActivity(), todaySeek.getSubject(), 22, 19, textColor, 20.0F);
        Drawable drawable = new BitmapDrawable(textBitmap);
        // An ImageSpan draws its drawable within the drawable's bounds, and those bounds start
        // empty, so without this call the badge would have no size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        // Worked example: name "王" gives "王回答:  " of length 6, so the span covers index 5 to 6,
        // the final space, and the badge replaces it.
        int length = teacher.length();
        teacherSpan.setSpan(imageSpan, length - 1, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        todaySeekTeacher.setText(teacherSpan);
        todaySeekContent.setText(todaySeek.getAnswer());

    }

    /**
     * Builds one card per doctor inside doctorScroll; a null or empty list hides the section and
     * returns.
     */
    private void initDoctory() {

        if (doctors == null || doctors.size() == 0) {
            doctorLayout.setVisibility(View.GONE);
            return;
        } else {
            doctorLayout.setVisibility(View.VISIBLE);
        }

        doctorScroll.removeAllViews();

        for (int i = 0; i < doctors.size(); i++) {
            MainDoctorInfo doctorInfo = (MainDoctorInfo) doctors.get(i);
            View view = inflater.inflate(R.layout.main_doctory_item, null);
            // The view is added before its params are read: inflating without a parent leaves the
            // layout params null, and addView gives it LinearLayout params.
            doctorScroll.addView(view);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            // Integer division comes first: a width of 1080 gives 180 * 5 = 900, and 1081 also
            // gives 900.
            params.width = (screenWidth / 6) * 5;

            RelativeLayout doctoryItem = (RelativeLayout) view.findViewById(R.id.rl_doctor);
            // The card carries its model; onClick either opens the doctor's discuz or opens a
            // post, chosen by its link type.
            doctoryItem.setTag(doctorInfo);
            doctoryItem.setOnClickListener(this);
            ImageView iconView = (ImageView) view.findViewById(R.id.iv_icon);
            TextView nameText = (TextView) view.findViewById(R.id.tv_name);
            TextView subjectText = (TextView) view.findViewById(R.id.tv_subject);
            TextView disView = (TextView) view.findViewById(R.id.tv_dis);

            ImageLoader.getInstance().displayImage(doctorInfo.getFace(), iconView, pictureOptions);
            nameText.setText(doctorInfo.getNickName());
            subjectText.setText(doctorInfo.getSubject());
            disView.setText(doctorInfo.getDiscription());
        }
    }

    /**
     * Lists are copied on the UI thread so the worker writes a fixed snapshot while the UI keeps
     * changing the originals. mainHead, shoppingAdvert and todaySeek are read from the fields when
     * the runnable runs. A JSONException from any DAO stops the remaining writes and is only
     * printed.
     */
    private void saveCache2DB() {
        final List communityList = new ArrayList(communityCache);
        final List doctorList = new ArrayList(doctorCache);
        final List advertList = new ArrayList(adverts);
        final List authExportList = new ArrayList(authExports);
        final List orderList = new ArrayList(orderCommunities);
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    // The head row is cleared before saving, so the table keeps one head entry.
                    headDao.clear();
                    headDao.save(mainHead);
                    communityDao.saveAll(communityList);
                    doctorDao.saveAll(doctorList);
                    // Rows for advert interface 1 and this mode are deleted before the new list is
                    // saved, so repeated refreshes replace the cached adverts instead of adding to
                    // them.
                    advertDao.deleteByInterfaceAndType(1, mode);
                    advertDao.saveAll(advertList);

                    // The shop banner (interface 5) is replaced the same way with the single
                    // shoppingAdvert.
                    advertDao.deleteByInterfaceAndType(5, mode);
                    advertDao.save(shoppingAdvert);

                    todaySeekDao.save(todaySeek, mode);
                    // Experts and ordered communities are also stored per mode, so mode 0 and mode
                    // 1 keep separate caches.
                    authExportDao.replaceByMainType(authExportList, mode);
                    orderDiscuzDao.deleteByMainType(mode);
                    orderDiscuzDao.saveAll(orderList);
                    Logger.log(TAG, "缓存首页到数据库");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Loads the banner picture when shoppingAdvert is set; when it is null the method returns
     * early with the layout set to GONE.
     */
    private void refreshShoppingAdvert() {
        if (shoppingAdvert != null) {
            shoppingAdvertLayout.setVisibility(View.GONE);
        } else {
            shoppingAdvertLayout.setVisibility(View.GONE);
            return;
        }


        String picture = shoppingAdvert.getPicture();
        ImageLoader.getInstance().displayImage(picture, shoppingAdvertView, pictureOptions);
    }


    /**
     * Sends the request for the current requestType. With no network it reports the failure for
     * types 1 and 2, then resets requestType to -1 so a later attempt can start. Type 3 gets no
     * feedback, only the reset.
     */
    private void loadDataFromSever() {

        if (!AppUtil.isNetworkAvailable(getActivity())) {
            switch (requestType) {
                case 1:
                    ToastUtil.show(getActivity(), "无法检测到可用网络");
                    loadingCover.onFailed();
                    break;
                case 2:
                    ToastUtil.show(getActivity(), "无法检测到可用网络");
                    scrollView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
                    scrollView.onRefreshComplete();
                    break;
            }
            requestType = -1;
            return;
        }
        String url = "http://api.portal.example/index.php/invitaion/get_square_v3";
        Logger.log(TAG, "url:" + url);

        // Types 1 and 2 post the same request, and HttpHandler.done() tells them apart afterwards.
        switch (requestType) {
            case 1:
            case 2:
                RequestParams requestParam = new RequestParams();
                // Worked example: a user of gender 1 sends "2" in mode 0 and "1" in mode 1; any
                // other user sends "1" and "2". Only mode 0 attaches the login cookie store to the
                // shared client.
                if (mode == 0) {
                    requestParam.put("gender", (Global.get().getUserinfo() != null && Global.get().getUserinfo().getGender() == 1 ? "2" : "1"));
                    httpClient.setCookieStore(Global.get().getCookie());
                } else {
                    requestParam.put("gender", (Global.get().getUserinfo() != null && Global.get().getUserinfo().getGender() == 1 ? "1" : "2"));
                }
                httpClient.post(url, requestParam, responseHandler);

                break;
            // Paging uses a GET with the stored recommend tag id and pageNumber; the number is
            // incremented once the URL is built, and HttpHandler.onFailure decrements it again.
            case 3:

                url = "http://api.portal.example/essence_recommend/get_recommend_list_by_tag?tid="
                        + Prefs.getInt("main_activity_recommunity_id", 0) + "&page=" + pageNumber;
                Logger.log(TAG, "url:" + url);
                pageNumber++;
                httpClient.get(url, responseHandler);
                break;
        }

    }

    /**
     * Only types 1 and 2 replace adverts. A missing "discuz_ad" array throws, and onSuccess turns
     * that into onFailure.
     */
    private void parseAdvertResponse(JSONObject json) throws JSONException {
        if (requestType == 1 || requestType == 2) {
            JSONArray advertArray = json.getJSONArray("discuz_ad");
            adverts.clear();
            adverts.addAll(MallAdvertModel.parseArray(advertArray, 1, mode));
        }
    }

    /**
     * Parses experts for the current mode into the cache list first, then copies them into the
     * displayed list only for types 1 and 2.
     */
    private void parseAuthExportResponse(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("attestation_zj");
        authExportCache.clear();
        authExportCache.addAll(AuthExportInfo.parseArray(array, mode));
        if (requestType == 1 || requestType == 2) {
            authExports.clear();
            authExports.addAll(authExportCache);
        }

    }

    /**
     * Routes clicks by view id; rows built in the refresh and init methods carry their model as
     * the view tag. Posts open InvitationDetail when the post type is 0 and NewsInvitation
     * otherwise; the news URL is the second '|'-separated field of the post content, so "a|b"
     * yields "b", and the content must contain at least one '|'.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_advert:
            case R.id.community_advert:
                MallAdvertModel advert = (MallAdvertModel) v.getTag();

                startActivity(advert.retriveIntent(getActivity(), advert.getAdvertType()));
                break;
            case R.id.rl_tody_seek:
                if (todaySeek != null) {
                    // Link type 0 opens the consultation's discuz in GameDiscuz with fixed sign
                    // and property extras; any other value opens the linked post.
                    if (todaySeek.getLinkType() == 0) {
                        Intent intent = new Intent(getActivity(), GameDiscuz.class);
                        intent.putExtra("discuzId", todaySeek.getDiscuzId());
                        intent.putExtra("name", todaySeek.getDiscuzName());
                        intent.putExtra("sign", "sign");
                        intent.putExtra("invitationCount", 0);
                        intent.putExtra("icon", "");
                        intent.putExtra("property", 2);
                        startActivity(intent);
                    } else {

                        Intent intent = new Intent();

                        if (todaySeek.getTieType() == 0) {
                            intent.setClass(getActivity(), InvitationDetail.class);
                            intent.putExtra("discuz_id", todaySeek.getDiscuzId());
                            intent.putExtra("tie_id", todaySeek.getTieId());
                        } else {
                            intent.setClass(getActivity(), NewsInvitation.class);
                            intent.putExtra("url", todaySeek.getTieContent().toString().split("\\|")[1]);
                            intent.putExtra("reply", todaySeek.getTieCount());
                            intent.putExtra("discuzId", todaySeek.getDiscuzId());
                            intent.putExtra("topicId", todaySeek.getTieId());
                            intent.putExtra("title", todaySeek.getTieTile());
                        }

                        startActivity(intent);
                    }

                }

                break;
            // Opens HomeActivity with "other" set to 1, which onCreate reads as mode 1 on the new
            // instance.
            case R.id.rl_version_change:
                Intent intent2 = new Intent(getActivity(), HomeActivity.class);
                intent2.putExtra("other", 1);
                startActivity(intent2);

                break;
            case R.id.tv_history_seek:
                Intent historyIntent = new Intent(getActivity(), MySeekActivity.class);
                historyIntent.putExtra("index", 1);
                startActivity(historyIntent);
                break;
            case R.id.rl_auth_export_item:
            case R.id.rl_auth_export_seek:

                // Expert rows open GameDiscuz through the host activity's startActivityForResult
                // with request code 3, with subscribing turned off; onActivityResult in this
                // fragment reloads when resultCode is 3 or 200.
                AuthExportInfo export = (AuthExportInfo) v.getTag();
                if (export.getLinkType() == 0) {
                    Intent authIntent = new Intent(getActivity(), GameDiscuz.class);
                    authIntent.putExtra("discuzId", export.getDiscuzId());
                    authIntent.putExtra("name", export.getDiscuzName());
                    authIntent.putExtra("sign", export.getDescription());
                    authIntent.putExtra("invitationCount", 0);
                    authIntent.putExtra("icon", "");
                    authIntent.putExtra("property", 2);
                    authIntent.putExtra("canSubscribe", false);
                    getActivity().startActivityForResult(authIntent, 3);
                    Logger.log(TAG, "进入的坛子");
                } else {
                    Intent intent = new Intent();
                    if (export.getTieType() == 0) {
                        intent.setClass(getActivity(), InvitationDetail.class);
                        intent.putExtra("discuz_id", export.getDiscuzId());
                        intent.putExtra("tie_id", export.getTieId());
                    } else {
                        intent.setClass(getActivity(), NewsInvitation.class);
                        intent.putExtra("url", export.getTieContent().toString().split("\\|")[1]);
                        intent.putExtra("reply", export.getTieCount());
                        intent.putExtra("discuzId", export.getDiscuzId());
                        intent.putExtra("topicId", export.getTieId());
                        intent.putExtra("title", export.getTieTile());
                    }

                    startActivity(intent);
                }

                break;
            case R.id.rl_select:
                // The tag is an index into recommends, not a model.
                int tag = (Integer) v.getTag();
                MainCommunityModel recomend = (MainCommunityModel) recommends.get(tag);

                // Discuz id 39 opens SecretCommunity with a fixed name and returns at once,
                // skipping the GameDiscuz intent below.
                if (recomend.getDiscuzId() == 39) {
                    Intent secretIntent = new Intent(getActivity(), SecretCommunity.class);
                    secretIntent.putExtra("name", "私密问答");
                    startActivity(secretIntent);
                    return;
                }
                Intent intent_core = new Intent(getActivity(), GameDiscuz.class);
                intent_core.putExtra("discuzId", recomend.getDiscuzId());
                intent_core.putExtra("name", recomend.getDiscuzName());
                intent_core.putExtra("sign", "");
                intent_core.putExtra("invitationCount", recomend.getTieCounts());
                intent_core.putExtra("icon", recomend.getDiscuzIcon());
                startActivity(intent_core);
                break;
            case R.id.rl_doctor:

                MainDoctorInfo info = (MainDoctorInfo) v.getTag();
                // intent1 is only used in the else branch below; the link-type-0 branch builds its
                // own intent.
                Intent intent1 = new Intent();
                if (info.getLinkType() == 0) {
                    Intent doctorIntent = new Intent(getActivity(), GameDiscuz.class);
                    doctorIntent.putExtra("discuzId", info.getDiscuzId());
                    doctorIntent.putExtra("name", info.getDiscuzName());
                    doctorIntent.putExtra("sign", "");
                    doctorIntent.putExtra("invitationCount", 0);
                    doctorIntent.putExtra("icon", "");
                    startActivity(doctorIntent);
                    Logger.log(TAG, "进入的坛子");
                } else {
                    // Doctor entries choose the post screen with getType(), where the other
                    // sections use getTieType().
                    if (info.getType() == 0) {
                        intent1.setClass(getActivity(), InvitationDetail.class);
                        intent1.putExtra("discuz_id", info.getDiscuzId());
                        intent1.putExtra("tie_id", info.getTieId());
                    } else {
                        intent1.setClass(getActivity(), NewsInvitation.class);
                        intent1.putExtra("url", info.getContent().toString().split("\\|")[1]);
                        intent1.putExtra("reply", info.getReplyCount());
                        intent1.putExtra("discuzId", info.getDiscuzId());
                        intent1.putExtra("topicId", info.getTieId());
                        intent1.putExtra("title", info.getTitle());
                    }

                    startActivity(intent1);
                }

                break;
            case R.id.tv_custom_community_order:
            case R.id.rl_community_tab:
                // Started from the fragment with request code 100; a result of 200 or 3 triggers a
                // reload in onActivityResult.
                startActivityForResult(new Intent(getActivity(), FragmentCommunityActivity.class), 100);
                break;
            case R.id.iv_main_shopping_advert:
                if (shoppingAdvert != null) {
                    startActivity(shoppingAdvert.retriveIntent(getActivity(), shoppingAdvert.getAdvertType()));
                }
                break;
            // Requires the host activity to be Plaza; switches its pager to page index 3.
            case R.id.tv_main_shopping_more:
                ((Plaza) getActivity()).pager.setCurrentItem(3);
                break;
            case R.id.rl_ask_tab:
                Intent seekIntent = new Intent(getActivity(), MySeekActivity.class);
                seekIntent.putExtra("index", 0);
                startActivity(seekIntent);
                break;
            // Ordered communities follow the same rule as recommends: id 39 opens SecretCommunity,
            // anything else opens GameDiscuz with the model's sign and icon.
            case R.id.rl_order_community_item:
                OrderDiscuzModel model = (OrderDiscuzModel) v.getTag();
                if (model.getDiscuzId() == 39) {
                    Intent secretIntent = new Intent(getActivity(), SecretCommunity.class);
                    secretIntent.putExtra("name", model.getDiscuzName());
                    startActivity(secretIntent);
                    return;
                }
                Intent intent_discuz = new Intent(getActivity(), GameDiscuz.class);
                intent_discuz.putExtra("discuzId", model.getDiscuzId());
                intent_discuz.putExtra("name", model.getDiscuzName());
                intent_discuz.putExtra("sign", model.getSign());
                intent_discuz.putExtra("invitationCount", 0);
                intent_discuz.putExtra("icon", model.getDiscuzIcon());
                startActivity(intent_discuz);
                Logger.log(TAG, "进入的坛子");
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * scrollDirection reuses ViewPager constants as a direction flag: SCROLL_STATE_IDLE (0) means
     * forward and SCROLL_STATE_DRAGGING (1) means backward. Worked example with 3 pages: forward
     * reaches 2 (count - 1) and flips to backward; backward reaches 0 and flips to forward.
     * SETTLING is never assigned, so its case does nothing.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        currentPage = position;

        switch (scrollDirection) {
            case ViewPager.SCROLL_STATE_IDLE:
                // 正向滚动
                if (currentPage == adapter.getCount() - 1 || currentPage > adapter.getCount()) {
                    scrollDirection = ViewPager.SCROLL_STATE_DRAGGING;
                }

                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                // 反向滚动
                if (currentPage == 0) {
                    scrollDirection = ViewPager.SCROLL_STATE_IDLE;
                }

                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                break;
        }

    }

    /**
     * Same direction logic as onPageScrolled, so the flag flips on whichever callback sees the end
     * page first.
     */
    @Override
    public void onPageSelected(int position) {
        currentPage = position;

        switch (scrollDirection) {
            case ViewPager.SCROLL_STATE_IDLE:
                // 正向滚动
                if (currentPage == adapter.getCount() - 1 || currentPage > adapter.getCount()) {
                    scrollDirection = ViewPager.SCROLL_STATE_DRAGGING;
                }

                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                // 反向滚动
                if (currentPage == 0) {
                    scrollDirection = ViewPager.SCROLL_STATE_IDLE;
                }

                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                break;
        }
    }


    /**
     * Pages are taken from the adapter's own copy of the list given to the constructor; each item
     * must be a Fragment. Being a state adapter, it destroys pages that move off screen and
     * restores their saved state later.
     */
    class AdvertFragmentAdapter extends FragmentStatePagerAdapter {

        private List items = new ArrayList();

        public AdvertFragmentAdapter(FragmentManager fm) {
            this(fm, null);
        }

        public AdvertFragmentAdapter(FragmentManager fm, List items) {
            super(fm);

            if (items != null)
                this.items.addAll(items);
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        /**
         * Delegates to the base class and only adds a log line for each page created.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            Logger.log(TAG, "FragmentAdapter's instantiateItem");
            return obj;
        }

    }

    /**
     * A non-static inner class, so requestType, handler and loadingCover refer to this fragment's
     * fields. reqStatus comes from the response's "ret" field and chooses the branch in done(); -1
     * marks a failed or unparsed request.
     */
    private class HttpHandler extends JsonHttpResponseHandler {
        private FragmentMain fragment;
        private int reqStatus = -1;
        private String msg;

        public HttpHandler(FragmentMain fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            // A non-zero ret skips all parsing but still reaches done(), which then branches on
            // that ret value.
            Logger.log(TAG, "response = " + response.toString());
            if (fragment != null) {
                try {
                    // If "ret" or "msg" is missing, the JSONException goes to onFailure; msg then
                    // still holds the previous response's value.
                    reqStatus = response.getInt("ret");
                    msg = response.getString("msg");
                    Logger.log(TAG, "mainActivity reqStatus = " + reqStatus);
                    Logger.log(TAG, "mainActivity msg = " + msg);
                    if (reqStatus == 0) {
                        switch (fragment.requestType) {
                            case 1:
                            case 2:


                                // The whole result object is parsed before the counters are read,
                                // so a missing counter key fails the request after adverts and
                                // experts have already been replaced.
                                JSONObject result = response.getJSONObject("result");
                                fragment.parseAdvertResponse(result);
                                fragment.parseAuthExportResponse(result);

                                int allPeopleNum = result.getInt("all_people_num");
                                int zjTieNum = result.getInt("zj_tie_num");

                                // These counts are displayed by refreshCommunityAndSeekNum when
                                // message 0 arrives.
                                Prefs.putInt("main_activity_commnity_num", allPeopleNum);
                                Prefs.putInt("main_activity_seek_question_num", zjTieNum);
                                break;
                            default:
                                // Paging responses are only checked for a "result" array; a
                                // missing one raises a JSONException that ends in onFailure, which
                                // rolls back pageNumber.
                                response.getJSONArray("result");
                                break;
                        }
                    }
                    done();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // done() is reached here through onFailure, so each response runs done()
                    // exactly once.
                    onFailure(e, msg);
                }
            }
        }

        @Override
        public void onFailure(Throwable e, String responseBody) {
            // For type 3 the page number incremented in loadDataFromSever is given back. Setting
            // reqStatus to -1 sends done() to its default branches: type 1 marks the cover as
            // failed and type 2 labels the refresh as failed.
            super.onFailure(e, responseBody);
            if (fragment != null) {
                switch (requestType) {
                    case 1:
                        break;
                    case 3:
                        fragment.pageNumber -= 1;
                        break;
                    default:
                        break;
                }

            }
            reqStatus = -1;
            done();
        }

        // Runs at the end of onSuccess and onFailure: android-async-http 1.4.4 calls onFinish before
        // the parsed JSON arrives, and onSuccess reads requestType, which this resets.
        private void done() {
            if (fragment != null) {
                switch (requestType) {
                    // First load: ret 0 re-renders through message 0, caches the result and stamps
                    // the refresh time under the mode's key, which message 1 later compares
                    // against a 10-minute window. ret 4 leaves the cover unchanged, ret 2 shows
                    // the offline view, and any other value marks the cover as failed.
                    case 1:
                        switch (reqStatus) {
                            case 0:
                                fragment.handler.sendEmptyMessage(0);
                                fragment.saveCache2DB();

                                if (fragment.mode == 0) {
                                    Prefs.putLong("main_activity_refresh_time", System.currentTimeMillis());
                                } else {
                                    Prefs.putLong("main_activity_refresh_time_other", System.currentTimeMillis());
                                }

                                break;
                            case 4:
                                break;
                            case 2:
                                fragment.offlineView.show();
                                break;
                            default:
                                loadingCover.onFailed();
                                break;
                        }
                        break;
                    // Pull refresh: pageNumber resets to 1 whatever the result. Success also
                    // re-renders, caches and stamps the time. Every outcome then closes the
                    // refresh header.
                    case 2:
                        fragment.pageNumber = 1;
                        switch (reqStatus) {
                            case 0:
                                fragment.handler.sendEmptyMessage(0);
                                fragment.saveCache2DB();
                                if (fragment.mode == 0) {
                                    Prefs.putLong("main_activity_refresh_time", System.currentTimeMillis());
                                } else {
                                    Prefs.putLong("main_activity_refresh_time_other", System.currentTimeMillis());
                                }
                                fragment.scrollView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新成功");

                                break;
                            case 4:
                                fragment.scrollView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
                                break;
                            case 2:
                                fragment.offlineView.show();
                                fragment.scrollView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
                                break;
                            default:
                                fragment.scrollView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
                                break;
                        }
                        fragment.scrollView.onRefreshComplete();
                        break;
                    // Paging takes no action on any status; only the reset below applies.
                    case 3:
                        switch (reqStatus) {
                            default:
                                break;
                        }
                        break;

                }
                // Returning to -1 lets the next cover tap, pull, result or cache load start a
                // request.
                requestType = -1;
            }

        }
    }


    /**
     * Created in init; it handles rendering messages and also carries the autoScroll runnable.
     */
    MyHandler handler;
    MainHead mainHead;

    /**
     * A static class holding an explicit fragment reference; messages that arrive while the
     * fragment is being removed are ignored.
     */
    static class MyHandler extends Handler {

        private FragmentMain outer;

        public MyHandler(FragmentMain outer) {
            super();
            this.outer = outer;
        }

        @Override
        public void handleMessage(Message msg) {

            if (outer == null || outer.isRemoving()) {
                return;
            }

            switch (msg.what) {
                // After a successful server load every section is rebuilt from the current lists
                // and the cover finishes. A daily check-in is tried once per fragment, guarded by
                // checkedIn.
                case 0:
                    outer.refreshAdvert();
                    outer.refreshCommunityAndSeekNum();
                    outer.initDoctory();
                    outer.initTodaySeek();
                    outer.initAuthExport();
                    outer.initCustomCommunity();
                    outer.refreshShoppingAdvert();
                    outer.loadingCover.onFinish();
                    if (!outer.checkedIn) {
                        outer.checkIn();
                    }

                    break;

                // Cache result from loadCacheFromDB: puts the cached lists into the fields,
                // renders each section and decides whether to fetch from the server.
                case 1:
                    Map map = (Map) msg.obj;

                    // 商品推荐
                    outer.refreshShoppingAdvert();

                    outer.adverts.clear();
                    List adverts = (List) map.get("advert");
                    outer.adverts.addAll(adverts);
                    Logger.log(TAG, "mOuter.mAdverts.size():" + outer.adverts.size());
                    outer.refreshAdvert();
                    outer.refreshCommunityAndSeekNum();
                    boolean isRequest;
                    if (outer.mode == 0) {
                        // Worked example: a last refresh 11 minutes ago gives 660000 > 600000 and
                        // fetches; 5 minutes ago with cached adverts does not. A missing timestamp
                        // reads as 0, so the first run always fetches, as does an empty advert
                        // list.
                        isRequest = System.currentTimeMillis() - Prefs.getLong("main_activity_refresh_time", 0) > (10 * 60 * 1000) || outer.adverts.size() <= 0;

                    } else {
                        isRequest = System.currentTimeMillis() - Prefs.getLong("main_activity_refresh_time_other", 0) > (10 * 60 * 1000) || outer.adverts.size() <= 0;

                    }
                    // The request starts only when none is running; the cache is still rendered
                    // either way.
                    if (isRequest && outer.requestType == -1) {
                        outer.requestType = 1;
                        outer.loadDataFromSever();
                    }

                    // When cached adverts exist the cover closes at once, so the cache stays
                    // visible while any request runs. checkIn is called here without the checkedIn
                    // guard, but it applies its own 24-hour check.
                    if (outer.adverts.size() > 0) {
                        outer.loadingCover.onFinish();
                        outer.checkIn();
                    }

                    outer.recommends.clear();
                    List recommends = (ArrayList) map.get("recommend");
                    outer.recommends.addAll(recommends);
                    int recommendSize = outer.recommends.size();

                    // Doctors are cleared and replaced from the cache before rendering.
                    outer.doctors.clear();
                    List doctors = (ArrayList) map.get("doctor");
                    outer.doctors.addAll(doctors);
                    outer.initDoctory();

                    outer.todaySeek = (TodaySeekInfo) map.get("todayseek");
                    outer.initTodaySeek();

                    // Experts and ordered communities are appended to whatever the lists already
                    // hold, unlike adverts, recommends and doctors, which are cleared first.
                    List authExports = (ArrayList) map.get("authexport");
                    outer.authExports.addAll(authExports);
                    outer.initAuthExport();

                    // 定制版块
                    List orderCommunities = (ArrayList) map.get("ordercommunity");
                    outer.orderCommunities.addAll(orderCommunities);
                    outer.initCustomCommunity();

                    break;
            }

        }
    }

    /**
     * Reads ZipCache/face/config.json and joins its lines without line breaks, so "{" + "\"a\":1"
     * + "}" on three lines becomes {"a":1}, still valid JSON. Returns an empty string when the
     * file is absent or any error occurs.
     */
    final String readPresetFace() {
        BufferedReader reader = null;
        try {
            String sdDir = AppUtil.getStorageDir(getActivity(), "ZipCache");
            // A child path that begins with a slash is still resolved under sdDir by java.io.File.
            File face = new File(sdDir, "/face/config.json");
            if (face.exists()) {
                StringWriter writer = new StringWriter();
                reader = new BufferedReader(new FileReader(face));
                for (; ; ) {
                    String str = reader.readLine();
                    if (str == null) {
                        break;
                    }
                    writer.append(str);
                }

                return writer.toString();
            }
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            AppUtil.closeQuietly(reader);
        }

        return "";
    }

    /**
     * Checks at most once per interval unless opened from a notification. The timestamp is saved
     * before the request, so an offline or failed check also waits the full interval. Worked
     * number: 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which fits in an int before widening to
     * long.
     */
    public void checkNewVersion() {

        if (fromNotification) {
            Prefs.putLong("version.last.check.time", System.currentTimeMillis());
            checkVersionInfo();
        } else {
            long lastCheckTime = Prefs.getLong("version.last.check.time", 0);
            long interval = 3 * 24 * 60 * 60 * 1000;
            if (System.currentTimeMillis() - lastCheckTime >= interval) {
                Prefs.putLong("version.last.check.time", System.currentTimeMillis());
                checkVersionInfo();
            }
        }
    }

    /**
     * Requests version info with a separate client carrying the login cookie. On ret 0 it stores
     * the server's version string and builds an ApkUpdater. A newer version sets three preference
     * flags and starts the updater on the UI thread; otherwise the flags are cleared. JSON errors
     * are silently dropped.
     */
    public void checkVersionInfo() {
        if (!AppUtil.isNetworkAvailable(getActivity())) {
            ToastUtil.show(getActivity(), "网络不给力额..");
            return;
        }
        // Captured as a final local so the anonymous handler can compare against it.
        final String curVersion = AppUtil.getVersionName(getActivity());

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(Global.get().getCookie());
        RequestParams params = new RequestParams();
        params.put("channel", "jiankang");
        params.put("appver", AppUtil.getVersionName(getActivity()));

        client.get("https://api.portal.example/preload/vcv2", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("ret") == 0) {
                        JSONObject resultObj = response.getJSONObject("result");
                        JSONObject versionObj = resultObj.getJSONObject("version");
                        String new_version = versionObj.getString("version");
                        String wsnew = versionObj.getString("wsnew");
                        Prefs.putString("version", new_version);
                        final ApkUpdater apkUpdater = new ApkUpdater(getActivity());
                        apkUpdater.url = versionObj.getString("url");
                        // The file name is the last path segment of the download URL, for example
                        // ".../pkg/app.apk" gives "app.apk".
                        String[] items = apkUpdater.url.split("/");
                        apkUpdater.fileName = items[items.length - 1];
                        apkUpdater.description = wsnew;
                        if (ApkUpdater.isNewVersion(curVersion, new_version)) {
                            Prefs.putBoolean("app.new.version", true);
                            Prefs.putBoolean("app.new.version.main", true);
                            Prefs.putBoolean("app.new.version.discovery", true);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    apkUpdater.start();
                                    ((Plaza) getActivity()).initVersion();
                                }
                            });
                            if (updateDot != null)
                                updateDot.setVisibility(View.VISIBLE);
                        } else {
                            Prefs.putBoolean("app.new.version", false);
                            Prefs.putBoolean("app.new.version.main", false);
                            Prefs.putBoolean("app.new.version.discovery", false);
                        }


                    }

                } catch (JSONException e) {

                }
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onFailure(Throwable e, String s) {
                super.onFailure(e, s);
            }
        });
    }

    /**
     * Any request code counts; a result code of 200 or 3 reloads as a first load, but only when no
     * request is running.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((resultCode == 200 || resultCode == 3)
                && requestType == -1) {
            requestType = 1;
            loadDataFromSever();
        }

    }

    /**
     * Moves the pager one page in the current direction every 2000 ms and reposts itself only
     * while the adapter has pages; with zero pages the loop ends after one run. currentPage is
     * changed before setCurrentItem, and the page callbacks then confirm it.
     */
    Runnable autoScroll = new Runnable() {

        @Override
        public void run() {

            if (adapter.getCount() > 0) {
                switch (scrollDirection) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        viewPager.setCurrentItem(++currentPage);
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        viewPager.setCurrentItem(--currentPage);
                        break;
                }

                handler.postDelayed(autoScroll, 2 * 1000);
            }

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Starts the scroll loop; onPause removes the pending runnable, so each resume and pause
        // pair leaves at most one loop running.
        handler.postDelayed(autoScroll, 2 * 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(autoScroll);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log(TAG, TAG + " onStart");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, TAG + " onDestroy");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.log(TAG, TAG + " onStop");
    }


    /**
     * Tapping the failed cover retries as a first load when no request is running.
     */
    @Override
    public void onCoverClick() {
        if (requestType == -1) {
            requestType = 1;
            loadDataFromSever();
        }
    }

    /**
     * Checks in when more than 24 hours (86,400,000 ms) have passed since the stored
     * check_in_time; a missing value reads as 0, so the first call always checks in. checkedIn
     * stops message 0 from calling it again in this fragment.
     */
    public void checkIn() {
        long checkTime = Prefs.getLong("check_in_time", 0);
        long interval = 24 * 60 * 60 * 1000;

        long now = System.currentTimeMillis();
        if (now - checkTime > interval) {
            UserManager main = new UserManager(getActivity());
            main.checkIn();
            this.checkedIn = true;
        }

    }

    /**
     * Pull-to-refresh starts a type 2 request; while another request runs the call does nothing.
     */
    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        if (requestType == -1) {
            requestType = 2;
            loadDataFromSever();
        }
    }

    /**
     * Reads the whole cached home page for the current mode on a ThreadPool thread and hands it to
     * MyHandler as message 1. A JSONException is logged and no message is sent, so nothing from
     * the cache path starts the first request.
     */
    private void loadCacheFromDB(final boolean accessNetWork) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {

                    String presetFace = readPresetFace();
                    // An empty file result maps to an empty JSONObject instead of being parsed.
                    JSONObject presetFaceObject = TextUtils.isEmpty(presetFace) ? new JSONObject() : new JSONObject(presetFace);
                    // Only the first cached interface-5 row is used as the shop banner.
                    List shoppingAdverts = advertDao.getByInterfaceAndType(5, mode);
                    if (shoppingAdverts.size() > 0) {
                        shoppingAdvert = (MallAdvertModel) shoppingAdverts.get(0);
                    }
                    Map map = new HashMap();
                    map.put("presetFace", presetFaceObject);
                    map.put("head", headDao.get());
                    map.put("recommend", communityDao.getAll());
                    map.put("doctor", doctorDao.getAll());
                    map.put("advert", advertDao.getByInterfaceAndType(1, mode));
                    map.put("todayseek", todaySeekDao.get(mode));
                    map.put("authexport", authExportDao.findByMainType(mode));
                    // Ordered communities are loaded with a size of 20 dp converted to pixels for
                    // this display.
                    map.put("ordercommunity", orderDiscuzDao.loadByMainType(getActivity(), AppUtil.dipToPx(getActivity(), 20.0F), mode));
                    map.put("isAccessNetWork", accessNetWork);

                    Message message = handler.obtainMessage(1);
                    message.obj = map;
                    message.sendToTarget();
                    // Logs the cached interface-1 advert count across all modes, not just the
                    // current one.
                    Logger.log(TAG, "mAdvertDao.query(Define.INTERFACE_RECOMMEND):"
                            + advertDao.getByInterface(1).size());

                } catch (JSONException e) {
                    Logger.log(e);
                }
            }
        });
    }
}
