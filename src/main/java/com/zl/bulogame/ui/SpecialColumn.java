/*
 * Shows the nutrition column's labels in a sticky-header grid, first from the local cache and then
 * from the server. onCreate builds the views and starts a pool-thread cache read. Its result
 * reaches MyHandler as message 10 on the main thread, which shows any cached rows and then starts
 * the HTTP request. HttpHandler parses the reply into items through parseServerResponse, then done
 * calls firstGet to save, redraw or show failure, and returns loadState to idle. loadState and
 * responseCode are shared by the activity and both handlers, and the loading cover retries only
 * when idle.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.dao.SpecialColumnDao2;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.SpecialColumnModel;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.ui.adapter.SpecialColumnAdapter;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.widget.CustomActionbar;
import com.zl.bulogame.widget.StickyGridHeadersGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 营养专栏Activity
 */
public class SpecialColumn extends Activity
        implements AdapterView.OnItemClickListener,
        LoadingCover.OnCoverClickListener, CustomActionbar.OnItemClickListener{

    private static final String TAG = SpecialColumn.class.getSimpleName();

    /**
     * Shared singleton client; its cookie store is set again before each request.
     */
    private AsyncHttpClient client;
    /**
     * Static handler objects keep a reference to this activity until release is called in
     * onDestroy.
     */
    private HttpHandler httpHandler;
    MyHandler handler;

    SpecialColumnDao2 repository;

    /**
     * Raw list of SpecialColumnModel given to the adapter; each change to it is followed by
     * buildHeaderPositions and notifyDataSetChanged so the sticky headers match the rows.
     */
    List items;
    private BaseAdapter adapter;
    private CustomActionbar actionBar;
    private LoadingCover loadingCover;
    private StickyGridHeadersGridView gridView;

    //0正在加载 -1空闲
    private int loadState = 0;
    /**
     * -1 means no result yet; otherwise it holds the server's ret value, or 1 after a failed
     * request, and done resets it to -1.
     */
    private int responseCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_column);

        repository = new SpecialColumnDao2(getApplicationContext());
        // Created on the main thread, so messages sent from the pool thread are handled on the UI
        // thread.
        handler = new MyHandler(this);

        client = SingtonAsyncHttpClient.getInstance();
        httpHandler = new HttpHandler(this);

        items = new ArrayList();
        adapter = new SpecialColumnAdapter(getApplicationContext(), items,
                R.layout.special_column_sticky_header, R.layout.special_column_sticky_content);

        actionBar = (CustomActionbar) findViewById(R.id.action_bar);
        actionBar.setTitle("营养专栏");
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setOnItemClickListener(this);

        CustomActionbar.Item item = CustomActionbar.newItem()
                .setIcon(R.drawable.ic_actionbar_more).setFlag("more");
        actionBar.add(item, CustomActionbar.TYPE_DEFAULT);

        gridView = (StickyGridHeadersGridView) findViewById(R.id.sticky_grid);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(adapter);

        loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
        ((RelativeLayout.LayoutParams) loadingCover.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.action_bar);
        loadingCover.setOnCoverClickListener(this);
        loadingCover.onStart();

        // The server request starts only after this cache read, from MyHandler, so cached rows can
        // appear first.
        loadDataFromCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Nulls the activity in the HTTP handler so a response arriving after destruction is
        // ignored.
        httpHandler.release();
        handler.release();
    }

    @Override
    public void onCoverClick() {
        // Clicks while a request is running (state 0) are ignored.
        if (loadState == -1) {
            loadState = 0;
            loadingCover.onStart();

            loadDataFromServer();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getApplicationContext(), SpecialColumnDetail.class);
        intent.putExtra("tid", ((SpecialColumnModel)items.get(position)).getLabelId());
        intent.putExtra("name", ((SpecialColumnModel) items.get(position)).getLabelName());
        startActivity(intent);

        Logger.log(TAG, ((SpecialColumnModel)items.get(position)).getLabelName());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch that reaches the activity itself.
        return true;
    }

    private void loadDataFromCache() {
        // findAll runs off the main thread; the list comes back as message 10, the only code
        // MyHandler handles.
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List list = repository.findAll();

                Message message = handler.obtainMessage(10);
                message.obj = list;

                message.sendToTarget();
            }
        });
    }

    private void loadDataFromServer() {
        if (!AppUtil.isNetworkAvailable(this)) {
            // Only the first load (state 0) shows the failed cover; setting -1 afterwards lets a
            // cover click retry.
            switch (loadState) {
                case 0:
                    loadingCover.onFailed();
                    break;
            }

            loadState = -1;
        } else {
            client.setCookieStore(Global.get().getCookie());
            client.get("http://api.example/essence_recommend/get_all_list_v2", httpHandler);

            Logger.log(TAG, "url = http://api.example/essence_recommend/get_all_list_v2");
        }
    }

    /**
     * Chooses the outcome from responseCode: 0 saves to cache and redraws, 2 and 4 leave the
     * screen as it is, and anything else, including the 1 set by onFailure, shows the failed
     * cover.
     */
    private void firstGet() {
        switch (responseCode) {
            case 0:
                saveData2Cache();
                ((SpecialColumnAdapter)adapter).buildHeaderPositions();
                adapter.notifyDataSetChanged();

                loadingCover.onFinish();
                break;
            case 2:
            case 4:
                break;
            default:
                loadingCover.onFailed();
                break;
        }
    }

    /**
     * Flattens categories into one label list: two categories with 3 and 2 labels give 5 models,
     * each repeating its category's id and name. items is replaced only when ret is 0, so cached
     * rows stay otherwise. A missing key throws JSONException, which onSuccess sends to onFailure.
     */
    private void parseServerResponse(JSONObject response) throws JSONException {
        String msg = response.getString("msg");
        responseCode = response.getInt("ret");

        Logger.log(TAG, "健康专栏服务器reqStatus = " + responseCode);
        Logger.log(TAG, "健康专栏服务器msg = " + msg);

        if (responseCode == 0) {
            JSONObject jsonResult = response.getJSONObject("result");
            JSONArray labels = jsonResult.getJSONArray("tag_cat_list");
            List list = new ArrayList();

            for (int i=0; i<labels.length(); i++) {
                JSONObject rowData = labels.getJSONObject(i);
                JSONArray rowDataItems = rowData.getJSONArray("list");

                for (int j=0; j<rowDataItems.length(); j++) {
                    JSONObject itemObject = rowDataItems.getJSONObject(j);
                    SpecialColumnModel model = new SpecialColumnModel();
                    model.setCategoryId(rowData.getInt("cat_id"));
                    model.setCategoryName(rowData.getString("cat_name"));
                    model.setLabelId(itemObject.getInt("id"));
                    model.setLabelName(itemObject.getString("tag_name"));

                    list.add(model);
                }
            }

            items.clear();
            items.addAll(list);
        }
    }

    /**
     * Deleting before saving makes the cache hold exactly the current items.
     */
    private void saveData2Cache() {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                repository.deleteAll();
                repository.saveAll(items);
            }
        });
    }

    private static class HttpHandler extends JsonHttpResponseHandler {

        private SpecialColumn activity;

        public HttpHandler(SpecialColumn activity) {
            this.activity = activity;
        }

        public void release() {
            activity = null;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if (activity == null)
                return;

            try {
                // The body is parsed only during the first load; done still runs afterwards in
                // every case.
                switch (activity.loadState) {
                    case 0:
                        activity.parseServerResponse(response);
                        break;
                }
                done();
            } catch (Exception e) {
                Logger.log(e);
                // Treats a parse error like a network failure, so responseCode becomes 1 and the
                // cover shows failure.
                onFailure(e, "");
            }
        }

        @Override
        public void onFailure(Throwable throwable, String s) {
            Logger.log(throwable);
            if (activity != null) {
                activity.responseCode = 1;
                done();
            }
        }

        // Runs at the end of onSuccess and onFailure: loopj 1.4.4 calls onFinish before the
        // parsed JSON arrives.
        void done() {
            if (activity == null)
                return;

            switch (activity.loadState) {
                case 0:
                    activity.firstGet();
                    break;
            }

            // Back to idle with no stored result, ready for the next cover click.
            activity.loadState = -1;
            activity.responseCode = -1;
        }
    }

    static class MyHandler extends Handler {

        private SpecialColumn activity;

        public MyHandler(SpecialColumn activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 10:
                    List items = (List) msg.obj;
                    activity.items.addAll(items);

                    // With an empty cache the cover keeps loading until the server reply arrives.
                    if (activity.items.size() > 0) {
                        ((SpecialColumnAdapter)activity.adapter).buildHeaderPositions();
                        activity.adapter.notifyDataSetChanged();
                        activity.loadingCover.onFinish();
                    }

                    // Always follows the cache read, whether or not the cache held rows.
                    activity.loadDataFromServer();
                    break;
            }
        }

        public void release() {
            new WeakReference<SpecialColumn>(activity);
        }
    }

    @Override
    public void onItemClick(CustomActionbar.Item item) {
        // "more" is the flag of the only item added to the action bar in onCreate.
        if (item.getFlag().equals("more")) {
            Intent intent = new Intent(SpecialColumn.this, More.class);
            startActivity(intent);
        }
    }
}
