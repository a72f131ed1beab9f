/*
 * Shows an expert page as a pull-to-refresh list whose rows are the main invitations first and the
 * discussion boards after them, filled at once from two local caches and then from a server
 * endpoint. The field refreshState guards every request: each entry point (creation, cover click,
 * pull refresh) sets it from -1 to a mode before calling loadDataFromServer, and the nested
 * HttpHandler sets it back to -1 when the response is handled. A successful response with ret 0
 * replaces the displayed lists and both caches and stores a refresh timestamp. Clicks on rows or
 * on row sub-views open profile, board or post screens, chosen by the type of the model tagged on
 * the view.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.stat.j;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.DietitianDiscuzDao;
import com.zl.bulogame.dao.InvitedExportsDao;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.DietitianDiscuzModel;
import com.zl.bulogame.po.InvitedExportsMode;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：营养师首页
 */
public class Dietitian3 extends BaseActionBarActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener,
        LoadingCover.OnCoverClickListener {
    /** 用于Log的类名 */
    private static final String TAG = Dietitian3.class.getSimpleName();
    /** 关于网络请求的公共类 */
    private AsyncHttpClient httpClient;
    /** 关于网络响应回调方法的处理handler */
    private HttpHandler httpHandler;
    /** 布局加载器 */
    private LayoutInflater inflater;
    /** 下拉列表对象 */
    private PullToRefreshListView listView;
    /** 列表的头部视图对象 */
    private RelativeLayout headerView;
    /** 列表适配器 */
    private MyAdapter adapter;
    /** 坛子列表的缓存类对象 */
    private DietitianDiscuzDao discuzCache;
    /** 主贴的缓存类对象 */
    private InvitedExportsDao invitationCache;
    /** 服务器返回的坛子列表 */
    private List discuzModels;
    /** 直接当成主帖展示 */
    private List mainInvitations;
    /** 显示的坛子集合 */
    private List displayedDiscuzes;
    /** 直接当成主帖展示 */
    private List displayedInvitations;
    /** 下载图片的配置 */
    private DisplayImageOptions imageOptions;
    /** 当前的请求状态，-1为空闲 */
    private int refreshState = -1;
    /** 请求的页码 */
    private int page = 1;
    /** Menu中的控件*/
    private QuickNavigateWidget quickNavigate;

    /**
     * Shows cached data at once, then asks the server only when the board cache is empty (mode 0)
     * or is older than ten minutes (mode 1, with the pull header spinning).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dietitian);

        inflater = getLayoutInflater();
        httpClient = SingtonAsyncHttpClient.getInstance();
        // The handler keeps a reference to this activity until onDestroy calls release, so
        // responses that arrive later are dropped.
        httpHandler = new HttpHandler(this);
        imageOptions = buildImageOptions();
        /* 初始化网络获取回来的帖子、列表 */
        displayedDiscuzes = new ArrayList<DietitianDiscuzModel>();
        // The two server lists are replaced by the cache loads below; the displayed lists stay the
        // same objects, because the handler only clears and refills them.
        discuzModels = new ArrayList<DietitianDiscuzModel>();
        displayedInvitations = new ArrayList<InvitedExportsMode>();
        mainInvitations = new ArrayList<InvitedExportsMode>();
        actionBar.setTitle("我问专家");

        /* 初始化listview和相关的适配器 */
        listView = (PullToRefreshListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        // The header takes list positions ahead of the rows, so onItemClick works from the item id
        // rather than from the position.
        headerView = (RelativeLayout) getLayoutInflater().inflate(R.layout.seek_record_header, null);
        ListView lv = listView.getRefreshableView();
        // The header is added before the adapter is set, which older ListView versions require.
        lv.addHeaderView(headerView);
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        // Inflated once here and only shown or dismissed from the options menu.
        quickNavigate = (QuickNavigateWidget) inflater.inflate(R.layout.quick_navigate, null);
        headerView.findViewById(R.id.btn_community).setOnClickListener(this);
        headerView.findViewById(R.id.btn_dietitian).setOnClickListener(this);
        /* 初始化缓存类 */
        discuzCache = new DietitianDiscuzDao(getApplicationContext());
        invitationCache = new InvitedExportsDao(getApplicationContext());
        /* 载入本地数据库保存的数据 */
        discuzModels = discuzCache.loadDiscuzs();
        mainInvitations = invitationCache.loadInvitedExports();
        // Only the board list decides whether the cache counts as empty; a null or empty board
        // list triggers a cover load even if invitations were cached.
        if (discuzModels == null || discuzModels.size() <= 0) {
            if (refreshState == -1) {
                refreshState = 0;
                loadDataFromServer();
            }
        } else {
            displayedDiscuzes.clear();
            displayedDiscuzes.addAll(discuzModels);
            displayedInvitations.clear();
            displayedInvitations.addAll(mainInvitations);
            // Defaulting to the current time makes the interval 0 when no timestamp was ever
            // stored, so a missing key never triggers the timed refresh.
            long lastRefreshTime = Prefs.getLong("dietitian2_refresh_time",
                    System.currentTimeMillis());
            long interval = System.currentTimeMillis() - lastRefreshTime;

            // 10 * 60 * 1000 = 600000 ms; for example, a last refresh 11 minutes ago gives 660000,
            // which is larger, so a refresh starts.
            if (interval > 10 * 60 * 1000 && refreshState == -1) {
                // Mode 1 makes checkPullToRefresh label and close this spinner when the response
                // arrives.
                listView.setRefreshing();
                refreshState = 1;
                loadDataFromServer();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After release the handler skips all work, so a response arriving after the activity is
        // gone touches nothing.
        httpHandler.release();
        ViewUtil.recycleView(listView);
        System.gc();
    }

    @Override
    public void onClick(View v) {
        // Row sub-views carry a model in their tag from getView; the two header buttons carry none
        // and are told apart by id.
        switch (v.getId()) {
            case R.id.iv_portrait:
                int uid = 0;
                Object obj = v.getTag();
                if (obj instanceof DietitianDiscuzModel) {
                    uid = ((DietitianDiscuzModel) obj).getUid();
                } else {
                    // Any tag that is not a board model is cast to an invitation model here.
                    uid = ((InvitedExportsMode) obj).getUid();
                }
                // The user's own id opens the self profile, any other id the other-user profile;
                // both get the id as fuid.
                if (uid == Global.get().getUid()) {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(),
                            MyProfileSelf.class);
                    intent.putExtra("fuid", uid);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(),
                            MyProfileOther.class);
                    intent.putExtra("fuid", uid);
                    startActivity(intent);
                }
                break;
            // This id belongs to the message layout of each row, which getView tags with the row's
            // model.
            case R.id.tv_message:
                Object object = v.getTag();
                if (object instanceof DietitianDiscuzModel) {
                    DietitianDiscuzModel model = (DietitianDiscuzModel) object;
                    int discuzId = model.getDiscuzId();
                    // Board id 39 opens its own screen with only the name; every other board gets
                    // the full set of extras.
                    if (discuzId == 39) {
                        Intent intent = new Intent(getApplicationContext(),
                                SecretCommunity.class);
                        intent.putExtra("name", model.getDiscuzName());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getApplicationContext(),
                                GameDiscuz.class);
                        intent.putExtra("discuzId", discuzId);
                        intent.putExtra("name", model.getDiscuzName());
                        intent.putExtra("sign", model.getBoardMood());
                        intent.putExtra("invitationCount", model.getTieCounts());
                        intent.putExtra("icon", model.getDiscuzIcon());
                        startActivity(intent);
                        Logger.debug(TAG, "进入的坛子");
                    }
                } else {
                    // From this sub-view an invitation always opens the post detail, whatever its
                    // type, unlike a row click.
                    InvitedExportsMode model = (InvitedExportsMode) object;
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(),
                            InvitationDetail.class);
                    intent.putExtra("discuz_id", model.getDiscuzId());
                    intent.putExtra("tie_id", model.getTieId());
                    startActivity(intent);
                }
                break;
            case R.id.btn_community:
                startActivity(new Intent(getApplicationContext(), MySeekRecord.class));
                break;
            case R.id.btn_dietitian:
                startActivity(new Intent(getApplicationContext(), Dietitian.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
            long arg3) {
        // The item id equals the adapter position, and the header reports -1. Example: 3
        // invitations and 5 boards give ids 0 to 2 for invitations and id 4 for board index 1.
        int index = (int) arg3;
        // 头部视图的id为-1，不对应任何数据
        if (index < 0) {
            return;
        }
        if (index < displayedInvitations.size()) {
            InvitedExportsMode model = (InvitedExportsMode) displayedInvitations.get(index);
            Intent intent = new Intent();
            // Type 0 opens the post detail; any other type opens the news screen with url, reply
            // count and title.
            if (model.getType() == 0) {
                intent.setClass(getApplicationContext(),
                        InvitationDetail.class);
                intent.putExtra("discuz_id", model.getDiscuzId());
                intent.putExtra("tie_id", model.getTieId());
            } else {
                intent.setClass(getApplicationContext(),
                        NewsInvitation.class);
                intent.putExtra("url", model.getUrl());
                intent.putExtra("reply", model.getReplyCount());
                intent.putExtra("topicId", model.getTieId());
                intent.putExtra("discuzId", model.getDiscuzId());
                intent.putExtra("title", model.getTitle());
            }
            startActivity(intent);
        } else {
            // Unlike the sub-view path in onClick, the row path also passes property 2 to the
            // board screen.
            DietitianDiscuzModel model = (DietitianDiscuzModel) displayedDiscuzes.get(index - displayedInvitations.size());
            int discuzId = model.getDiscuzId();
            if (discuzId == 39) {
                Intent intent = new Intent(getApplicationContext(),
                        SecretCommunity.class);
                intent.putExtra("name", model.getDiscuzName());
                startActivity(intent);
            } else {
                Intent intent = new Intent(getApplicationContext(), GameDiscuz.class);
                intent.putExtra("discuzId", discuzId);
                intent.putExtra("name", model.getDiscuzName());
                intent.putExtra("sign", model.getBoardMood());
                intent.putExtra("invitationCount", model.getTieCounts());
                intent.putExtra("icon", model.getDiscuzIcon());
                intent.putExtra("property", 2);
                startActivity(intent);
                Logger.debug(TAG, "进入的坛子");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dietitian, menu);
        // Keeps the quick navigation item in the action bar instead of the overflow menu.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_quick_navigate),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_quick_navigate:
                // The same menu item toggles the popup open and closed.
                if (!quickNavigate.isShowing()) {
                    quickNavigate.show(this);
                } else {
                    quickNavigate.dismiss();
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 封面图层加载数据点击事件.
     */
    @Override
    public void onCoverClick() {
        // Ignored while another request is in flight; mode 0 replaces the lists without touching
        // the pull header.
        if (refreshState == -1) {
            refreshState = 0;
            loadDataFromServer();
        }
    }

    /**
     * 创建下载图片的配置
     */
    private DisplayImageOptions buildImageOptions() {
        // Images are decoded as ARGB_8888 and cached in memory and on disc; a stub shows while
        // loading, and the fail image shows for both errors and empty URIs.
        return new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory().cacheOnDisc()
                .showStubImage(R.drawable.ic_load_image_square_default)
                .showImageOnFail(R.drawable.ic_load_image_square_fail)
                .showImageForEmptyUri(R.drawable.ic_load_image_square_fail)
                .build();
    }

    /**
     * 获取服务器响应动作之后的处理动作
     */
    private void acquireDataFinish(int reqStatus) {
        switch (reqStatus) {
        default:
        }
    }

    /**
     * 在返回响应的时候检测
     */
    private void checkPullToRefresh(int reqStatus) {
        // Acts only in pull-refresh mode: ret 0 or 4 labels the header as success, any other value
        // as failure, and the refresh is then closed either way.
        if (refreshState == 1) {
            switch (reqStatus) {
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

    /**
     * 向服务器请求全部的数据
     * 0为封面图层显示加载，1为下拉刷新，2为加载更多
     */
    private void loadDataFromServer() {
        // The page number is appended as the only query parameter.
        if (AppUtil.isNetworkAvailable(this)) {
            String url = "http://api.example/index.php/invitaion/get_index_specialist?page="
                    + page;
            httpClient.get(url, httpHandler);
            Logger.debug(TAG, "url = " + url);
        } else {
            // Without a network no callback will arrive, so a pull refresh is closed here with a
            // failure label and the state is reset at once.
            switch (refreshState) {
            case 1:
                listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
                listView.onRefreshComplete();
                break;
            default:
                break;
            }
            refreshState = -1;
        }
    }

    /**
     * 下拉刷新.
     */
    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // A pull while a request is running starts nothing new.
        if (refreshState == -1) {
            refreshState = 1;
            loadDataFromServer();
        }
    }

    /**
     * 适配器
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Invitations fill the first positions and boards the rest, which matches the split
            // used in getView and onItemClick.
            return displayedInvitations.size() + displayedDiscuzes.size();
        }

        @Override
        public Object getItem(int position) {
            // Callers read the model lists directly instead of going through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // onItemClick reads this id as the data index.
            return position;
        }

        /**
         * Reuses the holder of a recycled row; each branch binds one model type and tags the three
         * clickable sub-views with it so onClick can route by type.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.dietitian2_item, null);
                holder.nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
                holder.intro = (TextView) convertView.findViewById(R.id.tv_intro);
                holder.age = (TextView) convertView.findViewById(R.id.tv_age);
                holder.level = (TextView) convertView.findViewById(R.id.tv_level);
                holder.latestInvitation = (TextView) convertView.findViewById(R.id.tv_latest_invitation);
                holder.portrait = (ImageView) convertView.findViewById(R.id.iv_portrait);
                holder.messageLayout = (RelativeLayout) convertView.findViewById(R.id.tv_message);
                holder.newFlagLayout = (LinearLayout) convertView.findViewById(R.id.layout_new_flag);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position < displayedInvitations.size()) {
                InvitedExportsMode model = (InvitedExportsMode) displayedInvitations.get(position);
                holder.nickname.setText(model.getNickName());
                holder.intro.setText(model.getDescription());
                // Invitations have no age or latest post, so these are cleared to drop text left
                // over from a recycled board row.
                holder.age.setText("");
                holder.latestInvitation.setText("");
                holder.level.setText("LV" + model.getNutritionist());
                ImageLoader.getInstance().displayImage(model.getFace(),
                        holder.portrait, imageOptions);
                holder.messageLayout.setTag(model);
                holder.messageLayout.setOnClickListener(Dietitian3.this);
                holder.portrait.setTag(model);
                holder.portrait.setOnClickListener(Dietitian3.this);
                holder.newFlagLayout.setTag(model);
                holder.newFlagLayout.setOnClickListener(Dietitian3.this);
            } else {
                // Example: with 3 invitations, position 5 maps to board index 2.
                int index = position - displayedInvitations.size();
                DietitianDiscuzModel model = (DietitianDiscuzModel) displayedDiscuzes.get(index);
                holder.nickname.setText(model.getNickName());
                holder.intro.setText(model.getBoardMood());
                // Renders the age followed by the unit suffix, for example 25 becomes "25岁".
                holder.age.setText(new StringBuilder(String.valueOf(model.getAge()))
                        .append("岁").toString());
                holder.level.setText("LV" + model.getLevel());
                holder.latestInvitation.setText(model.getLasttopicContent());
                ImageLoader.getInstance().displayImage(model.getFace(),
                        holder.portrait, imageOptions);
                holder.messageLayout.setTag(model);
                holder.messageLayout.setOnClickListener(Dietitian3.this);
                holder.portrait.setTag(model);
                holder.portrait.setOnClickListener(Dietitian3.this);
                holder.newFlagLayout.setTag(model);
                holder.newFlagLayout.setOnClickListener(Dietitian3.this);
            }
            return convertView;
        }

    }

    /**
     * Caches the child views looked up once per inflated row.
     */
    private static class ViewHolder {
        TextView nickname;
        TextView intro;
        TextView age;
        TextView level;
        TextView latestInvitation;
        ImageView portrait;
        RelativeLayout messageLayout;
        LinearLayout newFlagLayout;
    }

    /**
     * 网络响应的静态内部类.
     */
    private static class HttpHandler extends JsonHttpResponseHandler {
        /**
         * 持有的activity.
         */
        private Dietitian3 activity;

        /**
         * Holds the activity strongly; release must be called to drop it.
         */
        public HttpHandler(Dietitian3 activity) {
            this.activity = activity;
        }

        /**
         * 在activity销毁时调用.
         */
        public void release() {
            activity = null;
        }

        @Override
        public void onSuccess(int statusCode, JSONObject response) {
            Dietitian3 dietitian = activity;
            try {
                if (dietitian != null) {
                    int reqStatus = response.getInt("ret");
                    String reqMsg = response.getString("msg");
                    Logger.debug(TAG, "专栏帖子列表服务器reqStatus = " + reqStatus);
                    Logger.debug(TAG, "专栏帖子列表服务器msg = " + reqMsg);
                    if (reqStatus == 0) {
                        JSONArray jsonArray = response.getJSONObject("result").getJSONArray("discuz_lists");
                        JSONArray jsonArray1 = response.getJSONObject("result").getJSONArray("main_zj");
                        activity.discuzModels = DietitianDiscuzModel.parseArray(jsonArray);
                        // Invitations are parsed with the freshly parsed board list passed in.
                        activity.mainInvitations = InvitedExportsMode.parseArray(jsonArray1, activity.discuzModels);
                        if (activity.refreshState == 0
                                || activity.refreshState == 1) {
                            activity.displayedDiscuzes.clear();
                            activity.displayedDiscuzes.addAll(activity.discuzModels);
                            // Both caches are rewritten from the displayed lists, so the next
                            // onCreate shows this response.
                            activity.discuzCache.replaceDiscuzs(activity.displayedDiscuzes);
                            activity.displayedInvitations.clear();
                            activity.displayedInvitations.addAll(activity.mainInvitations);
                            activity.invitationCache.replaceInvitedExports(activity.displayedInvitations);
                            // onCreate reads this timestamp to decide whether the cache is stale.
                            Prefs.putLong("dietitian2_refresh_time",
                                    System.currentTimeMillis());
                            activity.adapter.notifyDataSetChanged();
                        } else if (activity.refreshState == 2) {
                            if (activity.discuzModels.size() > 0) {
                                activity.displayedDiscuzes.addAll(activity.discuzModels);
                            }
                        }
                    }
                    // 统一的显示相关的设置，放在网络请求之后
                    activity.acquireDataFinish(reqStatus);
                    // 重设下拉刷新视图
                    dietitian.checkPullToRefresh(reqStatus);
                    // Resets the request state once the lists and the pull header have been
                    // updated.
                    done();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A missing key after a partial update still goes through onFailure, which closes
                // a pull refresh and resets the state.
                onFailure(e);
            }
        }

        // Runs at the end of onSuccess and onFailure: loopj 1.4.4 calls onFinish before the
        // parsed JSON arrives.
        void done() {
            // Clearing the server board list is harmless to the display, because addAll copied its
            // elements into the displayed list first.
            if (activity != null) {
                activity.refreshState = -1;
                activity.discuzModels.clear();
            }
        }

        /**
         * Only a pull refresh shows failure on its header. done resets the state.
         */
        @Override
        public void onFailure(Throwable error) {
            Logger.log(error);
            // With a released activity only the log is written, and done then does nothing.
            if (activity != null) {
                switch (activity.refreshState) {
                case 1:
                    activity.listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
                    activity.listView.onRefreshComplete();
                    break;
                default:
                    break;
                }
            }
            done();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause using the same page name.
        j.a(getApplicationContext(), "SeekPage");
    }

    @Override
    protected void onPause() {
        super.onPause();
        j.b(getApplicationContext(), "SeekPage");
    }

}
