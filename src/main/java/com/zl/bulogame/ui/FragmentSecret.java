/*
 * Shows one tab of community posts in a pull-to-refresh list: it fills the list from a local cache
 * on a worker thread, then from the server, and it sends like, favorite and report requests for
 * single posts. The requestType field both selects and guards the work. Click and refresh handlers
 * set it before a request. HttpHandler.onSuccess uses it to pick a parser, and HttpHandler.finish
 * uses it to pick the UI update before resetting it to -1. Parsers leave their output in
 * tempTopics and resultStatus, which finish and firstGet read before both are cleared. MyHandler
 * carries cached results from the worker thread to the main thread, and PullAdapter draws topics
 * using recycled ViewHolders.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.AdvertDao;
import com.zl.bulogame.dao.SecretInvitationDao;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.AdvertModel;
import com.zl.bulogame.po.SecretInvitationModel;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.FaceTextUtils;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.ViewUtil;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSecret extends Fragment implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        FooterView.OnFooterViewClickListener, LoadingCover.OnCoverClickListener,
        PullToRefreshListView.OnRefreshListener {

    static final String TAG = FragmentSecret.class.getSimpleName();

    /**
     * Drawables for the decorative line above each row's profile, picked in turn by row position.
     */
    private int[] lineTextures;

    /**
     * Screen width in pixels, read once in init; fixSize uses it as the upper limit for picture
     * width.
     */
    private int screenWidth;

    private int[] repeatTextures;

    /**
     * Sent as discuz_id in every request URL. It is also the key for the cached advert and is
     * passed to the screens this fragment opens.
     */
    int discuzId = 39;

    /**
     * -1 means idle. 0 is a first load without cache, 1 a refresh, 2 the next page, 3 a report, 4
     * a like, 5 a favorite; 6 is handled as a reload that scrolls back to the top. Most click
     * handlers act only while it is -1.
     */
    int requestType = -1;

    /**
     * -1 until a response is parsed. After that it holds the server's ret or status value, or 1
     * when onFailure ran. 0 means success, and firstGet and pullToRefresh also treat 2 and 4
     * specially.
     */
    private int resultStatus = -1;
    /**
     * Read from the fragment arguments in onCreate. It is the label key for cached topics, and the
     * value 0 makes list requests send hot=1.
     */
    int tabId; // 标签Id

    private PullToRefreshListView listView;

    private FooterView footerView;

    private LoadingCover loadingCover;

    private LayoutInflater inflater;

    /**
     * Rows shown by PullAdapter. It is only replaced or appended to by the parsers and by
     * MyHandler, and positions stored in row tags index into it.
     */
    List topics;

    /**
     * 20dp converted to pixels, passed to FaceTextUtils.buildFaceText for every text built from
     * server or cache content.
     */
    int paddingPx;
    private View rootView; // 当前Fragment显示的布局

    /**
     * One handler is shared by every request; requestType, not the handler instance, decides how a
     * response is treated.
     */
    private HttpHandler httpHandler;

    MyHandler handler;
    SecretInvitationDao topicCache;

    private PullAdapter adapter;

    private DisplayImageOptions pictureOptions; // 配图的图片加载参数

    Context context; // 应用程序的上下文

    private AsyncHttpClient httpClient;

    /**
     * Set when a page brings fewer than 10 topics or status 4. It blocks footer loads until a
     * first load or refresh resets it.
     */
    private boolean noMoreData;

    /**
     * Sort id of the last shown topic, sent as lastid so the server continues after it; 0 for a
     * first load or refresh.
     */
    private int lastId;

    /**
     * Raised before a next-page request and lowered again in onFailure, so a retry asks for the
     * same page. A successful list response overwrites it with the server's page.
     */
    private int page;

    /**
     * Only ever assigned 0 in this class; sent as flag in list requests.
     */
    private int flag;
    /**
     * 500 ms fade-in shared by every row, started when a picture bitmap arrives.
     */
    AlphaAnimation fadeInAnimation;

    /**
     * 列表项点赞 -- 特殊处理项目&lt;ViewGroup， id&gt;
     */
    private Map zanTargetIds;

    /**
     * Ids of topics liked here. An id is added before the like request is sent and removed if the
     * server rejects it. Its presence blocks a second like and selects the pressed icon when a row
     * is drawn.
     */
    private SparseIntArray praisedIds;

    /**
     * Maps each recycled favorite-count TextView to the topic id it currently shows. Rebinding a
     * view replaces its entry, so parseCollectResponse only updates views that still show that
     * topic.
     */
    private Map collectCountViews;

    /**
     * Ids of topics favorited here; same add-then-remove-on-rejection rule as praisedIds.
     */
    private SparseIntArray collectedIds;

    /**
     * Cleared at the end of every HttpHandler.finish, after firstGet has read its size.
     */
    private List tempTopics; // 本次请求解析出的帖子

    /**
     * Side menu label JSON from the last list response. It is stored under the key
     * key_slidebar_menu in saveCache and read back from it in loadDataFromCache; the default is an
     * empty array.
     */
    String labelJson;
    /**
     * Filled by parseServerResponse or from the cache. It is handed to the host activity's
     * refreshAdvert, and saveCache stores it.
     */
    AdvertModel advert;
    AdvertDao advertCache;

    /**
     * Sent as labelid in list request URLs.
     */
    private int labelId;

    /**
     * The tab id travels in the arguments Bundle under currentTabId, so the fragment can be
     * recreated without it being passed again; onCreate reads it back.
     */
    public static FragmentSecret newInstance(int tabId) {
        FragmentSecret fragment = new FragmentSecret();
        Bundle args = new Bundle();
        args.putInt("currentTabId", tabId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log(TAG, "activityResult");

        // A result code of 101 from an activity started for a result, such as the post screen in
        // handlePost, reloads the list; other codes are ignored.
        switch (resultCode) {
            case 101:
                autoRefresh();
                break;

            default:
                break;
        }
    }

    /**
     * Item ids are plain positions in topics, and onItemClick uses the id directly as an index.
     */
    class PullAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return topics.size();
        }

        @Override
        public Object getItem(int position) {
            return topics.get(position);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {

            ViewHolder holder;

            // Views and click listeners are set up only when a row view is first made. Later
            // rebinds reuse them and change only the tags and content.
            if (arg1 == null) {
                arg1 = inflater.inflate(R.layout.secret_community_item, null);

                holder = new ViewHolder();
                holder.genderIcon = (ImageView) arg1
                        .findViewById(R.id.iv_gender);
                holder.portraitIcon = (ImageView) arg1
                        .findViewById(R.id.iv_portrait);
                holder.pictureView = (ImageView) arg1
                        .findViewById(R.id.iv_picture);
                holder.nicknameView = (TextView) arg1
                        .findViewById(R.id.tv_nickname);
                holder.contentView = (TextView) arg1
                        .findViewById(R.id.tv_content);
                holder.collectCountView = (TextView) arg1
                        .findViewById(R.id.tv_collect_count);
                holder.locationView = (TextView) arg1
                        .findViewById(R.id.tv_location);
                holder.zanCountView = (TextView) arg1
                        .findViewById(R.id.tv_zan_count);
                holder.readCountView = (TextView) arg1
                        .findViewById(R.id.tv_read_count);
                holder.replyCountView = (TextView) arg1
                        .findViewById(R.id.tv_reply_count);
                holder.collectLayout = arg1
                        .findViewById(R.id.layout_collect);
                holder.collectLayout.setOnClickListener(FragmentSecret.this);
                holder.reportLayout = arg1
                        .findViewById(R.id.layout_report);
                holder.reportLayout.setOnClickListener(FragmentSecret.this);
                holder.zanLayout = arg1.findViewById(R.id.layout_zan);
                holder.zanLayout.setOnClickListener(FragmentSecret.this);
                holder.zanIcon = (ImageView) arg1.findViewById(R.id.iv_zan);
                holder.topLayout = arg1.findViewById(R.id.layout_top);
                holder.profileLineView = arg1.findViewById(R.id.iv_profile_line);
                holder.profileLayout = arg1.findViewById(R.id.layout_profile);

                // One listener per row view, kept in portraitIcon's tag and reused on every
                // rebind. onLoadingComplete shows a bitmap only if its URI still equals
                // pictureView's tag. A picture that arrives after the row was rebound to another
                // topic is therefore dropped.
                MyImageLoadingListener listener = new MyImageLoadingListener(
                        holder.pictureView) {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        getDisplayView().setImageResource(R.drawable.transparent_background);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                            Bitmap loadedImage) {
                        if (imageUri.equals(getDisplayView().getTag())) {
                            getDisplayView().setImageBitmap(loadedImage);
                            getDisplayView().startAnimation(fadeInAnimation);
                        }
                    }

                };
                holder.portraitIcon.setTag(listener);
                arg1.setTag(holder);
            } else {
                holder = (ViewHolder) arg1.getTag();
            }

            SecretInvitationModel topic = (SecretInvitationModel) topics
                    .get(arg0);

            // Gender 1 and 0 pick an icon; any other value leaves whatever icon the recycled view
            // already had.
            if (topic.getGender() == 1) {
                holder.genderIcon.setImageResource(R.drawable.ic_gender_male_bule);
            } else if (topic.getGender() == 0) {
                holder.genderIcon.setImageResource(R.drawable.ic_gender_female_red);
            }

            // Registers the recycled like layout and count view under the current topic id.
            // Because the view is the map key, both maps hold at most one entry per row view.
            zanTargetIds
                    .put((LinearLayout) holder.zanLayout,
                            topic.getInvitationId());
            collectCountViews.put(holder.collectCountView,
                    topic.getInvitationId());
            // -1 is the lookup default, meaning the topic is not in praisedIds.
            if (praisedIds.get(topic.getInvitationId(), -1) == -1) {
                holder.zanIcon.setImageResource(R.drawable.ic_secret_zan_normal);
            } else {
                holder.zanIcon.setImageResource(R.drawable.ic_secret_zan_pressed);
            }

            holder.nicknameView.setText(topic.getNickname());
            holder.contentView.setText(topic.getInvitationContent());
            holder.collectCountView.setText(topic.getCollectCount() + "");
            holder.readCountView.setText(topic.getReadCount() + "人阅读");
            holder.replyCountView.setText(topic.getReplyCount() + "人回复");
            holder.zanCountView.setText(topic.getLikeCount() + "");
            holder.locationView.setText(topic.getLocation());

            Logger.log(TAG, "face" + topic.getPortrait());
            // The portrait is a drawable name from the server, looked up in this package's
            // resources at runtime.
            holder.portraitIcon.setImageResource(getResources().getIdentifier(
                    topic.getPortrait(), "drawable",
                    context.getPackageName()));

            // Row positions are stored in the tags of the clickable layouts; onClick reads them
            // back to find the topic.
            holder.collectLayout.setTag(arg0);
            holder.reportLayout.setTag(arg0);
            holder.zanLayout.setTag(arg0);
            // The tag is set even when there is no picture, so a late load for the previous topic
            // fails the URI check in the listener.
            holder.pictureView.setTag(topic.getPicture());
            if (topic.getPicture() != null
                    && ToastUtil.isValidUrl(topic.getPicture())) {
                Logger.log(TAG, topic.getPicture());
                holder.pictureView.setVisibility(View.VISIBLE);

                // Fits the picture to the screen width. For example, 2160x1000 on a 1080 px screen
                // becomes 1080x500. Changing the LayoutParams fields directly takes effect because
                // the row is measured after getView returns.
                int[] size = fixSize(topic.getWidth(), topic.getHeight());
                ViewGroup.LayoutParams layoutParams = holder.pictureView
                        .getLayoutParams();
                layoutParams.width = size[0];
                layoutParams.height = size[1];

                ImageLoader.getInstance().loadImage(topic.getPicture(),
                        pictureOptions,
                        (MyImageLoadingListener) holder.portraitIcon.getTag());
            } else {
                // Pictureless rows collapse the image so no stale picture shows.
                holder.pictureView.setVisibility(View.GONE);
                ViewUtil.hide(holder.pictureView);

            }

            // Five textures cycle by position; row 7 gives 7 % 5 = 2, the third entry.
            holder.profileLayout.setBackgroundResource(
                    repeatTextures[arg0 % repeatTextures.length]);
            holder.profileLineView.setBackgroundResource(
                    lineTextures[arg0 % lineTextures.length]);

            return arg1;
        }
    }

    /**
     * Static, and it reaches the fragment only through a field. After release nulls that field,
     * late callbacks skip all parsing and UI work.
     */
    private static class HttpHandler extends JsonHttpResponseHandler {

        private FragmentSecret fragment;

        public HttpHandler(FragmentSecret fragment) {
            this.fragment = fragment;
        }

        public void release() {
            fragment = null;
        }

        @Override
        public void onStart() {
        }

        /**
         * Sends the JSON to the parser chosen by requestType, then runs finish. A parse exception
         * is logged and routed to onFailure, which sets resultStatus to 1 and also calls finish.
         */
        @Override
        public void onSuccess(int arg0, Header[] arg1, JSONObject arg2) {
            if (fragment != null) {
                try {
                    switch (fragment.requestType) {
                        case 0:
                        case 1: {
                            fragment.parseServerResponse(arg2);
                        }
                            break;

                        case 2: {
                            fragment.parseServerResponse(arg2);
                        }
                            break;
                        case 3: {
                            fragment.parseReportResponse(arg2);
                        }
                            break;
                        case 4: {
                            fragment.parsePraiseResponse(arg2);
                        }
                            break;
                        case 5: {
                            fragment.parseCollectResponse(arg2);
                        }
                            break;
                        // Case 6 has no break but falls only into an empty default.
                        case 6: {
                            fragment.parseServerResponse(arg2);
                        }
                        default:
                            break;
                    }
                    finish();
                } catch (Exception e) {
                    Logger.log(e);
                    onFailure(e, "");
                }
            }
        }

        /**
         * Both paths end in finish. With the fragment released, finish returns at once.
         */
        @Override
        public void onFailure(Throwable arg0, String arg1) {
            Logger.log(arg0);

            if (fragment != null) {
                // Undoes the increment made in loadDataFromServer, so the next footer load asks
                // for the same page again.
                if (fragment.requestType == 2) {
                    fragment.page--;
                }

                fragment.resultStatus = 1;
            }
            finish();
        }

        // loopj 1.4.4 parses JSON on a thread of its own and calls onSuccess after onFinish, so
        // the outcome is handled once the response has been read.
        void finish() {
            // Stops here once the handler is released or the fragment is detached, since every
            // branch below touches the activity or views.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }

            // The 0/1 case has no break, so after the refresh header, cache save and advert update
            // it also runs firstGet, like a next-page load. The host activity must be a
            // SecretCommunity for the cast to succeed.
            switch (fragment.requestType) {
                case 0:
                case 1: {
                    // Only a refresh has a pull header to close; a first load (0) skips it.
                    if (fragment.requestType == 1) {
                        fragment.pullToRefresh();
                    }

                    // Runs whatever resultStatus is, saving the list as it now stands.
                    fragment.saveCache();
                    ((SecretCommunity)fragment.getActivity()).refreshAdvert(fragment.advert);

                }
                case 2: {
                    fragment.firstGet();
                }
                    break;

                case 4: {
                    if (fragment.resultStatus == 0) {
                        ToastUtil.show(fragment.getActivity(), "赞+1");
                    } else {
                        ToastUtil.show(fragment.getActivity(), "赞操作失败");
                    }
                }
                    break;

                case 5: {
                    if (fragment.resultStatus == 0) {
                        ToastUtil.show(fragment.getActivity(), "收藏成功");
                    } else {
                        ToastUtil.show(fragment.getActivity(), "收藏失败");
                    }
                }
                    break;

                // Case 6 updates the footer and cover like a first load, then jumps back to the
                // top of the list.
                case 6: {
                    fragment.firstGet();
                    fragment.listView.setSelection(0);
                }
                    break;
            }

            // Resetting requestType to -1 is what lets the next click or footer load start a
            // request.
            fragment.tempTopics.clear();
            fragment.requestType = -1;
            fragment.resultStatus = -1;
        }
    }

    /**
     * Created in init on the main thread, so handleMessage runs there. The worker in
     * loadDataFromCache posts 100 with cached topics or 101 to fall back to the network.
     */
    static class MyHandler extends Handler {

        private FragmentSecret fragment;

        public MyHandler(FragmentSecret fragment) {
            this.fragment = fragment;
        }

        public void release() {
            fragment = null;
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragment != null) {
                switch (msg.what) {

                    // Cached rows replace the list. Fewer than 10 rows means there are no more
                    // pages. checkTimeout then may start a refresh when the cache is stale, which
                    // needs a non-empty list, and loadDataFromCache only posts 100 with at least
                    // one topic.
                    case 100:
                        fragment.topics.clear();
                        fragment.topics.addAll((List) msg.obj);
                        fragment.footerView.stopLoading("滑动查看更多");
                        fragment.adapter.notifyDataSetChanged();
                        fragment.loadingCover.onFinish();
                        ((SecretCommunity)fragment.getActivity()).refreshAdvert(fragment.advert);

                        if (fragment.topics.size() < 10) {
                            fragment.noMoreData = true;
                            fragment.footerView.stopLoading("已显示全部内容");
                        } else {
                            fragment.footerView.stopLoading("滑动查看更多");
                        }

                        fragment.checkTimeout();
                        break;
                    // requestType was already set to 0 on the worker thread for 101; 102 also
                    // starts a refresh with the header shown.
                    case 101:
                    case 102:
                        if (msg.what == 102) {
                            fragment.requestType = 1;
                            fragment.listView.autoRefresh();
                        }

                        fragment.loadDataFromServer();
                        break;
                }
            }
        }
    }

    static class ViewHolder {

        ImageView genderIcon;
        ImageView portraitIcon;
        ImageView pictureView;
        ImageView zanIcon;
        TextView nicknameView;
        TextView contentView;
        TextView collectCountView;
        TextView zanCountView;
        TextView replyCountView;
        TextView readCountView;
        TextView locationView;
        View collectLayout;
        View reportLayout;
        View zanLayout;
        View topLayout;
        View profileLayout;
        View profileLineView; // 个人资料文字上面的装饰线条
    }

    /**
     * Shows the pull header, then sends a refresh request. It does not check for idle first, so it
     * overwrites any requestType in progress.
     */
    private void autoRefresh() {
        requestType = 1;
        listView.autoRefresh();
        loadDataFromServer();
    }

    /**
     * Bitmaps use full ARGB_8888 quality. They are cached in memory and on disk, shown over a
     * transparent stub while loading, and subsampled by an integer factor when decoded.
     */
    private DisplayImageOptions buildPictureOptions() {
        return new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory().cacheOnDisc().showStubImage(R.drawable.transparent_background)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    /**
     * 检查服务器数据是否超时,超时则请求最新数据
     */
    private void checkTimeout() {
        // updateTime is stored in milliseconds at parse time, and both sides are reduced to whole
        // seconds. A first row saved 15 minutes ago gives 900 > 600 and triggers a refresh, but
        // only when no other request is running.
        long timestamp = ((SecretInvitationModel)topics.get(0)).getUpdateTime();
        long intervals = ((System.currentTimeMillis() / 1000) - (timestamp / 1000));

        if (intervals > (10 * 60) && requestType == -1) {
            requestType = 1;
            listView.autoRefresh();
            loadDataFromServer();
            Logger.log(TAG, "哈哈数据超时, 服务器获取");
        }
        Logger.log(TAG, "超时时长= " + intervals + "秒");
    }

    /**
     * 调整图片显示尺寸,宽度不超过屏幕宽度
     * 
     * @param picWidth
     * @param picHeight
     * 
     * @return 显示的宽和高
     */
    private int[] fixSize(int picWidth, int picHeight) {
        // Narrower pictures keep their size and are never enlarged. A picture at least as wide as
        // the screen is scaled to the screen width, with height divided by the same ratio. For
        // example, 1500x900 on a 1000 px screen gives ratio 1.5 and 1000x600, with the height
        // truncated to an int.
        Logger.log(TAG, "原始宽" + picWidth);
        Logger.log(TAG, "原始高" + picHeight);

        double data = 0;
        if (picWidth >= screenWidth) {
            data = Double.valueOf(picWidth) / Double.valueOf(screenWidth);
            data = (double)picHeight / data;
            picWidth = screenWidth;
            picHeight = (int)data;
        }
        return new int[]{
                picWidth, picHeight
        };
    }

    /**
     * Opens the post screen with request code 100; onActivityResult reloads the list when it
     * returns result code 101.
     */
    public void handlePost() {
        Intent i = new Intent(context, SecretTopic.class);
        i.putExtra("discuz_id", discuzId);
        startActivityForResult(i, 100);
    }

    /**
     * Must run after rootView is inflated, since the cover and list are found in it. The footer is
     * added before setAdapter; older Android versions reject addFooterView after an adapter is
     * set. The footer also serves as the scroll listener. loadDataFromCache comes last because its
     * callbacks use the handler, adapter and views created above.
     */
    private void init(LayoutInflater inflater) {
        this.inflater = inflater;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        repeatTextures = new int[]{
                R.drawable.repeat_texture_blue,
                R.drawable.repeat_texture_green,
                R.drawable.repeat_texture_purple,
                R.drawable.repeat_texture_red,
                R.drawable.repeat_texture_yellow
        };
        lineTextures = new int[]{
                R.drawable.ic_texture_blue_line,
                R.drawable.ic_texture_green_line,
                R.drawable.ic_texture_purple_line,
                R.drawable.ic_texture_red_line,
                R.drawable.ic_texture_yellow_line
        };

        // The application context, which outlives the activity, is what the DAOs, resource
        // lookups, network check and new Intents receive.
        context = getActivity().getApplicationContext();
        topicCache = new SecretInvitationDao(context);
        fadeInAnimation = new AlphaAnimation(0f, 1f);
        fadeInAnimation.setDuration(500);
        paddingPx = AppUtil.dipToPx(context, 20);

        topics = new ArrayList();

        httpClient = SingtonAsyncHttpClient.getInstance();
        httpHandler = new HttpHandler(this);
        handler = new MyHandler(this);
        adapter = new PullAdapter();

        pictureOptions = buildPictureOptions();

        zanTargetIds = new HashMap();
        praisedIds = new SparseIntArray();
        collectCountViews = new HashMap();
        collectedIds = new SparseIntArray();
        tempTopics = new ArrayList();
        advert = new AdvertModel();
        advertCache = new AdvertDao(context);

        footerView = (FooterView)this.inflater.inflate(R.layout.footer_view,
                null);
        footerView.setOnFooterViewListener(this);
        footerView.startLoading();

        loadingCover = (LoadingCover)rootView.findViewById(R.id.layout_loading_cover);
        loadingCover.setOnCoverClickListener(this);
        loadingCover.onStart();

        listView = (PullToRefreshListView)rootView.findViewById(R.id.list);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(footerView);
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);

        loadDataFromCache();
    }

    /**
     * Runs on a pool thread because it reads preferences and the database. It assigns labelJson
     * and advert there and passes topics to the main thread through handler, since views may only
     * be touched on the main thread.
     */
    private void loadDataFromCache() {
        ThreadPool.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                labelJson = Prefs.getString("key_slidebar_menu", "[]");
                advert = advertCache.getByDiscuzId(discuzId);

                List topics = topicCache.findByLabelId(tabId);
                if (topics != null && topics.size() > 0) {
                    Logger.log(TAG, "有哈哈缓存数据");

                    // 恢复表情显示需要额外处理
                    for (SecretInvitationModel topic : (List<SecretInvitationModel>)topics) {
                        // Stored topics keep raw content text, so the face text is rebuilt here,
                        // as parseServerResponse does for fresh data.
                        String body = topic.getInvitationContentStr();
                        topic.setInvitationContent(FaceTextUtils.buildFaceText(
                                context, body, paddingPx));
                    }

                    Message msg = new Message();
                    msg.obj = topics;
                    msg.what = 100;
                    handler.sendMessage(msg);
                } else {
                    Logger.log(TAG, "没有哈哈缓存数据, 网络访问");

                    // Set before posting 101 so that loadDataFromServer, run by MyHandler, resets
                    // the paging as a first load.
                    requestType = 0;
                    handler.sendEmptyMessage(101);
                }
            }
        });
    }

    /**
     * Without a network it reports the failure in the place that matches requestType: the footer,
     * or the refresh header. It then fails the cover and returns to idle. Otherwise 0 and 1 reset
     * paging, while 2 advances the page and uses the last row's sort id as lastid. For example,
     * with 20 rows whose last sort id is 500, page goes from 1 to 2 and lastid becomes 500. Type 6
     * keeps the current values.
     */
    private void loadDataFromServer() {
        if (!AppUtil.isNetworkAvailable(context)) {
            switch (requestType) {
                case 0:
                case 2:
                case 6:
                    footerView.stopLoading("无法检测到可用网络");
                    break;

                case 1:
                    listView.onRefreshFail();
                    break;
            }

            loadingCover.onFailed();
            requestType = -1;
        } else {

            switch (requestType) {
                case 0:
                case 1: {
                    flag = 0;
                    lastId = 0;
                    page = 0;
                    noMoreData = false;
                }
                    break;

                case 2:
                    page++;
                    flag = 0;
                    lastId = topics.size() > 0 ? ((SecretInvitationModel)topics
                            .get((topics.size() - 1))).getSortId() : 0;
                    break;
            }

            int hot = 0;
            // Only tab 0 asks the server for hot topics.
            if (tabId == 0) {
                hot = 1;
            }

            String url = "http://mh.app.example/category/getdiscuz_haha_cache_v1?discuz_id="
                    + discuzId
                    + "&flag="
                    + flag
                    + "&lastid="
                    + lastId
                    + "&hot="
                    + hot
                    + "&labelid="
                    + labelId
                    + "&version="
                    + AppUtil.getVersionName(context)
                    + "&page="
                    + page;

            // The shared client gets the current cookie store before each list request, so the
            // server sees the signed-in session.
            httpClient.setCookieStore(Global.get().getCookie());
            httpClient.get(url, httpHandler);
            Logger.log(TAG, "url = " + url);
        }
    }

    /**
     * 回收Fragment占用资源
     */
    public void release() {
        // Public and called from outside this class. It cuts the link between the fragment and
        // both handlers, so later network callbacks and queued messages no longer reach it.
        Logger.log(TAG, "帮帮fragment释放");
        if (httpHandler != null) {
            httpHandler.release();
        }
        if (handler != null) {
            handler.release();
        }
    }

    /**
     * The list is copied on the main thread before the worker runs, so later changes to topics do
     * not affect what is saved. The worker replaces the rows for this tab and the advert for this
     * discuz id, deleting first and then saving.
     */
    private void saveCache() {
        final List topicsToSave = new ArrayList(topics);
        ThreadPool.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                // 缓存标签信息
                Logger.log(TAG, "缓存哈哈数据");
                Prefs.putString("key_slidebar_menu", labelJson);

                topicCache.deleteByLabelId(tabId);
                topicCache.saveAll(topicsToSave);

                advertCache.deleteByDiscuzId(discuzId);
                advertCache.save(advert);

            }
        });
    }

    /**
     * On success the favorite count is raised by one in the model and in every count view still
     * bound to that topic. On failure the id leaves collectedIds so the user can try again.
     */
    private void parseCollectResponse(JSONObject json) throws JSONException {
        String msg = json.getString("msg");
        resultStatus = json.getInt("ret");

        Logger.log(TAG, "收藏秘密reqStatus = " + resultStatus);
        Logger.log(TAG, "收藏秘密msg = " + msg);
        int topicId = json.getJSONObject("result").getInt("topic_id");

        if (resultStatus == 0) {
            int collectCount = 0;

            for (Iterator iterator = topics.iterator(); iterator.hasNext();) {
                SecretInvitationModel topic = (SecretInvitationModel)iterator
                        .next();
                if (topic.getInvitationId() == topicId) {
                    collectCount = topic.getCollectCount() + 1;
                    topic.setCollectCount(collectCount);
                    break;
                }
            }

            for (Iterator iterator = collectCountViews.keySet().iterator(); iterator
                    .hasNext();) {
                TextView target = (TextView)iterator.next();
                if (topicId == (Integer)collectCountViews.get(target)) {
                    target.setText("" + collectCount);
                }
            }
        } else {
            collectedIds.delete(topicId);
        }
    }

    /**
     * The topic id comes back as content.floor, matching the floor value the like request sends.
     * The icon and count are reached as children 0 and 1 of the like layout, so the layout's child
     * order must stay the same.
     */
    private void parsePraiseResponse(JSONObject json) throws JSONException {
        String msg = json.getString("msg");
        resultStatus = json.getInt("status");
        Logger.log(TAG, "赞秘密reqStatus = " + resultStatus);
        Logger.log(TAG, "赞秘密msg = " + msg);
        int topicId = json.getJSONObject("content").getInt("floor");
        if (resultStatus == 0) {
            int likeCount = 0;

            for (Iterator iterator = topics.iterator(); iterator.hasNext();) {
                SecretInvitationModel object = (SecretInvitationModel)iterator
                        .next();
                if (object.getInvitationId() == topicId) {
                    likeCount = object.getLikeCount() + 1;
                    object.setLikeCount(likeCount);
                    break;
                }
            }

            for (Iterator iterator = zanTargetIds.keySet().iterator(); iterator
                    .hasNext();) {
                ViewGroup target = (ViewGroup)iterator.next();
                ImageView icon = (ImageView)target.getChildAt(0);
                TextView countView = (TextView)target.getChildAt(1);
                if (topicId == (Integer)zanTargetIds.get(target)) {
                    countView.setText("" + likeCount);
                    icon.setImageResource(R.drawable.ic_secret_zan_pressed);
                }
            }
        } else {
            praisedIds.delete(topicId);
        }
    }

    /**
     * The server's page number replaces the local one. The advert is parsed only when discuz_ad
     * has any keys: type 1 reads ad_addr as a post id, type 0 reads it as a link. Topics with
     * state -1 are skipped. Content arrives base64-encoded and is decoded before face text is
     * built.
     */
    private void parseServerResponse(JSONObject json) throws JSONException {
        String msg = json.getString("msg");
        resultStatus = json.getInt("ret");
        Logger.log(TAG, "哈哈社区服务器reqStatus = " + resultStatus);
        Logger.log(TAG, "哈哈社区服务器msg = " + msg);

        if (resultStatus == 0) {
            JSONObject json2 = json.getJSONObject("result");
            page = json2.getInt("page");
            labelJson = json2.getJSONArray("label").toString();
            Logger.log(TAG, "侧边栏" + labelJson);

            // 获取广告
            JSONObject advert = json2.getJSONObject("discuz_ad");
            if (advert.length() > 0) {
            this.advert.setPictureHeight(advert.getInt("height"));
            this.advert.setPictureUrl(advert.getString("url"));
            this.advert.setPictureWidth(advert.getInt("width"));
            this.advert.setDiscuzId(advert.getJSONObject("extend").getInt("discuz_id"));
            this.advert.setBelongDiscuzId(discuzId);
            this.advert.setType(advert.getJSONObject("extend").getInt("type"));
            if (this.advert.getType() == 1) {
                this.advert.setInvitationId(advert.getJSONObject("extend").getInt("ad_addr"));
            } else if (this.advert.getType() == 0) {
                this.advert.setLinkUrl(advert.getJSONObject("extend").getString("ad_addr"));
            }
            }

            // 获取话题数据
            JSONArray topicsJsonArray = json2.getJSONArray("topic_list");
            for (int i = 0; i < topicsJsonArray.length(); i++) {

                JSONObject object = topicsJsonArray.getJSONObject(i);

                if (object.getInt("state") == -1) {
                    continue;
                }

                SecretInvitationModel model = new SecretInvitationModel();
                model.setInvitationTitle(FaceTextUtils.buildFaceText(context,
                        object.getString("title"), paddingPx));
                model.setInvitationContent(FaceTextUtils.buildFaceText(
                        context,
                        AppUtil.base64Decode(object.getString("content")),
                        paddingPx));
                model.setLatestReplyContent(FaceTextUtils.buildFaceText(context,
                        object.getString("last_reply_content"), paddingPx));
                model.setLatestReplyTime(object.getLong("last_reply_time"));

                model.setLikeCount(object.getInt("zan_num"));
                model.setCollectCount(object.getInt("like_num"));

                model.setNickname(object.getString("nickname"));
                model.setPortrait(object.getString("face"));
                model.setReplyCount(object.getInt("reply_num"));
                model.setReadCount(object.getInt("read_num"));

                model.setInvitationId(object.getInt("topic_id"));
                model.setSortId(object.getInt("sort_id"));
                model.setTopicType(object.getInt("topic_type"));
                model.setGender(object.getInt("gender"));
                model.setHasJinhua(object.getInt("jinhua"));
                model.setHasPicture(object.getInt("ispic"));
                model.setHasAudio(object.getInt("is_audio"));
                model.setIsTop(object.getInt("is_top"));
                model.setAge(object.getInt("age"));
                model.setHasAward(object.getInt("is_award"));
                model.setIsVote(object.getInt("is_vote"));

                model.setPicture(object.getString("pic"));
                model.setLocation(object.getString("location"));
                model.setWidth(object.getInt("width"));
                model.setHeight(object.getInt("height"));
                model.setVipType(object.getInt("viptype"));

                model.setLabelId(tabId);
                model.setDiscuzId(discuzId);
                // The download time becomes the cache age that checkTimeout compares against.
                model.setUpdateTime(System.currentTimeMillis());

                tempTopics.add(model);
            }

            // A non-empty result replaces the list for loads and refreshes and is appended for the
            // next page. An empty result clears the list only for types 0 and 6, so an empty
            // refresh keeps the old rows.
            if ((requestType == 0 || requestType == 1 || requestType == 6)
                    && tempTopics.size() > 0) {

                topics.clear();
                topics.addAll(tempTopics);
                return;
            }

            if (requestType == 2 && tempTopics.size() > 0) {
                Logger.log(TAG, "scroll to load");
                topics.addAll(tempTopics);
                return;
            }

            if ((requestType == 0 || requestType == 6) && tempTopics.size() < 1) {
                topics.clear();
                return;
            }
        }
    }

    /**
     * Only reports the outcome to the user; the list is unchanged.
     */
    private void parseReportResponse(JSONObject json) throws JSONException {
        String msg = json.getString("msg");
        resultStatus = json.getInt("ret");
        Logger.log(TAG, "举报服务器reqStatus = " + resultStatus);
        Logger.log(TAG, "举报服务器msg = " + msg);
        if (resultStatus == 0) {
            ToastUtil.show(getActivity(), "举报成功");
        } else {
            ToastUtil.show(getActivity(), "举报失败");
        }
    }

    /**
     * Called after list requests. Status 0 shows rows and decides the footer from this response's
     * size; for example, 7 topics marks the end of the data. Status 4 also marks the end. Status 2
     * changes nothing, and any other value, including the 1 from onFailure, shows a retry footer
     * and fails the cover.
     */
    private void firstGet() {
        Logger.log(TAG, "temp size " + tempTopics.size());

        switch (resultStatus) {
            case 0:
                if (!(tempTopics.size() < 10)) {
                    footerView.stopLoading("滑动查看更多");
                } else {
                    noMoreData = true;
                    footerView.stopLoading("已显示全部内容");
                }

                adapter.notifyDataSetChanged();
                loadingCover.onFinish();
                break;

            case 2:
                break;

            case 4:
                noMoreData = true;
                footerView.stopLoading("已显示全部内容");
                break;

            default:
                footerView.stopLoading("加载失败，滑动重试");
                loadingCover.onFailed();
                break;
        }
    }

    /**
     * Ends the pull header: success for 0, latest for 4, failure for anything else.
     */
    private void pullToRefresh() {
        if (resultStatus == 0) {
            listView.onRefreshSuccess();
        } else if (resultStatus == 4) {
            listView.onRefreshLatest();
        } else {
            listView.onRefreshFail();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, TAG + " onCreate");

        tabId = getArguments().getInt("currentTabId");
    }

    /**
     * rootView is kept across view recreation, so init runs once per fragment instance and the
     * list, cache state and handlers carry over.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Logger.log(TAG, TAG + " onCreateView");

        if (rootView == null) {
            Logger.log(TAG, "convertView is null, init the whole elements");

            rootView = inflater.inflate(R.layout.secret_latest_fragment,
                    container, false);
            init(inflater);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, TAG + " onDestory");
    }

    /**
     * The kept rootView is removed from its old parent, since a view can have only one parent and
     * it is returned again by the next onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.log(TAG, TAG + " onDestroyView");

        ((ViewGroup)rootView.getParent()).removeView(rootView);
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
    protected void finalize() throws Throwable {
        super.finalize();
        Logger.log(TAG, "社区Fragment回收");
    }

    /**
     * layout_loading has no case body and falls through to the footer case. The like and favorite
     * cases record the id before sending, so repeated taps do nothing while a request runs or
     * after it succeeds.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_loading:

            case R.id.layout_footer_view:
                if (!noMoreData && requestType == -1) {
                    footerView.startLoading();
                    requestType = 2;
                    loadDataFromServer();
                }
                break;

            case R.id.layout_zan: {
                SecretInvitationModel topic = (SecretInvitationModel)topics
                        .get((Integer)v.getTag());
                if (requestType == -1) {
                    if (praisedIds.get(topic.getInvitationId(), -1) != -1) {
                        return;
                    }

                    Logger.log(TAG, "赞一下");
                    requestType = 4;
                    praisedIds.put(topic.getInvitationId(),
                            topic.getInvitationId());

                    // Sends the post's invitation id as both topic_id and floor;
                    // parsePraiseResponse reads the id back from floor.
                    String url = "http://mh.app.example/topic/like?discuz_id="
                            + discuzId
                            + "&topic_id="
                            + topic.getInvitationId()
                            + "&floor="
                            + topic.getInvitationId();

                    httpClient.setCookieStore(Global.get().getCookie());
                    httpClient.get(url, httpHandler);
                }
            }
                break;

            case R.id.layout_collect: {
                SecretInvitationModel topic = (SecretInvitationModel)topics
                        .get((Integer)v.getTag());
                if (requestType == -1) {
                    if (collectedIds.get(topic.getInvitationId(), -1) != -1) {
                        return;
                    }

                    requestType = 5;
                    collectedIds.put(topic.getInvitationId(),
                            topic.getInvitationId());

                    String url = "http://mh.app.example/user/favorite/add_topic_haha?topic_id="
                            + topic.getInvitationId()
                            + "&discuz_id="
                            + discuzId;
                    httpClient.get(url, httpHandler);
                    Logger.log(TAG, "url = " + url);
                }
            }
                break;

            case R.id.layout_report: {
                if (requestType != -1) {
                    return;
                }
                requestType = 3;
                SecretInvitationModel topic = (SecretInvitationModel)topics
                        .get((Integer)v.getTag());
                String url = "http://mh.app.example/invitaion/jubao?discuz_id="
                        + discuzId
                        + "&topic_id="
                        + topic.getInvitationId()
                        + "&type="
                        + 0;
                httpClient.setCookieStore(Global.get().getCookie());
                httpClient.get(url, httpHandler);
                Logger.log(TAG, "url = " + url);
            }
                break;

            // Loads the next page without checking noMoreData, unlike the footer case.
            case R.id.layout_net_warn:
                if (requestType == -1) {
                    footerView.startLoading();
                    requestType = 2;
                    loadDataFromServer();
                }
                break;
        }
    }

    /**
     * A cover tap retries a full first load, but only when no request is running.
     */
    @Override
    public void onCoverClick() {
        if (requestType == -1) {
            requestType = 0;
            loadingCover.onStart();
            loadDataFromServer();
        }

    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        Intent intent = new Intent(context, SecretInvitation.class);
        intent.putExtra("discuz_id", discuzId);
        intent.putExtra("where", 100);
        // The adapter's item id is the position in topics. The title comes from the host
        // activity's intent extra name.
        intent.putExtra("tie_id",
                ((SecretInvitationModel)topics.get((int)id)).getInvitationId());
        intent.putExtra("title", getActivity().getIntent().getStringExtra("name"));
        startActivity(intent);
    }

    /**
     * Same rules as a footer click in onClick: only when more data exists and no request is
     * running.
     */
    @Override
    public void onFooterViewClick() {
        if (!noMoreData && requestType == -1) {
            footerView.startLoading();
            requestType = 2;
            loadDataFromServer();
        }
    }

    /**
     * Marks the request as a refresh, so finish closes the pull header through pullToRefresh and
     * saves the new list.
     */
    @Override
    public void onRefresh() {
        requestType = 1;
        loadDataFromServer();
    }
}
