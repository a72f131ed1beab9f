/*
 * Shows a pull-to-refresh list of dietitian discussion boards, filled first from a local cache and
 * then from a server JSON endpoint. onCreate shows any cached rows at once and refreshes them only
 * when the saved refresh time is more than 30 minutes old; with no cache it loads behind a loading
 * cover. Every request goes through one shared HttpHandler, which parses the reply into
 * serverList, copies it into discuzList and the cache, then calls acquireDataFinish and
 * checkPullToRefresh before resetting refreshState. Taps on a row, its message icon or its
 * portrait open a board screen or a profile screen.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.DietitianDiscuzDao;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.DietitianDiscuzModel;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.LoadMoreAdapter;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ViewHolder;
import com.zl.bulogame.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, item-click, pull-to-refresh and cover-click listener, so each
 * callback below is wired by passing this.
 */
public class Dietitian2 extends BaseActionBarActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener, LoadingCover.OnCoverClickListener {

    private final static String TAG = Dietitian2.class.getSimpleName();
    private LoadingCover loadingCover;
    private LoadMoreAdapter adapter;
    /**
     * Rows on screen; the adapter is built over this list and refilled from it with clear plus
     * addAll after each change.
     */
    private List discuzList;
    private AsyncHttpClient httpClient;
    DisplayImageOptions imageOptions;
    private DietitianDiscuzDao discuzCache;
    /**
     * Latest batch of rows, taken from the cache at startup or parsed from a server reply;
     * HttpHandler.done empties it after each reply.
     */
    private List serverList; // 服务器返回的数据
    /**
     * Request state: -1 idle, 0 first load behind the loading cover, 1 pull-to-refresh, 2 append.
     * Every entry point sends a request only from -1, so at most one request runs at a time.
     * HttpHandler.done sets it back to -1.
     */
    private int refreshState = -1;
    private PullToRefreshListView listView;
    /**
     * One handler serves every request and keeps a reference to the activity until onDestroy calls
     * release.
     */
    private HttpHandler responseHandler;
    /**
     * Never changed in this class, so every request asks for page 1.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_dietitian);

        httpClient = SingtonAsyncHttpClient.getInstance();
        responseHandler = new HttpHandler(Dietitian2.this);
        imageOptions = buildImageOptions();
        discuzList = new ArrayList();
        serverList = new ArrayList();

        // Must run after discuzList is created, because buildAdater hands that list to the
        // adapter.
        adapter = buildAdater();
        actionBar.setTitle("专家营养师");
        listView = (PullToRefreshListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);

        loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
        loadingCover.setOnCoverClickListener(this);
        loadingCover.onStart();

        // 载入缓存
        discuzCache = new DietitianDiscuzDao(getApplicationContext());
        serverList = discuzCache.loadDiscuzs();
        if (serverList != null && serverList.size() > 0) {
            discuzList.clear();
            discuzList.addAll(serverList);
            adapter.clear();
            adapter.addAll(discuzList);
            loadingCover.onFinish();
            // 1800000 ms is 30 minutes: a refresh saved 40 minutes ago gives 2400000 > 1800000 and
            // triggers a refresh. With no saved time the default is now, the difference is about
            // 0, and no refresh happens.
            if (System.currentTimeMillis() - Prefs.getLong("dietitian2_refresh_time", System.currentTimeMillis()) > 1800000L) {
                if (refreshState == -1) {
                    // Shows the pull indicator from code and sets state 1, so the reply later
                    // writes a success or failure label and closes it.
                    listView.setRefreshing();
                    refreshState = 1;
                    loadDataFromServer();
                }
            }
        } else {
            if (refreshState == -1) {
                refreshState = 0;
                loadDataFromServer();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After release the handler's callbacks find a null activity and skip all UI and list
        // work.
        responseHandler.release();
        ViewUtil.recycleView(listView);
        System.gc();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_message: // 聊天图标
            // The tag is the row's model, set in the adapter's convert.
            DietitianDiscuzModel data = (DietitianDiscuzModel) v.getTag();
            int id = data.getDiscuzId();
            // Board id 39 opens SecretCommunity with only the name; any other id opens GameDiscuz
            // with the board's details.
            if (id == 39) {// 隐藏社区
                Intent intent = new Intent(getApplicationContext(), SecretCommunity.class);
                intent.putExtra("name", data.getDiscuzName());
                startActivity(intent);
            } else {

                Intent intent = new Intent(getApplicationContext(), GameDiscuz.class);
                intent.putExtra("discuzId", id);
                intent.putExtra("name", data.getDiscuzName());
                intent.putExtra("sign", data.getBoardMood());
                intent.putExtra("invitationCount", data.getTieCounts());
                intent.putExtra("icon", data.getDiscuzIcon());
                startActivity(intent);
                Logger.log(TAG, "进入的坛子");
            }
            break;
        case R.id.iv_portrait: // 头像
            DietitianDiscuzModel data2 = (DietitianDiscuzModel) v.getTag();
            int uId = data2.getUid();
            // Compares the portrait owner with the current user's uid to pick the self or the
            // other-user profile screen.
            if (uId == Global.get().getUid()) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), MyProfileSelf.class);
                intent.putExtra("fuid", uId);
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), MyProfileOther.class);
                intent.putExtra("fuid", uId);
                startActivity(intent);
            }

            break;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Indexes discuzList with the row id the adapter reports, not with position, so that id
        // must equal the row's index in discuzList.
        DietitianDiscuzModel data2 = (DietitianDiscuzModel) discuzList.get((int) id);
        int id2 = data2.getDiscuzId();
        if (id2 == 39) {// 隐藏社区

            Intent intent = new Intent(getApplicationContext(), SecretCommunity.class);
            intent.putExtra("name", data2.getDiscuzName());
            startActivity(intent);
        } else {
            Intent intent = new Intent(getApplicationContext(), GameDiscuz.class);
            intent.putExtra("discuzId", id2);
            intent.putExtra("name", data2.getDiscuzName());
            intent.putExtra("sign", data2.getBoardMood());
            intent.putExtra("invitationCount", data2.getTieCounts());
            intent.putExtra("icon", data2.getDiscuzIcon());
            startActivity(intent);
            Logger.log(TAG, "进入的坛子");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.actionbar_menu:
            startActivity(new Intent(getApplicationContext(), Dietitian.class));
            break;
        }
        // The menu item is still passed to the superclass after opening Dietitian.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCoverClick() {
        // Retry from the failure cover; ignored while any request is running.
        if (refreshState == -1) {
            refreshState = 0;
            loadingCover.onStart();
            loadDataFromServer();
        }
    }

    private LoadMoreAdapter buildAdater() {
        return new LoadMoreAdapter(getApplicationContext(), R.layout.dietitian2_item, discuzList) {

            // Final field assigned in the instance initializer below, because an anonymous class
            // has no constructor.
            final Dietitian2 activity;

            @Override
            protected void convert(ViewHolder holder, Object item) {
                // The generic callback casts each item and passes it to the typed overload.
                convert(holder, (DietitianDiscuzModel) item);
            }

            protected void convert(ViewHolder holder, DietitianDiscuzModel discuz) {
                // Each clickable view gets the activity as listener and the model as tag, which
                // onClick reads back.
                holder
                /* 文本 */
                .setText(R.id.tv_nickname, discuz.getNickName()).setText(R.id.tv_intro, discuz.getBoardMood())
                        .setText(R.id.tv_age, discuz.getAge() + "岁").setText(R.id.tv_level, "LV" + discuz.getLevel())
                        .setText(R.id.tv_latest_invitation, discuz.getLasttopicContent())
                        /* 图 */
                        .setImage(R.id.iv_portrait, discuz.getFace(), imageOptions)
                        /* 事件 */
                        .setOnClickListener(R.id.tv_message, activity).setOnClickListener(R.id.iv_portrait, activity)
                        .setOnClickListener(R.id.layout_new_flag, activity)
                        /* 标签 */
                        .setTag(R.id.tv_message, discuz).setTag(R.id.iv_portrait, discuz).setTag(R.id.layout_new_flag, discuz);
            }

            {
                activity = Dietitian2.this;
            }
        };
    }

    private DisplayImageOptions buildImageOptions() {

        // Images are cached in memory and on disk; a stub shows while loading, and a fail image
        // shows on error or an empty URI.
        return new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory().cacheOnDisc()
                .showStubImage(R.drawable.ic_load_image_square_default).showImageOnFail(R.drawable.ic_load_image_square_fail)
                .showImageForEmptyUri(R.drawable.ic_load_image_square_fail).build();
    }

    /** 获取服务器的数据完成 */
    private void acquireDataFinish(int req) {

        // req is the server's ret code. With 0 the adapter is rebuilt from discuzList; 4 only
        // hides the cover and leaves the rows as they are; 2 changes nothing.
        switch (req) {
        case 0:
            adapter.clear();
            adapter.addAll(discuzList);
            loadingCover.onFinish();
            break;
        case 2:
            break;
        case 4:
            loadingCover.onFinish();
            break;
        default:
            // Any other code shows the failure cover only when no rows exist, so cached rows stay
            // visible after a failed refresh.
            if (adapter.isEmpty())
                loadingCover.onFailed();
            break;
        }

    }

    /** 接口完成 */
    private void checkPullToRefresh(int req) {

        // Only a pull refresh owns the indicator: ret 0 or 4 labels it a success, any other code a
        // failure, and either way it is closed.
        if (refreshState == 1) {
            switch (req) {
            case 0:
                listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新成功");
                break;
            case 4:
                listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新成功");
                break;
            default:
                listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
                break;
            }
            listView.onRefreshComplete();
        }

    }

    /** 获取服务器数据 */
    private void loadDataFromServer() {
        // check net status
        if (!AppUtil.isNetworkAvailable(this)) {
            // An append (state 2) with no network changes no UI.
            switch (refreshState) {
            case 0:
                loadingCover.onFailed();
                break;
            case 1:
                listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
                listView.onRefreshComplete();
                break;
            }
            // No request was sent, so HttpHandler.done will not run. The state must be reset
            // here or every later refresh would be ignored.
            refreshState = -1;
        } else {
            String url = "http://api.example/index.php/invitaion/get_index_specialist?page=" + page;
            httpClient.get(url, responseHandler);
            Logger.log(TAG, "url = " + url);
        }

    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {

        // A pull gesture starts a request only when idle.
        if (refreshState == -1) {
            refreshState = 1;
            loadDataFromServer();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Static, so it holds no hidden reference to the activity; the explicit field is the only link
     * and release clears it.
     */
    private static class HttpHandler extends JsonHttpResponseHandler {

        private Dietitian2 activity;

        public void release() {
            activity = null;
        }

        @Override
        public void onSuccess(int statusCode, JSONObject response) {
            // Works on a local copy, so the activity stays the same through the whole callback.
            Dietitian2 activity = this.activity;
            try {
                if (activity != null) {
                    // 获取状态
                    int reqStatus = response.getInt("ret");
                    // 获取提示语
                    String msg = response.getString("msg");
                    Logger.log(TAG, "专栏帖子列表服务器reqStatus = " + reqStatus);
                    Logger.log(TAG, "专栏帖子列表服务器msg = " + msg);
                    // A nonzero ret leaves the lists untouched; only the cover and indicator
                    // react, via the two calls below.
                    if (reqStatus == 0) {
                        // 获取discuz_lists
                        JSONArray discuz = response.getJSONObject("result").getJSONArray("discuz_lists");
                        // Replaces serverList with a new list; done later clears this new list.
                        activity.serverList = DietitianDiscuzModel.parseArray(discuz);

                        // First load and pull refresh replace all rows and save them to the cache;
                        // the refresh time is stored only here, so a failed or nonzero reply keeps
                        // the old time and the 30-minute check stays due.
                        if (activity.refreshState == 0 || activity.refreshState == 1) {
                            // 数据全部刷新
                            activity.discuzList.clear();
                            activity.discuzList.addAll(activity.serverList);
                            // 储存到数据库
                            activity.discuzCache.replaceDiscuzs(activity.discuzList);
                            Prefs.putLong("dietitian2_refresh_time", System.currentTimeMillis());
                        } else if (activity.refreshState == 2) {
                            // 新数据追加
                            if (activity.serverList.size() > 0) {
                                // TODO 上拉加载,暂不使用
                                activity.discuzList.addAll(activity.serverList);
                            }
                        }
                    }
                    // Both calls read refreshState, so they must run before done resets it to -1.
                    activity.acquireDataFinish(reqStatus);
                    activity.checkPullToRefresh(reqStatus);
                    done();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A missing ret, msg, result or discuz_lists key ends up here and is reported like
                // a network failure.
                onFailure(e);
            }
        }

        /**
         * Runs at the end of onSuccess and onFailure (loopj 1.4.4 calls onFinish before the parsed
         * JSON arrives). discuzList already holds its own copy of the elements, so clearing
         * serverList here does not empty the shown list.
         */
        void done() {
            // After release this does nothing, because no activity is left to reset.
            if (activity != null) {
                activity.refreshState = -1;
                activity.serverList.clear();
            }
        }

        @Override
        public void onFailure(Throwable e) {
            Logger.log(e);
            if (activity != null) {
                // Mirrors the no-network branch of loadDataFromServer: the cover fails on a first
                // load, the indicator fails on a pull refresh, and an append shows nothing.
                switch (activity.refreshState) {
                case 0:
                    activity.loadingCover.onFailed();
                    break;
                case 1:
                    activity.listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
                    activity.listView.onRefreshComplete();
                    break;
                }
            }
            // Called even after release, so the state reset stays inside done's own null check.
            done();
        }

        /**
         * Created once in onCreate and reused for every request.
         */
        public HttpHandler(Dietitian2 activity) {
            this.activity = activity;
        }

    }
}
