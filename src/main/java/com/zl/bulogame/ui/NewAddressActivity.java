/*
 * Lets the user pick a province, then a city, then a county from one list and returns the chosen
 * names to the caller. Each level is read first from the ProvinceDao cache by parent id, and
 * fetched from the server only when the cache has nothing; fetched rows are saved to that cache.
 * Two fields are shared state: level picks which of the three lists the adapter shows, and
 * loadState marks a request in flight. Item clicks at the first two levels and the cover retry
 * check loadState, and HttpHandler's done() resets it to -1. List refreshes go through MyHandler
 * message 1.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.dao.ProvinceDao;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.ProvinceInfo;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增地址界面
 */
public class NewAddressActivity extends BaseActionBarActivity implements
        AdapterView.OnItemClickListener, LoadingCover.OnCoverClickListener {
    private static final String logTag = NewAddressActivity.class
            .getSimpleName();

    private PullToRefreshListView addressListView;
    private LayoutInflater layoutInflater;

    private MyAdapter adapter;
    private MyHandler myHandler;
    private HttpHandler httpHandler;
    private AsyncHttpClient httpClient;
    private LoadingCover loadingCover;
    private OfflineView offlineView;
    private LinearLayout progressLayout;
    private LinearLayout addressLayout;
    private TextView addressText;
    /**
     * The four raw lists hold ProvinceInfo objects; only the one matching level is shown.
     */
    List provinces;
    List cities;
    List counties;
    /**
     * Scratch buffer reused by each parse before its rows are copied into the list for the current
     * loadState.
     */
    List parsedProvinces;
    private int level;// 0:none 1:first level 2:second level 3:third level
    private int parentId;// 选中项的id，作为下一级请求的pid
    private int loadState = -1;// -1:end，1:load provinces 2:load cities 3:load
    // counties
    private String addressPath = "";
    /**
     * These three names become the result extras; for a municipality cityName stays empty.
     */
    private String provinceName = "";
    private String cityName = "";
    private String countyName = "";
    /**
     * Holds rows for every level, keyed by parent id, so later visits can skip the network.
     */
    private ProvinceDao provinceCache;

    /**
     * Static so a pending message does not hold the activity by itself; the reference is dropped
     * in release().
     */
    private static class MyHandler extends Handler {
        private NewAddressActivity activity;

        public MyHandler(NewAddressActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                        activity.adapter.notifyDataSetChanged();
                        break;

                    default:
                        break;
                }
            }
        }

        /**
         * Called from onDestroy so messages handled afterwards do nothing instead of touching a
         * destroyed adapter.
         */
        public void release() {
            activity = null;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_address);
        init();
        initView();

        // A non-empty province cache shows level 1 at once with no request and no loading cover.
        List provinceCacheList = provinceCache.getAllProvinces();
        if (provinceCacheList != null && provinceCacheList.size() > 0) {
            level = 1;
            provinces.clear();
            provinces.addAll(provinceCacheList);
            myHandler.sendEmptyMessage(1);
        } else {
            // Only starts a request when none is running; done() later clears loadState.
            if (loadState == -1) {
                loadState = 1;
                loadingCover.onStart();
                loadDataFromServer();
            }
        }
    }

    private void init() {
        layoutInflater = getLayoutInflater();
        actionBar.setTitle("所在地址");
        httpClient = SingtonAsyncHttpClient.getInstance();
        httpHandler = new HttpHandler(this);
        myHandler = new MyHandler(this);
        provinces = new ArrayList();
        cities = new ArrayList();
        counties = new ArrayList();
        parsedProvinces = new ArrayList();
        provinceCache = new ProvinceDao(getApplicationContext());
    }

    private void initView() {
        addressListView = (PullToRefreshListView) findViewById(R.id.list_address);
        adapter = new MyAdapter();
        addressListView.setAdapter(adapter);
        addressLayout = (LinearLayout) findViewById(R.id.ll_address);
        addressText = (TextView) findViewById(R.id.tv_address);
        addressLayout.setVisibility(View.GONE);
        addressListView.setOnItemClickListener(this);
        loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
        loadingCover.setOnCoverClickListener(this);
        offlineView = (OfflineView) findViewById(R.id.alert_offline_dialog);
        progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
        // An empty listener still makes the progress overlay clickable, so taps on it are consumed
        // by it rather than passed on.
        progressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both handlers drop their activity reference, so responses or messages arriving after
        // destroy are ignored.
        myHandler.release();
        httpHandler.release();
    }

    /**
     * Counts and rows follow level; at level 0 getCount is 0, so getView is never asked for a row
     * while province would stay null.
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            int count = 0;
            switch (level) {
                case 1:
                    count = provinces.size();
                    break;
                case 2:
                    count = cities.size();
                    break;
                case 3:
                    count = counties.size();
                    break;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            TextView nameView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            ProvinceInfo province = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.new_address_item,
                        null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            // Reuses the row's cached ViewHolder when convertView is recycled, and reads the row
            // from the list that matches level.
            switch (level) {
                case 1:
                    province = (ProvinceInfo) provinces.get(position);
                    break;
                case 2:
                    province = (ProvinceInfo) cities.get(position);
                    break;
                case 3:
                    province = (ProvinceInfo) counties.get(position);
                    break;
            }
            holder.nameView.setText(province.getName());
            return convertView;
        }
    }

    /**
     * Must be called with loadState already set to 1, 2 or 3; it sets level to match before the
     * reply arrives, so the list switches to the new level at once.
     */
    private void loadDataFromServer() {
        boolean networkAvailable = AppUtil
                .isNetworkAvailable(getApplicationContext());
        // 无网络判断
        if (!networkAvailable) {
            // Offline: undo the visible state for the level being loaded and reset loadState so
            // the user can tap again. level itself is not changed here.
            switch (loadState) {
                case 1:
                    loadingCover.onFailed();
                    Toast.makeText(getApplicationContext(), "网络不给力额..", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "网络不给力额..", Toast.LENGTH_SHORT).show();
                    provinces.clear();
                    myHandler.sendEmptyMessage(1);
                    break;
                case 3:
                    progressLayout.setVisibility(View.GONE);

                    // These are the four remapped ids set in onItemClick for municipalities, where
                    // the county load started straight from the province list.
                    if (parentId == 215 || parentId == 234 || parentId == 2464
                            || parentId == 1022) {
                        provinces.clear();
                        myHandler.sendEmptyMessage(1);
                    } else {
                        cities.clear();
                        myHandler.sendEmptyMessage(1);
                    }
                    break;
            }
            // Without this reset every later click and cover retry would be ignored.
            loadState = -1;
            return;
        }
        String url = "http://api.example/index.php/mall/shop/getProvince";
        // Provinces use type=1; cities and counties both use type=2 with the selected item's id as
        // pid, e.g. pid=215 after the remap for the first municipality.
        switch (loadState) {
            case 1:
                level = 1;
                url += "?type=1";
                break;
            case 2:
                level = 2;
                url += "?type=2&pid=" + parentId;
                break;
            case 3:
                level = 3;
                url += "?type=2&pid=" + parentId;
                break;
        }
        // The reply goes to httpHandler, whose onSuccess feeds parseRequestResult and then done().
        httpClient.get(url, httpHandler);
        Logger.log(logTag, "url:" + url);
    }

    // 解析请求到的数据
    public void parseRequestResult(JSONArray result) {
        // A null array changes nothing; an empty array still clears the target list below, so an
        // empty level is shown.
        if (result != null) {
            parsedProvinces.clear();
            for (int i = 0; i < result.length(); i++) {
                // Each row is tagged with the current level as type and parentId as pid, so
                // getByParentId(parentId) finds it next time. Rows that fail to parse are skipped
                // and the rest are kept.
                ProvinceInfo cityInfo = new ProvinceInfo();
                try {
                    JSONObject object = result.getJSONObject(i);
                    cityInfo.setName(object.getString("name"));
                    cityInfo.setCityId(object.getInt("id"));
                    cityInfo.setType(level);
                    cityInfo.setPid(parentId);
                    parsedProvinces.add(cityInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Nothing is cached when no row parsed, so the next visit asks the server again.
            if (parsedProvinces != null && parsedProvinces.size() > 0) {
                // 顺便也保存数据了
                provinceCache.saveAll(parsedProvinces);
            }

            // loadState still holds the value set before the request, since done() runs only after
            // this method returns.
            switch (loadState) {
                case 1:
                    provinces.clear();
                    provinces.addAll(parsedProvinces);
                    break;
                case 2:
                    cities.clear();
                    cities.addAll(parsedProvinces);
                    break;
                case 3:
                    counties.clear();
                    counties.addAll(parsedProvinces);
                    break;
            }
            myHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Static with a releasable activity reference, like MyHandler; one instance serves every
     * request, so resultCode and message carry over between calls.
     */
    private static class HttpHandler extends JsonHttpResponseHandler {
        private NewAddressActivity activity;
        /**
         * Starts at -1 and is reset to -1 on failure; done() finishes the province cover only when
         * it is 0.
         */
        int resultCode = -1;
        String message;

        public HttpHandler(NewAddressActivity activity) {
            this.activity = activity;
        }

        public void release() {
            activity = null;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              JSONObject response) {
            if (activity != null) {
                try {
                    // A reply without ret or msg throws and is handled as a failure; message then
                    // keeps its previous value.
                    resultCode = response.getInt("ret");
                    message = response.getString("msg");
                    Logger.log(logTag, "response:" + response);
                    // Only ret 0 is parsed; any other code leaves the lists as they were and
                    // done() then skips the cover finish.
                    switch (resultCode) {
                        case 0:
                            JSONArray result = response.getJSONArray("result");
                            activity.parseRequestResult(result);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // onFailure calls done() itself, and onSuccess calls it again below; by then
                    // loadState is -1, so that second call only sets -1 again.
                    onFailure(e, message);
                }
            }
            done();
        }

        @Override
        public void onFailure(Throwable e, String response) {
            // The failure path clears the list for the level being loaded and refreshes, so the
            // user sees an empty list rather than stale rows.
            super.onFailure(e, response);
            // Makes done() leave the province cover in its failed state instead of finishing it.
            resultCode = -1;
            if (activity != null) {
                switch (activity.loadState) {
                    case 1:
                        activity.loadingCover.onFailed();
                        activity.level = 0;
                        break;
                    case 2:
                        activity.progressLayout.setVisibility(View.GONE);
                        activity.cities.clear();
                        activity.myHandler.sendEmptyMessage(1);
                        break;
                    case 3:
                        activity.progressLayout.setVisibility(View.GONE);
                        activity.counties.clear();
                        activity.myHandler.sendEmptyMessage(1);
                        break;
                }
            }
            done();
        }

        // async-http 1.4.4 calls onFinish before onSuccess/onFailure; this runs after them instead
        void done() {
            // Closes the loading UI for the request that just ended.
            if (activity != null) {
                switch (activity.loadState) {
                    case 1:
                        // At the province level the cover is dismissed only on a successful ret of
                        // 0; otherwise it stays up so the user can tap it to retry.
                        switch (resultCode) {
                            case 0:
                                activity.loadingCover.onFinish();
                                break;
                        }
                        break;
                    case 2:
                        activity.progressLayout.setVisibility(View.GONE);
                        break;
                    case 3:
                        activity.progressLayout.setVisibility(View.GONE);
                        break;
                }
                // This ends the in-flight state set in onItemClick or onCreate.
                activity.loadState = -1;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        ProvinceInfo province = null;
        switch (level) {
            case 1:
                if (loadState == -1) {
                    // The id is the adapter position from getItemId, so it indexes the current
                    // list directly.
                    province = (ProvinceInfo) provinces.get((int) id);
                    parentId = province.getCityId();

                    // For these four ids the city level is skipped: addressPath is replaced with
                    // the name from the comment and parentId is swapped for another id that is
                    // used as the parent of the county list.
                    if (parentId == 182 || parentId == 183 || parentId == 203
                            || parentId == 190) {// 直辖市
                        if (parentId == 182) {// 北京市
                            addressPath = "北京市 ";
                            parentId = 215;
                        } else if (parentId == 183) {// 天津市
                            addressPath = "天津市 ";
                            parentId = 234;
                        } else if (parentId == 203) {// 重庆市
                            addressPath = "重庆市 ";
                            parentId = 2464;
                        } else if (parentId == 190) {// 上海市
                            addressPath = "上海市 ";
                            parentId = 1022;
                        }
                        // The municipality name goes into provinceName with its trailing space,
                        // and cityName stays empty.
                        addressLayout.setVisibility(View.VISIBLE);
                        addressText.setText(addressPath);
                        provinceName = addressPath;
                        // Cached counties jump straight to level 3; otherwise a level 3 request
                        // starts and its offline path checks these same remapped ids.
                        List countyCacheList = provinceCache
                                .getByParentId(parentId);
                        if (countyCacheList != null
                                && countyCacheList.size() > 0) {
                            level = 3;
                            counties.clear();
                            counties.addAll(countyCacheList);
                            myHandler.sendEmptyMessage(1);
                        } else {
                            progressLayout.setVisibility(View.VISIBLE);
                            loadState = 3;
                            loadDataFromServer();
                        }
                        return;
                    }

                    // addressPath grows by appending names, e.g. province A gives "A ", city B
                    // makes it "A B ", and county C makes it "A B C".
                    addressPath += province.getName() + " ";
                    addressLayout.setVisibility(View.VISIBLE);
                    addressText.setText(addressPath);
                    provinceName = province.getName();
                    // The chosen province's id is the parent key for its cities in both the cache
                    // and the request.
                    List cityCacheList = provinceCache.getByParentId(parentId);
                    if (cityCacheList != null && cityCacheList.size() > 0) {
                        level = 2;
                        cities.clear();
                        cities.addAll(cityCacheList);
                        myHandler.sendEmptyMessage(1);
                    } else {
                        loadState = 2;
                        progressLayout.setVisibility(View.VISIBLE);
                        loadDataFromServer();
                    }
                }
                break;
            case 2:
                if (loadState == -1) {
                    // The city's id becomes parentId, so the county rows fetched next are cached
                    // under it.
                    province = (ProvinceInfo) cities.get((int) id);
                    addressPath += province.getName() + " ";
                    parentId = province.getCityId();
                    addressText.setText(addressPath);
                    cityName = province.getName();
                    List countyCacheList = provinceCache.getByParentId(parentId);
                    if (countyCacheList != null && countyCacheList.size() > 0) {
                        level = 3;
                        counties.clear();
                        counties.addAll(countyCacheList);
                        myHandler.sendEmptyMessage(1);
                    } else {
                        progressLayout.setVisibility(View.VISIBLE);
                        loadState = 3;
                        loadDataFromServer();
                    }
                }
                break;
            case 3:
                // A county tap ends the activity even when a request is in flight; countyName is
                // only updated when none is.
                if (loadState == -1) {
                    province = (ProvinceInfo) counties.get((int) id);
                    countyName = province.getName();
                    addressPath += countyName;
                }
                // Returns the three names with result code 100 as extras "province", "city" and
                // "county".
                Intent intent = new Intent();
                intent.putExtra("province", provinceName);
                intent.putExtra("city", cityName);
                intent.putExtra("county", countyName);
                setResult(100, intent);
                finish();
                break;
        }
    }

    @Override
    public void onCoverClick() {
        // Tapping the loading cover retries the province load only when no request is running.
        if (loadState == -1) {
            loadState = 1;
            loadingCover.onStart();
            loadDataFromServer();
        }
    }
}
