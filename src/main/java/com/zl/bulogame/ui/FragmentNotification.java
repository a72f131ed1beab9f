/*
 * Shows a paged list of notification items, first from a local cache and then from an HTTP
 * endpoint, and opens a detail screen when a row is tapped. Cache reads run on ThreadPool and post
 * their batch to MyHandler, which alone changes dataList on the main thread and decides whether a
 * server call must follow. Server replies go through GetNotifyReponse: parseResponse fills
 * pendingList and rewrites the cache, onSuccess records the "ret" code, and onFinish uses that
 * code and loadState to update the cover, footer and pull header. loadState works as a single
 * lock: -1 means idle, and each entry point starts a load only from -1.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.zl.bulogame.dao.NotifyModelUtil;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.event.ListLoader;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.NotifyModel;
import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentNotification extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener,
        FooterView.OnFooterViewClickListener, LoadingCover.OnCoverClickListener,
        Observer {
    private static final String TAG = "Notification";

    /**
     * Every server load uses this endpoint; loadDataFromServer sets the query parameters according
     * to loadState.
     */
    private static final String GET_NOTIFY_URL = "https://notify.example/activitymsg/getamlist";

    /**
     * Ids of the two EventCenter channels that onCreate registers for and onDestroy unregisters;
     * update() dispatches on them.
     */
    private static final int EVENT_UNREAD_MESSAGE = 102;
    private static final int EVENT_NOTIFY = 103;

    /**
     * Kinds of load: REFRESHING replaces the list behind the full-screen loading cover,
     * SOFT_REFRESHING replaces it behind the pull-to-refresh header, and MORE appends a page
     * behind the footer.
     */
    private static final int LOADSTATE_REFRESHING = 31, LOADSTATE_MORE = 33,
            LOADSTATE_SOFT_REFRESHING = 32;

    private PullToRefreshListView listView;
    private LoadingCover loadingCover;
    private FooterView footerView;
    private QuickNavigateWidget quickNavigate;
    private OfflineView offlineView;
    private View netWarnView;
    private LinearLayout progressLayout;

    private int statusBarHeight;
    private Animation rotateAnimation;

    private LayoutInflater inflater;

    /**
     * Rows the adapter shows, in display order; only MyHandler adds to or clears it, so every
     * change happens on the main thread.
     */
    private List dataList;
    /**
     * Holds the items from the latest server reply; it is filled in parseResponse and passed by
     * reference as the message object, and the handler copies its items into dataList.
     */
    private List pendingList;

    private AsyncHttpClient httpClient;

    private ViewAdapter adapter;

    /**
     * What values MyHandler handles: cache results (11, 12, 41, 42), finished server loads (43,
     * 44) and the delayed error cleanup (21).
     */
    private static final int MSG_UPDATE_VIEW_INITIAL = 11;
    private static final int MSG_UPDATE_VIEW_ON_LOADEDCACHE = 12;
    private static final int MSG_UPDATE_VIEW_MORE_LOADEDCACHE = 41;
    private static final int MSG_UPDATE_VIEW_MORE_FORCEREFRESH = 42;
    private static final int MSG_UPDATE_VIEW_ON_FINISHED_INITIAL = 43;
    private static final int MSG_UPDATE_VIEW_ON_FINISHED_MORE = 44;
    private static final int MSG_UPDATE_VIEW_ON_FINISHED_ERROR = 21;
    /**
     * Built in onCreateView and released in onDestroy, so background cache reads and delayed
     * messages cannot reach the fragment after it is destroyed.
     */
    MyHandler handler;

    /**
     * -1 means no load is running; it is set before each load starts and put back to -1 when the
     * load ends or fails.
     */
    private int loadState = -1;
    private int refreshFlag;

    private ListLoader progressHelper;
    private String discuzId;

    private boolean allLoaded;// all data loaded
    /**
     * Once true, footer clicks go straight to the server, because the cache returned an empty page
     * and has no more rows to give.
     */
    private boolean forceRefresh;// cache data loaded

    private DisplayImageOptions imageOptions;

    /**
     * resetViewBeforeLoading clears a recycled row's image so the previous row's picture does not
     * show while the new one loads; stub and failure drawables fill the slot in the meantime or on
     * error.
     */
    private DisplayImageOptions buildImageOptions() {
        return new DisplayImageOptions.Builder()
                .resetViewBeforeLoading()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheOnDisc()
                .showStubImage(R.drawable.ic_load_image_ract_default)
                .showImageForEmptyUri(R.drawable.ic_load_image_ract_fail)
                .showImageOnFail(R.drawable.ic_load_image_ract_fail)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registered here and not in onCreateView, so the subscription lasts for the fragment's
        // whole life and ends only in onDestroy.
        EventCenter.getInstance().register(EVENT_UNREAD_MESSAGE, this);
        EventCenter.getInstance().register(EVENT_NOTIFY, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.activity_notification, null);

        httpClient = new AsyncHttpClient();
        imageOptions = buildImageOptions();

        // The stored int is turned into a string for the request parameters; when nothing is
        // stored it becomes "0".
        discuzId = Prefs.getInt("key_discuz_id", 0) + "";

        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimen; the height then falls back
        // to 25 dp converted to pixels.
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        } else {
            statusBarHeight = AppUtil.dipToPx(getActivity(), 25.0F);
        }

        LinearInterpolator lir = new LinearInterpolator();
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.rotate);
        // A linear interpolator keeps the rotation at a steady speed instead of the default
        // ease-in and ease-out.
        rotateAnimation.setInterpolator(lir);

        netWarnView = rootView.findViewById(R.id.layout_net_warn);
        netWarnView.setOnClickListener(this);

        progressLayout = (LinearLayout) rootView
                .findViewById(R.id.progress_ll);
        progressLayout.setOnClickListener(this);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(this);
        footerView = (FooterView) inflater.inflate(R.layout.footer_view, null);
        footerView.setOnFooterViewListener(this);
        listView.setOnScrollListener(footerView);
        offlineView = (OfflineView) inflater.inflate(
                R.layout.alert_offline_dialog, null);
        quickNavigate = (QuickNavigateWidget) inflater.inflate(
                R.layout.quick_navigate, null);
        loadingCover = (LoadingCover) rootView
                .findViewById(R.id.layout_loading_cover);
        loadingCover.setOnCoverClickListener(this);
        // The footer is added before setAdapter, so the list view will hold both the adapter's
        // rows and this footer.
        listView.getRefreshableView().addFooterView(footerView);
        progressHelper = new ListLoader(getActivity());

        dataList = new ArrayList();
        pendingList = new ArrayList();
        adapter = new ViewAdapter();
        listView.getRefreshableView().setAdapter(adapter);

        // The handler must exist before loadDataFromCache runs, because the worker thread posts
        // its result to it.
        handler = new MyHandler(this);

        // The cover stays visible until the handler either shows cached rows or a hard refresh
        // finishes.
        loadingCover.setVisibility(View.VISIBLE);
        loadDataFromCache();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening the screen counts as reading the notifications, so both unread counters go to 0
        // before the badge is redrawn.
        Prefs.putInt("unread_count_notify", 0);
        Prefs.putInt("unread_count_notify_main", 0);
        checkHasUnreadMessage();
    }

    /**
     * Installs a custom action-bar view and keeps its count TextView in discoveryCountView;
     * checkHasUnreadMessage does nothing until this has run. The host activity must be a
     * BaseActionBarActivity.
     */
    public void setActionBar() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        ActionBar bar = ((BaseActionBarActivity) getActivity()).actionBar;
        View v = inflater.inflate(R.layout.home_actionbar_layout2,
                null);

        TextView title = (TextView) v
                .findViewById(R.id.tv_actionbar_title);
        title.setText("参与");

        RelativeLayout item = (RelativeLayout) v
                .findViewById(R.id.rl_item_message);
        discoveryCountView = (TextView) v
                .findViewById(R.id.tv_discovery);
        checkHasUnreadMessage();
        item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no logged-in user, the tap switches the host Plaza's pager to page index 4
                // instead of opening Dynamic; this assumes the host activity is a Plaza.
                if (Global.get().getUserinfo() == null) {
                    ((Plaza) getActivity()).pager.setCurrentItem(4);
                } else {
                    Intent intent = new Intent(getActivity(), Dynamic.class);
                    startActivity(intent);
                }
            }
        });

        bar.setCustomView(v);

    }

    /**
     * Reads the first cached batch (id 0) on a worker thread; a non-empty result is shown at once,
     * and an empty one leads the handler to start a full refresh from the server.
     */
    private void loadDataFromCache() {
        ThreadPool.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                List cacheData = NotifyModelUtil.loadNotifies(
                        getActivity(), 0);
                // The branch only picks the message type; both messages carry the list, even an
                // empty one.
                if (cacheData.size() > 0) {
                    Message msg = new Message();
                    msg.obj = cacheData;
                    msg.what = MSG_UPDATE_VIEW_INITIAL;
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.obj = cacheData;
                    msg.what = MSG_UPDATE_VIEW_ON_LOADEDCACHE;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Loads the cached batch after lastId for paging; an empty batch tells the handler the cache
     * is used up, and the handler then switches to the server.
     */
    private void loadMoreDataFromCache(final int lastId) {

        ThreadPool.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                List nextBatch = NotifyModelUtil.loadNotifies(getActivity(),
                        lastId);
                if (nextBatch.size() > 0) {
                    Message msg = new Message();
                    msg.obj = nextBatch;
                    msg.what = MSG_UPDATE_VIEW_MORE_LOADEDCACHE;
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.obj = nextBatch;
                    msg.what = MSG_UPDATE_VIEW_MORE_FORCEREFRESH;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    private void loadDataFromServer() {
        // When offline, each load kind is ended in its own UI (cover, pull header or footer), and
        // loadState goes back to -1 so a later attempt can start.
        if (!AppUtil.isNetworkAvailable((Context) getActivity())) {
            switch (loadState) {
                case LOADSTATE_REFRESHING:
                    loadingCover.onFailed();
                    loadState = -1;
                    Toast.makeText(getActivity(), "网络不给力额..", Toast.LENGTH_SHORT).show();
                    break;
                case LOADSTATE_SOFT_REFRESHING:
                    if (listView.isRefreshing()) {
                        listView.getLoadingLayoutProxy(true, false)
                                .setRefreshingLabel("刷新失败");
                        listView.onRefreshComplete();
                    }
                    ToastUtil.show(getActivity(), "网络不给力额..", new int[]{0});
                    break;
                case LOADSTATE_MORE:
                    if (listView.isRefreshing()) {
                        listView.getLoadingLayoutProxy(true, false)
                                .setRefreshingLabel("刷新失败");
                        listView.onRefreshComplete();
                    }
                    footerView.stopLoading("无法检测到可用网络");
                    ToastUtil.show(getActivity(), "网络不给力额..", new int[]{0});
                    break;
            }
            loadState = -1;
            return;
        }
        RequestParams params = new RequestParams();
        // Both refresh kinds ask for the first 10 items from id 0; MORE asks for 10 after the last
        // shown nid with flag=1. For example, a last row with nid 57 sends id=57, and an empty
        // list sends id=0.
        switch (loadState) {
            case LOADSTATE_REFRESHING:
                params.put("id", "0");
                params.put("packname", "jiankang");
                params.put("discuz_id", discuzId);
                params.put("limit", "10");
                break;
            case LOADSTATE_SOFT_REFRESHING:
                params.put("id", "0");
                params.put("packname", "jiankang");
                params.put("discuz_id", discuzId);
                params.put("limit", "10");
                break;
            case LOADSTATE_MORE:
                params.put("id",
                        dataList.size() > 0 ? ((NotifyModel) dataList
                                .get(dataList.size() - 1)).getNid() + "" : "0");
                params.put("flag", "1");
                params.put("packname", "jiankang");
                params.put("discuz_id", discuzId);
                params.put("limit", "10");
                break;
        }
        // The cookie store from Global is set before every request, so each call carries the
        // current session cookies.
        httpClient.setCookieStore(Global.get().getCookie());
        httpClient
                .get(GET_NOTIFY_URL, params, new GetNotifyReponse());
        Logger.info(TAG, "url = " + GET_NOTIFY_URL + "?" + params);

    }

    @Override
    public void onClick(View v) {
        // Hides the warning and calls loadDataFromServer with whatever loadState holds at that
        // moment.
        if (v == netWarnView) {
            netWarnView.setVisibility(View.GONE);
            loadDataFromServer();
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // position 0 is the pull-to-refresh header, the last one the footer
        if (position < 1 || position > dataList.size()) {
            return;
        }
        NotifyModel nm = (NotifyModel) dataList.get(position - 1);
        // mtype picks the target: 2 opens a news page at the "url" in linkdata, 3 opens a topic
        // from the "discuz_id" and "topic_id" in linkdata, and other types do nothing on tap.
        if (nm.getMtype() == 1) {

        } else if (nm.getMtype() == 2) {
            String url = "";
            try {
                url = new JSONObject(nm.getLinkdata()).getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If linkdata cannot be parsed or has no "url", url stays empty and nothing opens.
            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(getActivity(), NewsDetail.class);
                intent.putExtra("url", url);
                intent.putExtra("title", "新闻");
                startActivity(intent);
            }

        } else if (nm.getMtype() == 3) {
            // These stay 0 when linkdata cannot be parsed, and the detail screen then gets zero
            // ids.
            int discuzid = 0;
            int topicid = 0;
            JSONObject object = null;

            try {
                object = new JSONObject(nm.getLinkdata());
                discuzid = object.getInt("discuz_id");
                topicid = object.getInt("topic_id");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // For tieType 4 the Base64-decoded content must hold at least one pipe; the text after
            // the first pipe becomes the url, so a decoded "a|b" gives "b".
            if (nm.getTieType() == 4) {
                Intent detailIntent = new Intent(getActivity(),
                        NewsInvitation.class);
                detailIntent.putExtra("url", AppUtil.base64Decode(nm.getTieContent())
                        .split("\\|")[1]);
                detailIntent.putExtra("reply", nm.getReplyCount());
                detailIntent.putExtra("topicId", topicid);
                detailIntent.putExtra("discuzId", discuzid);
                detailIntent.putExtra("title", nm.getTitle());
                startActivity(detailIntent);
            } else {
                Intent intent = new Intent(getActivity(),
                        InvitationDetail.class);
                intent.putExtra("discuz_id", discuzid);
                intent.putExtra("tie_id", topicid);
                startActivity(intent);
            }

        } else {
            nm.getMtype();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.info(TAG, "Notification onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.info(TAG, "Notification onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "Notification onDestroy");
        // Unregistering before dataList is nulled stops event callbacks from reaching a list that
        // is gone.
        EventCenter.getInstance().unregister(EVENT_NOTIFY, this);
        EventCenter.getInstance().unregister(EVENT_UNREAD_MESSAGE, this);

        if (dataList != null) {
            dataList.clear();
            dataList = null;
        }
        // After release, any message still queued or posted later by a cache worker is dropped in
        // handleMessage, which checks for a null context.
        handler.release();
        ViewUtil.recycleView(listView);
        System.gc();
    }

    /**
     * Backed directly by dataList, so notifyDataSetChanged must follow every change to it, as
     * MyHandler does.
     */
    private class ViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int i) {
            return dataList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position, so ids are not stable when the list is refreshed.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // New rows get a ViewHolder kept in the view's tag; recycled rows reuse it, which
            // avoids a findViewById call per bind.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.notify_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                Logger.info(TAG, "convertview复用");
            }
            final NotifyModel indexModel = (NotifyModel) dataList
                    .get(position);
            // The date and the short date get the same relative-time text from the item's
            // dateline.
            holder.dateView.setText(AppUtil
                    .formatRelativeTime(getActivity(), indexModel.getDateline(), false));
            holder.titleView.setText(indexModel.getTitle());
            holder.shotDateView.setText(AppUtil
                    .formatRelativeTime(getActivity(), indexModel.getDateline(), false));

            holder.contentView.setText(indexModel.getContent());

            Logger.info(TAG, "mDataList.get(position):" + position + ":"
                    + ((NotifyModel) dataList.get(position)).toString());

            // Visibility is set on both branches because recycled rows may carry the previous
            // row's GONE or VISIBLE state.
            if (TextUtils.isEmpty(indexModel.getPic())) {
                holder.pictureView.setVisibility(View.GONE);
            } else {
                holder.pictureView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(indexModel.getPic(),
                        holder.pictureView, imageOptions);

            }
            return convertView;
        }

    }

    /**
     * Caches the child views of one notify_list_item row; gotoLayout is looked up but not bound in
     * getView.
     */
    static class ViewHolder {
        TextView dateView;
        TextView titleView;
        TextView shotDateView;
        ImageView pictureView;
        TextView contentView;
        RelativeLayout gotoLayout;

        public ViewHolder(View v) {
            dateView = (TextView) v.findViewById(R.id.txt_date);
            titleView = (TextView) v.findViewById(R.id.txt_title);
            shotDateView = (TextView) v.findViewById(R.id.txt_shot_date);
            pictureView = (ImageView) v.findViewById(R.id.img_picture);
            contentView = (TextView) v.findViewById(R.id.txt_content);
            gotoLayout = (RelativeLayout) v.findViewById(R.id.layout_goto);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // The event payload is expected to be an EventCenter.EventMessage; for the unread event
        // its data must be a SessionBean.
        EventCenter.EventMessage meta = (EventCenter.EventMessage) arg;
        if (meta.type == EVENT_NOTIFY) {
            Logger.info(TAG, "收到notify通知：meta.msgType：" + meta.type);
            // A push for new notifications starts a soft refresh only when idle; if a load is
            // already running, the push is not queued.
            if (loadState == -1) {
                loadState = LOADSTATE_SOFT_REFRESHING;
                loadDataFromServer();
            }
            // The unread counters are cleared only when AppUtil.isTopActivity reports this class
            // as on top, so pushes that arrive while another screen is in front still count.
            if (AppUtil.isTopActivity(getClass(), getActivity())) {
                Prefs.putInt("unread_count_notify", 0);
                Prefs.putInt("unread_count_notify_main", 0);
            }
        } else if (meta.type == EVENT_UNREAD_MESSAGE) {
            // The badge is redrawn only while Plaza is on top and the session is not a comment
            // session.
            if (AppUtil.isTopActivity(Plaza.class, getActivity())) {
                if (((SessionBean) meta.data).getPmid() != SessionBean.PMID_COMMENT) {
                    checkHasUnreadMessage();
                }
            }
        }
    }

    /**
     * Tapping the failed cover retries the full-screen refresh, but only when no other load is
     * running.
     */
    @Override
    public void onCoverClick() {
        if (loadState == -1) {
            loadState = LOADSTATE_REFRESHING;
            loadingCover.onStart();
            loadDataFromServer();
        }
    }

    /**
     * Pages from the cache by the last shown nid until the cache runs dry, then from the server;
     * allLoaded stops further requests after the server returns ret 4.
     */
    @Override
    public void onFooterViewClick() {
        if (loadState == -1 && !allLoaded) {
            loadState = LOADSTATE_MORE;
            footerView.startLoading();
            if (forceRefresh) {// 第一次加载更多，所有的缓存数据已加载
                loadDataFromServer();
            } else {
                // With an empty list the cache read starts again from id 0.
                if (dataList.size() > 0) {
                    loadMoreDataFromCache(((NotifyModel) dataList
                            .get(dataList.size() - 1)).getNid());
                } else {
                    loadMoreDataFromCache(0);
                }
            }
        }
    }

    /**
     * A pull gesture while another load runs is ignored here, so that load's own completion ends
     * the pull header.
     */
    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        if (loadState == -1) {
            loadState = LOADSTATE_SOFT_REFRESHING;
            loadDataFromServer();
        }

    }

    private TextView discoveryCountView;

    /**
     * Reads the stored discovery count and shows it on the action-bar badge, capped at two
     * characters: 12 shows "9+", 3 shows "3", and 0 hides the badge.
     */
    private void checkHasUnreadMessage() {
        int unreadDiscoveryCount = Prefs.getInt("unread_count_sms", 0);
        int unreadNotifyCount = Prefs.getInt("unread_count_notify", 0);
        if (discoveryCountView == null) {
            return;
        }
        if (unreadDiscoveryCount > 0) {
            discoveryCountView.setVisibility(View.VISIBLE);
            if (unreadDiscoveryCount > 9)
                discoveryCountView.setText("9+");
            else
                discoveryCountView.setText("" + unreadDiscoveryCount);
        } else
            discoveryCountView.setVisibility(View.GONE);
    }

    /**
     * A new instance is made for each request, so responseCode starts at -1 every time; if
     * onSuccess never stores a code, onFinish takes the generic failure branch for the current
     * loadState.
     */
    class GetNotifyReponse extends JsonHttpResponseHandler {
        private int responseCode = -1;

        /**
         * async-http 1.4.4 parses JSON on a thread of its own and reports onFinish before that
         * parse ends; parsing here keeps onSuccess ahead of onFinish, which reads its ret.
         */
        @Override
        public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
            try {
                // The body is decoded as UTF-8 before parsing; only a JSONObject result is passed
                // on to the JSONObject callback.
                Object response = parseResponse(new String(responseBody, "UTF-8"));
                if (response instanceof JSONObject) {
                    onSuccess(statusCode, (JSONObject) response);
                }
            } catch (Exception e) {
                // A decoding or parse error goes to onFailure, which only prints it, so
                // responseCode stays -1 and onFinish treats the load as failed.
                onFailure(e, (String) null);
            }
        }

        @Override
        public void onStart() {

            progressHelper.showLoadingState();
        }

        /**
         * Synchronized so that two parses cannot clear and fill pendingList at the same time.
         */
        @Override
        protected synchronized Object parseResponse(String responseBody)
                throws JSONException {
            Object obj = super.parseResponse(responseBody);
            if (obj instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) obj;
                // Cleared on every parse, even when ret is not 0, so a failed reply never leaves
                // the previous batch in pendingList.
                pendingList.clear();
                if (jsonObject.getInt("ret") == 0) {
                    JSONArray array = jsonObject.getJSONArray("result");
                    List notifyList = NotifyModelUtil.parseNotifyList(array);
                    // Both refresh kinds empty the cache before the new batch is saved, so the
                    // cache then holds only the newest first page; MORE keeps the cache and adds
                    // to it.
                    switch (loadState) {
                        case LOADSTATE_REFRESHING:
                            pendingList.addAll(notifyList);
                            NotifyModelUtil.clearAll(getActivity());
                            break;
                        case LOADSTATE_SOFT_REFRESHING:
                            pendingList.addAll(notifyList);
                            NotifyModelUtil.clearAll(getActivity());
                            break;
                        case LOADSTATE_MORE:
                            pendingList.addAll(notifyList);
                            break;
                    }
                    NotifyModelUtil.saveAll(getActivity(), notifyList);
                    Prefs.putString("key_notify_id_list", "");
                }
            }
            return obj;
        }

        @Override
        public void onFailure(Throwable e, String errorResponse) {
            e.printStackTrace();
        }

        /**
         * Only records the "ret" code; onFinish acts on it, because this callback is assumed to
         * run before onFinish.
         */
        @Override
        public void onSuccess(int statusCode, JSONObject response) {
            Logger.info(TAG, "response :" + response.toString());
            try {
                responseCode = response.getInt("ret");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFinish() {
            // ret codes handled: 0 = items returned, 2 = shows the offline view, 4 = no items, and
            // any other value (including -1 from a failed request) = failure.
            switch (loadState) {
                case LOADSTATE_REFRESHING:
                    if (responseCode == 0) {
                        loadingCover.setVisibility(View.GONE);
                        // The list is swapped on the main thread through the handler, and
                        // allLoaded is reset so that paging can start again after a new first
                        // page.
                        Message m = handler
                                .obtainMessage(
                                        MSG_UPDATE_VIEW_ON_FINISHED_INITIAL,
                                        pendingList);
                        handler.sendMessage(m);
                        allLoaded = false;
                        footerView.stopLoading("滑动查看更多");

                        // A successful hard refresh (ret 0) or a ret-4 reply stores the refresh
                        // time, which the cache path later compares against one hour.
                        Prefs.putLong(
                                "fragmentnotification_pager_refresh_time",
                                System.currentTimeMillis());
                    } else if (responseCode == 2) {
                        loadingCover.setVisibility(View.GONE);
                        offlineView.show();
                    } else if (responseCode == 4) {
                        loadingCover.onFailed();
                        loadingCover.setHintText("暂无礼包，点击刷新");
                        Prefs.putLong(
                                "fragmentnotification_pager_refresh_time",
                                System.currentTimeMillis());
                    } else {
                        loadingCover.onFailed();
                    }
                    break;
                case LOADSTATE_SOFT_REFRESHING:

                    if (responseCode == 0) {

                        if (listView.isRefreshing()) {
                            listView.getLoadingLayoutProxy(true, false)
                                    .setRefreshingLabel("刷新成功");
                            listView.onRefreshComplete();
                        }

                        Message m0 = handler.obtainMessage(
                                MSG_UPDATE_VIEW_ON_FINISHED_INITIAL,
                                pendingList);
                        handler.sendMessage(m0);
                        Prefs.putLong(
                                "fragmentnotification_pager_refresh_time",
                                System.currentTimeMillis());
                        allLoaded = false;
                        footerView.stopLoading("滑动查看更多");

                    } else if (responseCode == 2) {
                        if (listView.isRefreshing()) {
                            listView.getLoadingLayoutProxy(true, false)
                                    .setRefreshingLabel("刷新失败");
                            listView.onRefreshComplete();
                        }
                        offlineView.show();
                    } else if (responseCode == 4) {
                        if (listView.isRefreshing()) {
                            listView.getLoadingLayoutProxy(true, false)
                                    .setRefreshingLabel("刷新成功");
                            listView.onRefreshComplete();
                        }

                        // A ret-4 soft refresh empties the cache and brings the cover back, so the
                        // next launch also starts with a full refresh.
                        NotifyModelUtil.clearAll(getActivity());
                        loadingCover.setVisibility(View.VISIBLE);
                        loadingCover.onFailed();
                        loadingCover.setHintText("暂无礼包，点击刷新");

                    } else {
                        loadingCover.setVisibility(View.GONE);
                        // The pull header is closed at once, and the handler later hides
                        // progressLayout and the cover and sets loadState back to -1.
                        handler.sendEmptyMessageDelayed(
                                MSG_UPDATE_VIEW_ON_FINISHED_ERROR, 1000);
                        if (listView.isRefreshing()) {
                            listView.getLoadingLayoutProxy(true, false)
                                    .setRefreshingLabel("刷新失败");
                            listView.onRefreshComplete();
                        }
                    }
                    break;
                case LOADSTATE_MORE:
                    if (responseCode == 0) {
                        footerView.stopLoading("滑动查看更多");
                        Message m = handler.obtainMessage(
                                MSG_UPDATE_VIEW_ON_FINISHED_MORE, pendingList);
                        handler.sendMessage(m);
                    } else if (responseCode == 2) {
                        footerView.stopLoading("滑动查看更多");
                        offlineView.show();
                    } else if (responseCode == 4) {
                        // ret 4 on paging means no more pages; allLoaded blocks footer clicks
                        // until a refresh succeeds.
                        allLoaded = true;
                        footerView.stopLoading("已显示全部内容");
                    } else {
                        loadingCover.setVisibility(View.GONE);
                        footerView.stopLoading("加载失败，滑动重试");
                    }
                    break;

            }
            // Resetting here covers every branch, including those that send no handler message;
            // the handler messages also set -1 when they run.
            loadState = -1;
        }

    }

    /**
     * Static with a plain field reference that release() clears, so the fragment is not reached
     * once it has been destroyed.
     */
    static class MyHandler extends Handler {
        private FragmentNotification context;

        public MyHandler(FragmentNotification activity) {
            this.context = activity;
        }

        public void release() {
            context = null;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Messages are dropped after release() or while the fragment is being removed, so
            // cache workers that finish late do not touch views or a null dataList.
            if (context == null || context.isRemoving()) {
                return;
            }
            switch (msg.what) {
                case MSG_UPDATE_VIEW_INITIAL:
                    context.dataList.clear();
                    context.dataList.addAll((List<NotifyModel>) msg.obj);
                    context.adapter.notifyDataSetChanged();
                    context.loadingCover.setVisibility(View.GONE);
                    context.refreshFlag = 1;
                    // Cached rows older than one hour trigger a background soft refresh; for
                    // example, a refresh stored 3,700,000 ms ago is past the 3,600,000 ms limit,
                    // and one that never happened reads as time 0, which is always past it.
                    if (System.currentTimeMillis() - Prefs.getLong(
                            "fragmentnotification_pager_refresh_time", 0L) > 60 * 60 * 1000) {
                        if (context.loadState == -1) {
                            context.loadState = LOADSTATE_SOFT_REFRESHING;
                            context.loadDataFromServer();
                        }
                    }
                    break;
                case MSG_UPDATE_VIEW_ON_LOADEDCACHE:
                    if (context.loadState == -1) {
                        context.loadState = LOADSTATE_REFRESHING;
                        context.loadDataFromServer();
                    }
                    break;
                // Runs with loadState still set to LOADSTATE_MORE by onFooterViewClick, so the
                // server call asks for the page after the last nid.
                case MSG_UPDATE_VIEW_MORE_FORCEREFRESH:
                    context.forceRefresh = true;
                    context.loadDataFromServer();
                    break;
                case MSG_UPDATE_VIEW_MORE_LOADEDCACHE:
                    context.loadState = -1;
                    context.footerView.stopLoading("滑动查看更多");
                    context.dataList.addAll((List<NotifyModel>) msg.obj);
                    context.adapter.notifyDataSetChanged();
                    break;
                case MSG_UPDATE_VIEW_ON_FINISHED_INITIAL:
                    context.dataList.clear();
                    context.dataList.addAll((List<NotifyModel>) msg.obj);
                    context.adapter.notifyDataSetChanged();
                    context.loadState = -1;
                    break;
                case MSG_UPDATE_VIEW_ON_FINISHED_MORE:
                    // New items are added at the end, after the rows already shown.
                    context.dataList.addAll(context.dataList.size(),
                            (List<NotifyModel>) msg.obj);
                    context.adapter.notifyDataSetChanged();
                    context.loadState = -1;
                    break;
                case MSG_UPDATE_VIEW_ON_FINISHED_ERROR:
                    // Finishes the cleanup for a failed soft refresh one second later: closes the
                    // header if it is still open and frees loadState.
                    if (context.listView.isRefreshing()) {
                        context.listView.getLoadingLayoutProxy(true, false)
                                .setRefreshingLabel("刷新成功");
                        context.listView.onRefreshComplete();
                    }
                    context.loadState = -1;
                    context.progressLayout.setVisibility(View.GONE);
                    context.loadingCover.setVisibility(View.GONE);
                    break;
            }
        }

    }

}
