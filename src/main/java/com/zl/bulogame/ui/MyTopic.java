/*
 * Shows a user's posts in a pull-to-refresh list, backed by a local FinalDb table keyed by fuid
 * and refreshed from the server through a paged request. onCreate loads cached rows into topicList
 * first, then fetches the first page only when the cache is empty or more than a day old.
 * Item1DataAdapter parses each response into TopicItemModel rows, and Item1ListRequest.onComplete
 * either replaces the list and cache or appends to them. PullAdapter renders topicList as rows
 * that swipe sideways to reveal a delete panel. Deleting a row removes it from the list, then from
 * the local table, then sends the server request.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.ListRequest;
import com.zl.bulogame.dao.PagedListRequest;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.TopicItemModel;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ViewUtil;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的帖子
 */
public class MyTopic extends BaseActionBarActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        FooterView.OnFooterViewClickListener,
        LoadingCover.OnCoverClickListener,
        PullToRefreshListView.OnLastItemVisibleListener,
        PullToRefreshListView.OnRefreshListener {

    private static final String TAG = MyTopic.class.getSimpleName();
    private LoadingCover loadingCover;
    private PullToRefreshListView listView;
    private PullAdapter pullAdapter;
    private Item1ListRequest request;
    private FooterView footerView;
    /**
     * Raw list of TopicItemModel shared by the adapter, the request callbacks and the click
     * handlers; onDestroy sets it to null, and onComplete checks for that.
     */
    List topicList;
    /**
     * Screen width in pixels, applied to each row's top content so the right-hand delete panel
     * starts off-screen until the row is swiped.
     */
    private int itemWidth;
    private LinearLayout progressLayout;
    /**
     * When true, getView hides the date and shows the per-row selection icon instead.
     */
    private boolean editMode = false;
    FinalDb db;
    int userId;
    private LayoutInflater inflater;
    /**
     * Rows selected in edit mode, keyed and valued by their lastId so a row can be removed again
     * by that key.
     */
    SparseIntArray selectedIds;
    /**
     * The view that last received ACTION_UP in a row's scroll listener; the top-layout listener
     * reads its tag as a ViewHolder to find which row may be open.
     */
    View swipedView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_invitation);
        itemWidth = AppUtil.getScreenWidth(getApplicationContext());
        db = FinalDb.create(this);
        selectedIds = new SparseIntArray();
        pullAdapter = new PullAdapter();
        inflater = getLayoutInflater();
        topicList = new ArrayList();
        loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
        listView = (PullToRefreshListView) findViewById(R.id.list);
        // Inflated without a parent because ListView attaches it as a footer below.
        footerView = (FooterView) getLayoutInflater().inflate(R.layout.footer_view, null);
        footerView.setOnFooterViewListener(this);
        listView.setOnLastItemVisibleListener(this);
        listView.setOnRefreshListener(this);
        loadingCover.setOnCoverClickListener(this);
        // The footer is added before setAdapter, which older ListView versions require.
        listView.addFooterView(footerView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(pullAdapter);

        progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
        // Consumes every touch so taps do not reach the views beneath while the progress overlay
        // is shown.
        progressLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Defaults to 0 when the extra is absent; comparing it with the logged-in uid chooses
        // between the own-posts and other-user title.
        userId = getIntent().getIntExtra("fuid", 0);
        if (userId == Global.get().getUid()) {
            actionBar.setTitle("我的帖子");
        }else{
            actionBar.setTitle("TA的帖子");
        }
        // The builder hands the list, cover, footer and JSON parser to PagedListRequest, which
        // drives their loading states.
        PagedListRequest.Builder builder = new PagedListRequest.Builder();
        builder.setListView(listView);
        builder.setLoadingCover(loadingCover);
        builder.setFooterView(footerView);
        builder.setJsonAdapter2(new Item1DataAdapter());

        request = new Item1ListRequest(this, builder);

        // Must run before the freshness check below, which skips the network only when cached rows
        // exist.
        loadAndRefreshLocalData();
        // The key includes userId, so each viewed user has a separate refresh timestamp.
        long lastRefreshTime = Prefs.getLong("key.mytopic.last.refresh.time" + userId, 0L);
        long now = System.currentTimeMillis();
        // 86400000 ms is 24 hours. For example, a refresh 3 hours ago (10,800,000 ms) with 5
        // cached rows hides the cover and sends no request. A timestamp of 0 or an empty cache
        // always fetches.
        if (lastRefreshTime != 0L && now - lastRefreshTime <= 86400000L
                && topicList.size() > 0) {
            loadingCover.setVisibility(View.GONE);
        } else {
            loadingCover.setVisibility(View.VISIBLE);
            // First-page request: flag 0 with lastid 0.
            RequestParams params = new RequestParams();
            params.put("flag", "0");
            params.put("lastid", "0");
            params.put("fuid", "" + userId);
            request.firstGet("http://api.example/user/trace/discuz", params);
        }

    }

    /**
     * Appends this user's cached rows to topicList without clearing it first, then re-attaches the
     * adapter so the list redraws.
     */
    void loadAndRefreshLocalData() {
        // The where clause is built by string concatenation with the integer userId.
        List localData = db.findAllByWhere(TopicItemModel.class, "fuid=" + userId);
        if (localData.size() > 0) {
            topicList.addAll(localData);
        }
        listView.setAdapter(pullAdapter);

    }

    class PullAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return topicList.size();
        }

        @Override
        public Object getItem(int position) {
            return topicList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, which onItemClick uses directly as an index into
            // topicList.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            // Standard holder pattern: a new row is inflated and its child views are cached in the
            // tag, while a recycled row reuses that tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.my_invitation_list_items, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.date = (TextView) convertView.findViewById(R.id.tv_date);
                holder.operIcon = (ImageView) convertView.findViewById(R.id.oper_iv);
                holder.topLayout = (RelativeLayout) convertView
                        .findViewById(R.id.layout_top_content);
                holder.rightLayout = (RelativeLayout) convertView.findViewById(R.id.rl_right);
                holder.scrollView = (HorizontalScrollView) convertView.findViewById(R.id.hsv_topic);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final TopicItemModel model = (TopicItemModel) topicList.get(position);
            // Mutates the existing layout params, so the top content is exactly one screen wide
            // and the right panel lies past the screen edge.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.topLayout.getLayoutParams();
            lp.width = itemWidth;

            // A recycled row may still be scrolled open from a previous item, so it is closed
            // before binding new data.
            if (holder.scrollView.getScrollX() > 0) {
                holder.scrollView.scrollTo(0, 0);
            }

            // A fresh listener is set on every bind so it does not act on stale state from a
            // recycled row.
            holder.scrollView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                            // Snap the row fully open or closed depending on how far it was swiped
                            ViewHolder thisHolder = (ViewHolder) view.getTag();
                            swipedView = view;
                            int width = thisHolder.rightLayout.getWidth();
                            int scrollX = thisHolder.scrollView.getScrollX();
                            // With a 200 px delete panel, releasing at scrollX 120 (more than 100)
                            // snaps it fully open to 200, while releasing at 80 snaps it closed.
                            if (scrollX > width / 2) {
                                thisHolder.scrollView.scrollTo(width, 0);
                            } else {
                                thisHolder.scrollView.scrollTo(0, 0);
                            }
                            break;
                    }
                    // Returning false leaves the HorizontalScrollView free to perform its own drag
                    // scrolling.
                    return false;
                }
            });

            holder.topLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // On down, a touch on the open row is consumed so it does not trigger a click.
                    // A touch on any other row closes the open one and lets the event continue. On
                    // up, the open row again consumes the event, so only a closed row's tap
                    // reaches the click listener.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (swipedView != null) {
                                ViewHolder swipedHolder = (ViewHolder) swipedView.getTag();
                                if (swipedHolder.topLayout == v) {
                                    if (swipedHolder.scrollView.getScrollX() > 0) {
                                        return true;
                                    }
                                } else if (swipedHolder.scrollView.getScrollX() > 0) {
                                    swipedHolder.scrollView.scrollTo(0, 0);
                                    break;
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (swipedView != null) {
                                ViewHolder swipedHolder = (ViewHolder) swipedView.getTag();
                                if (swipedHolder.topLayout == v) {
                                    if (swipedHolder.scrollView.getScrollX() > 0) {
                                        return true;
                                    }
                                }
                            }
                            break;
                    }
                    return false;
                }

            });

            holder.topLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Type-4 posts open the news screen; their content must base64-decode to text
                    // with at least two "|"-separated fields, the second being the URL.
                    if (model.getTieType() == 4) {
                        Intent intent = new Intent(MyTopic.this, NewsInvitation.class);
                        String[] infos = AppUtil.base64Decode(model.getContent()).split("\\|");
                        intent.putExtra("url", infos[1]);
                        intent.putExtra("reply", model.getReplyCount());
                        intent.putExtra("discuzId", model.getDiscuzId());
                        intent.putExtra("topicId", model.getTopicId());
                        intent.putExtra("title", model.getTitle());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MyTopic.this, InvitationDetail.class);
                        intent.putExtra("discuz_id", model.getDiscuzId());
                        intent.putExtra("tie_id", model.getTopicId());
                        startActivity(intent);
                    }
                }
            });

            // The model is stored on the panel so the delete handler reads the model currently
            // bound to this recycled view.
            holder.rightLayout.setTag(model);

            /**
             * 删除
             */
            holder.rightLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Removes the row from the UI first and deletes the cached copy on a pool
                    // thread, matched by fuid and lastId, then sends the server delete.
                    final TopicItemModel clickModel = (TopicItemModel) v.getTag();
                    topicList.remove(clickModel);
                    PullAdapter.this.notifyDataSetChanged();
                    ThreadPool.getInstance().execute(new Runnable() {

                        @Override
                        public void run() {
                            db.deleteByWhere(TopicItemModel.class, "fuid=" + userId
                                    + " and lastId=" + clickModel.getLastId());
                        }
                    });

                    deleteTopic(clickModel.getLastId());
                }
            });

            holder.name.setText(model.getTitle());
            holder.date.setText(AppUtil.formatRelativeTime(MyTopic.this, model.getDateline(), false));
            ImageLoader.getInstance().displayImage(model.getDiscuzIcon(), holder.icon);
            if (editMode) {
                holder.date.setVisibility(View.GONE);
                holder.operIcon.setVisibility(View.VISIBLE);
                // The icon reflects the model's editable flag, which the click below toggles.
                if (model.isEditable()) {
                    holder.operIcon.setImageResource(R.drawable.unfollow_enable);
                } else {
                    holder.operIcon.setImageResource(R.drawable.refresh_success);
                }
                holder.operIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Toggling keeps the flag, the icon and selectedIds in step: the row is
                        // removed from the selection when it becomes non-editable and added when
                        // it becomes editable.
                        if (model.isEditable()) {
                            model.setEditable(false);
                            ((ImageView) v).setImageResource(R.drawable.refresh_success);
                            selectedIds.delete(model.getLastId());
                        } else {
                            model.setEditable(true);
                            ((ImageView) v).setImageResource(R.drawable.unfollow_enable);
                            selectedIds.put(model.getLastId(), model.getLastId());
                        }
                    }
                });
            } else {
                holder.date.setVisibility(View.VISIBLE);
                holder.operIcon.setVisibility(View.GONE);
            }
            return convertView;
        }

    }

    @Override
    public void onRefresh() {
        RequestParams params = new RequestParams();
        params.put("flag", "0");
        params.put("msgid", "0");
        params.put("fuid", "" + userId);
        request.pullToRefresh("http://api.example/user/trace/discuz", params);
    }

    @Override
    public void onLastItemVisible() {
        if (request.isNotMore()) {
            footerView.stopLoading("已显示全部内容");
            listView.setOnScrollListener(null);
        } else if (topicList.size() == 0) {
            footerView.stopLoading("已显示全部内容");
            listView.setOnScrollListener(null);
        } else {
            footerView.stopLoading("滑动查看更多");
            listView.setOnScrollListener(footerView);
        }

    }

    static class ViewHolder {
        ImageView icon;
        TextView name;
        TextView date;
        ImageView operIcon;
        RelativeLayout topLayout;
        RelativeLayout rightLayout;
        HorizontalScrollView scrollView;
    }

    /**
     * Connects PagedListRequest results to topicList, the local table and the refresh timestamp.
     */
    class Item1ListRequest extends PagedListRequest {

        public Item1ListRequest(Context context, PagedListRequest.Builder builder) {
            super(context, builder);
        }

        @Override
        protected void onComplete(List dt) {
            // After onDestroy has nulled the list, a late response is dropped here.
            if (topicList == null) {
                return;
            }
            // Recorded on every completed response; onCreate's 24-hour check reads it.
            Prefs.putLong("key.mytopic.last.refresh.time" + userId,
                    System.currentTimeMillis());
            // Any request model other than 3 clears the list and this user's cached rows and saves
            // the new page in their place. Model 3 only appends to the list and leaves the table
            // unchanged.
            if (getReqModel() != 3) {
                topicList.clear();
                db.deleteByWhere(TopicItemModel.class, "fuid=" + userId);
                db.batchSave(dt);
            }
            topicList.addAll(dt);
            pullAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onFaild(String result, int code) {
            super.onFaild(result, code);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
        }
    }

    @Override
    public void onCoverClick() {
        RequestParams params = new RequestParams();
        params.put("flag", "0");
        params.put("lastid", "0");
        params.put("fuid", "" + userId);
        request.firstGet("http://api.example/user/trace/discuz", params);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        // The id comes from getItemId, which returns the adapter position, so it indexes topicList
        // directly.
        TopicItemModel item = (TopicItemModel) topicList.get((int) id);
        if (item.getTieType() == 4) {
            Intent newsIntent = new Intent(this, NewsInvitation.class);
            String[] infos = AppUtil.base64Decode(item.getContent()).split("\\|");
            newsIntent.putExtra("url", infos[1]);
            newsIntent.putExtra("reply", item.getReplyCount());
            newsIntent.putExtra("discuzId", item.getDiscuzId());
            newsIntent.putExtra("topicId", item.getTopicId());
            newsIntent.putExtra("title", item.getTitle());
            startActivity(newsIntent);
        } else {
            Intent detail = new Intent(this, InvitationDetail.class);
            detail.putExtra("discuz_id", item.getDiscuzId());
            detail.putExtra("tie_id", item.getTopicId());
            startActivity(detail);
        }
    }

    /**
     * Sends the server delete for the row's lastId, authenticated with the cookie store from
     * Global; the caller has already updated the list and local table.
     */
    final void deleteTopic(int tid) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("id", "" + tid);
        httpClient.setCookieStore(Global.get().getCookie());
        httpClient.post("http://api.example/user/trace/delete_topic", params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    response.getInt("ret");
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // The list is nulled so request callbacks that arrive later return early in onComplete.
        super.onDestroy();
        if (topicList != null) {
            topicList.clear();
            topicList = null;
        }
        ViewUtil.recycleView(listView);
        System.gc();
    }

    @Override
    public void onBackPressed() {
        // Sets RESULT_OK for the calling activity before the default back handling runs.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
        finish();
    }

    class Item1DataAdapter implements ListRequest.JsonAdapter {

        @Override
        public List adapter(JSONObject response) {
            List dt = new ArrayList();
            try {
                JSONArray jarray = response.getJSONArray("result");
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject json = jarray.getJSONObject(i);
                    TopicItemModel item = new TopicItemModel();
                    item.setLastId(json.getInt("lastid"));
                    item.setDiscuzId(json.getInt("discuz_id"));
                    item.setDiscuzName(json.getString("discuz_name"));
                    item.setDiscuzIcon(json.getString("discuz_icon"));
                    item.setType(json.getInt("type"));
                    item.setTitle(json.getString("title"));
                    item.setExtras(json.getInt("extras"));
                    item.setDateline(json.getLong("dateline"));
                    item.setTopicId(json.getInt("topic_id"));
                    item.setFuid(userId);
                    // The post's type, reply count and content come from the nested topic_info
                    // object; a missing key throws and ends parsing.
                    JSONObject topicJson = json.getJSONObject("topic_info");
                    item.setTieType(topicJson.getInt("tietype"));
                    item.setReplyCount(topicJson.getInt("reply_num"));
                    item.setContent(topicJson.getString("content"));
                    dt.add(item);
                }
                return dt;
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.log(e);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log(e);
            }
            return dt;
        }
    }

    @Override
    public void onFooterViewClick() {
        if (topicList.size() == 0) {
            footerView.stopLoading("已显示全部内容");
            listView.setOnScrollListener(null);
        } else {
            TopicItemModel mode = (TopicItemModel) topicList.get(topicList.size() - 1);
            int lastId = mode.getLastId();
            if (lastId > 0) {
                RequestParams params = new RequestParams();
                params.put("flag", "1");
                params.put("lastid", "" + mode.getLastId());
                params.put("fuid", "" + userId);
                request.loadMore("http://api.example/user/trace/discuz", params);
            }
        }
    }

}
