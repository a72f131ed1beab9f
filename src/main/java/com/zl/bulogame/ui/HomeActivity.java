/*
 * Lists community entries, showing the locally cached copy first and refreshing it from the
 * server. init starts a pool thread that reads the cache and reports through MyHandler. Cached
 * data is shown at once and refreshed by pull-to-refresh if the last refresh is more than an hour
 * old; an empty cache instead triggers a load behind the loading cover. Server replies reach
 * MyHttphandler, which parses the result, saves a copy to the cache and posts it to MyHandler.
 * loadState admits one server load at a time and records whether the cover or the pull-to-refresh
 * started it.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.dao.OrderDiscuzDao;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.OrderDiscuzModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener, LoadingCover.OnCoverClickListener {
    private PullToRefreshListView listView;
    private MyAdapter adapter;
    /**
     * Package-visible so HomeActivity$1 and HomeActivity$2 can use the DAO from pool threads.
     */
    OrderDiscuzDao orderLoader;
    /**
     * Created in init on the main thread, so its messages are handled there; pool threads post to
     * it instead of touching views.
     */
    MyHandler handler;
    private AsyncHttpClient httpClient;
    private OfflineView offlineView;
    // 用于判断列表是否正在刷新
    // 值为 1-点击加载 2-下拉刷新 -1-空闲
    private int loadState = -1;
    private List discuzList;// 列表数据
    /**
     * Holds the latest parsed server result. It is cleared at each parse and handed to MyHandler,
     * which copies its elements into discuzList.
     */
    private List fetchedList;
    private DisplayImageOptions imageOptions;
    private LoadingCover loadingCover;
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myordercommunity);
        actionBar.setTitle("看Ta");
        init();
    }

    private void init() {
        discuzList = new ArrayList();
        fetchedList = new ArrayList();
        inflater = getLayoutInflater();
        imageOptions = buildAuthExportPictureOptions();
        orderLoader = new OrderDiscuzDao(getApplicationContext());
        // 加载对话框
        loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
        // The cover starts in its loading state until MyHandler shows data; clicking it calls
        // onCoverClick.
        loadingCover.onStart();
        loadingCover.setOnCoverClickListener(this);
        handler = new MyHandler(this);

        adapter = new MyAdapter();
        httpClient = new AsyncHttpClient();
        offlineView = (OfflineView) inflater.inflate(R.layout.alert_offline_dialog, null);
        // The cache read runs on another thread, and its result reaches the list only through
        // MyHandler after onCreate returns, so wiring the list view afterwards is in time.
        loadDataFromData();
        initView();
    }

    /**
     * Row icons load with a stub image and show the fail picture for both errors and empty URIs.
     * They are scaled to the exact view size and drawn with corners rounded by 5.
     */
    private DisplayImageOptions buildAuthExportPictureOptions() {

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory()
                .cacheOnDisc()
                .showStubImage(R.drawable.ic_load_image_ract_default)
                .showImageOnFail(R.drawable.ic_load_image_ract_fail)
                .showImageForEmptyUri(R.drawable.ic_load_image_ract_fail)
                .displayer(new RoundedBitmapDisplayer(5))
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        return options;
    }

    private void initView() {
        listView = (PullToRefreshListView) findViewById(R.id.list);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long l) {
        // The id comes from MyAdapter.getItemId, which returns the data position, so it indexes
        // discuzList directly; i may also count the list's header rows.
        OrderDiscuzModel tempModel = (OrderDiscuzModel) discuzList.get((int) l);
        // Entry 39 opens SecretCommunity with just its name; any other entry opens GameDiscuz with
        // its id, name, sign, icon and an invitation count of 0.
        if (tempModel.getDiscuzId() == 39) {
            Intent secretIntent = new Intent(getApplicationContext(), SecretCommunity.class);
            secretIntent.putExtra("name", tempModel.getDiscuzName());
            startActivity(secretIntent);
        } else {
            Intent gameDiscuzIntent = new Intent(getApplicationContext(), GameDiscuz.class);
            gameDiscuzIntent.putExtra("discuzId", tempModel.getDiscuzId());
            gameDiscuzIntent.putExtra("name", tempModel.getDiscuzName());
            gameDiscuzIntent.putExtra("sign", tempModel.getSign());
            gameDiscuzIntent.putExtra("invitationCount", 0);
            gameDiscuzIntent.putExtra("icon", tempModel.getDiscuzIcon());
            startActivity(gameDiscuzIntent);
        }

    }

    private void loadDataFromData() {
        // load from data first
        ThreadPool.getInstance().execute(new HomeActivity$1(this));
    }

    private void saveDataToDb(final List list) {
        ThreadPool.getInstance().execute(new HomeActivity$2(this, list));
    }

    private void loadDataFromServer() {
        // No request is sent when offline, so done never runs. loadState must be reset here,
        // or every later load would be blocked.
        if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
            // The state that started the load decides the feedback: a cover load marks the cover
            // failed, and a pull refresh gets the failure label and is ended.
            switch (loadState) {
                case 1:
                    Toast.makeText(getApplicationContext(), "网络不给力额..", Toast.LENGTH_SHORT).show();
                    loadingCover.onFailed();
                    break;
                case 2:
                    Toast.makeText(getApplicationContext(), "网络不给力额..", Toast.LENGTH_SHORT).show();
                    if (listView.isRefreshing()) {
                        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
                    }
                    listView.onRefreshComplete();
                    break;
            }
            loadState = -1;
        } else {
            // A new handler is created for each request, so its ret starts at -1 every time.
            httpClient.post("http://api.example/invitaion/user_subscription", null, new MyHttphandler());
        }
    }

    private void parseOrderCommunityResponse(JSONObject jsonObject) throws JSONException {
        // Cleared first, so each parse replaces the list rather than appending to it.
        fetchedList.clear();
        // Gender 1 selects the nv_dy_discuz array; any other gender, or no user info at all,
        // selects nan_dy_discuz.
        if (Global.get().getUserinfo() != null && Global.get().getUserinfo().getGender() == 1) {
            JSONArray dyDiscuzArray = jsonObject.getJSONArray("nv_dy_discuz");
            // 搜索出girl&&dyDiscuzArray数组集合
            fetchedList.addAll(OrderDiscuzModel.parseArray(dyDiscuzArray, getApplicationContext(), AppUtil.dipToPx(getApplicationContext(), 20.0F), 1));
        } else {
            JSONArray dyDiscuzArray = jsonObject.getJSONArray("nan_dy_discuz");
            fetchedList.addAll(OrderDiscuzModel.parseArray(dyDiscuzArray, getApplicationContext(), AppUtil.dipToPx(getApplicationContext(), 20.0F), 1));
        }
        // The cache thread gets a copy because fetchedList itself is passed to MyHandler and
        // cleared by the next parse.
        saveDataToDb(new ArrayList(fetchedList));
    }

    @Override
    public void onCoverClick() {
        // Loads start only when idle, so a tap during a running load is ignored.
        if (loadState == -1) {
            //点击事件
            loadState = 1;
            loadDataFromServer();
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        if (loadState == -1) {
            // State 2 makes the reply update the pull-to-refresh header instead of the cover.
            loadState = 2;
            loadDataFromServer();
        }
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return discuzList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id that onItemClick uses to index discuzList.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A recycled row already carries its ViewHolder as its tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.order_community_list_item, null);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_discuz_icon);
                viewHolder.name = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.memberNum = (TextView) convertView.findViewById(R.id.tv_member_num);
                viewHolder.dietitian = (ImageView) convertView.findViewById(R.id.iv_dietition);
                viewHolder.tag = (TextView) convertView.findViewById(R.id.tv_tag);
                viewHolder.invitation = (TextView) convertView.findViewById(R.id.tv_invitation);
                convertView.setTag(viewHolder);
            }
            OrderDiscuzModel tempData = (OrderDiscuzModel) discuzList.get(position);

            viewHolder.tag.setText(tempData.getLabels());
            // Visibility is set in both branches because a recycled row may still show the
            // previous entry's badge.
            if (tempData.getIsDietition() == 0) {
                viewHolder.dietitian.setVisibility(View.GONE);
            } else {
                viewHolder.dietitian.setVisibility(View.VISIBLE);
            }
            String count = AppUtil.formatCount(tempData.getMemberNum());
            SpannableString hint = new SpannableString(count + "人已加入");
            viewHolder.memberNum.setText(hint);
            viewHolder.name.setText(tempData.getDiscuzName());
            viewHolder.invitation.setText(tempData.getLatestInvitation());

            // resetViewBeforeLoading in imageOptions clears an icon left over from a recycled row
            // before the new one loads.
            ImageLoader.getInstance().displayImage(tempData.getDiscuzIcon(), viewHolder.icon, imageOptions);
            return convertView;
        }

        private class ViewHolder {
            private ImageView icon;
            private TextView name;
            private TextView memberNum;
            private ImageView dietitian;
            private TextView tag;
            private TextView invitation;
        }
    }

    /**
     * Static handler holding the activity, so list and cover updates run on the main thread.
     * Messages: 1 is a cached list, 2 an empty cache, 3 a server list for a cover load, and 4 a
     * server list for a pull refresh.
     */
    static class MyHandler extends Handler {
        private HomeActivity activity;

        private MyHandler(HomeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                        // 加载数据(从数据库)
                        activity.discuzList.clear();
                        activity.discuzList.addAll((List) msg.obj);
                        activity.adapter.notifyDataSetChanged();

                        activity.loadingCover.onFinish();
                        // The stored time defaults to 0, so on first launch the difference is the
                        // whole current time and the refresh runs. Otherwise it runs only after
                        // more than 3,600,000 ms.
                        if (System.currentTimeMillis() - Prefs.getLong("homeactivity_refresh_time", 0L) > 3600 * 1000) {
                            // 一个小时后自动加载
                            if (activity.loadState == -1) {
                                // loadState is set to 2 first, so if setRefreshing triggers
                                // onRefresh, that callback finds the page busy and sends no second
                                // request.
                                activity.loadState = 2;
                                activity.listView.setRefreshing();
                                activity.loadDataFromServer();
                            }
                        }
                        break;
                    case 2:
                        // 更新数据(从服务器)
                        if (activity.loadState == -1) {
                            // An empty cache falls back to a server load behind the cover, which
                            // is still showing.
                            activity.loadState = 1;
                            activity.loadDataFromServer();
                        }
                        break;
                    case 3:
                        // Messages 3 and 4 carry fetchedList; its elements are copied into
                        // discuzList, which the adapter reads.
                        activity.discuzList.clear();
                        activity.discuzList.addAll((List) msg.obj);

                        activity.adapter.notifyDataSetChanged();
                        activity.loadingCover.onFinish();
                        break;
                    case 4:
                        activity.discuzList.clear();
                        activity.discuzList.addAll((List) msg.obj);

                        activity.adapter.notifyDataSetChanged();
                        // The label is set only while the header still shows refreshing;
                        // onRefreshComplete then hides the header.
                        if (activity.listView.isRefreshing()) {
                            activity.listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新成功");
                        }
                        activity.listView.onRefreshComplete();
                        break;
                }

            }

        }

    }

    private class MyHttphandler extends JsonHttpResponseHandler {
        /**
         * Stays -1 until the reply's ret is read, so done treats a reply without a readable ret as
         * not successful.
         */
        private int ret = -1;

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                // ret 0 is success, 2 shows the offline dialog and 4 marks failure. Any other
                // value changes no view, and done still resets loadState.
                ret = response.getInt("ret");
                switch (loadState) {
                    case 1:
                        // 加载对话框
                        switch (ret) {
                            case 0:
                                //成功
                                parseOrderCommunityResponse(response.getJSONObject("result"));

                                Message msg = handler.obtainMessage(3, fetchedList);
                                handler.sendMessage(msg);
                                Prefs.putLong("homeactivity_refresh_time", System.currentTimeMillis());
                                break;
                            case 2:
                                //请重新登陆
                                offlineView.show();
                                break;
                            case 4:
                                //咦..发生意外
                                loadingCover.onFailed();
                                break;
                        }
                        break;
                    case 2:
                        switch (ret) {
                            case 0:
                                //成功
                                parseOrderCommunityResponse(response.getJSONObject("result"));

                                Message msg = handler.obtainMessage(4, fetchedList);
                                handler.sendMessage(msg);
                                Prefs.putLong("homeactivity_refresh_time", System.currentTimeMillis());
                                break;
                            case 2:
                                //请重新登陆
                                offlineView.show();
                                break;
                            case 4:
                                //咦..发生意外
                                if (listView.isRefreshing()) {
                                    listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
                                }
                                break;
                        }
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A bad body is handled like a network failure. onFailure calls done, and the done
                // call below then finds loadState already -1 and only resets it again.
                onFailure(e, "");
            }
            done();
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            // Same feedback as the offline case in loadDataFromServer, chosen by the state that
            // started the load.
            switch (loadState) {
                case 1:
                    loadingCover.onFailed();
                    break;
                case 2:
                    if (listView.isRefreshing()) {
                        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
                    }
                    listView.onRefreshComplete();
                    break;
            }
            done();
        }

        // async-http 1.4.4 calls onFinish before onSuccess/onFailure (it parses JSON on a thread
        // of its own), so this runs after them and makes the page idle again.
        private void done() {
            // A successful pull refresh is ended by message 4 in MyHandler; every other
            // pull-refresh reply is ended here. Example: state 2 with ret 4 sets the failure
            // label, then this call ends the refresh, and loadState returns to -1.
            if (loadState == 2 && ret != 0) {
                listView.onRefreshComplete();
            }
            loadState = -1;
        }
    }
}
