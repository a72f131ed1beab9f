/*
 * Shows one column's list of recommended items, first from a local cache and then from a paged
 * server request, with pull-to-refresh and tap-to-load-more. initView either rebuilds the list
 * from dataList or starts a cache load, and the cache load falls back to the server when it finds
 * nothing. Every server reply passes through responseHandler, which puts the new batch in dataList
 * and hands it to initDataFinish. dataList holds only the latest batch, which initDataFinish
 * appends to the adapter. refreshMode and currentPage record which request is in flight, so
 * overlapping loads are refused.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.zl.bulogame.dao.SpecialColumnDao;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.SpecialColumnDetailModel;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.LoadMoreAdapter;
import com.zl.bulogame.util.ViewHolder;
import com.zl.bulogame.widget.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Must be attached to a SecondaryActivity, because onAttach casts the host and initDataFinish
 * reads its status field.
 */
public class SecondaryFragment extends Fragment implements View.OnClickListener, PullToRefreshListView.OnRefreshListener {

    private View rootView;
    PullToRefreshListView listView;
    private FooterView footerView;
    private LoadingCover loadingCover;
    LoadMoreAdapter adapter;
    private AsyncHttpClient httpClient;
    SpecialColumnDao cacheDao;
    private SecondaryActivity secondaryActivity;
    int columnId;
    /**
     * Set by initDataFinish when a batch arrives that is empty or is not a multiple of ten items;
     * while set, load-more taps are ignored.
     */
    private boolean noMoreData;
    DisplayImageOptions imageOptions;
    ArrayList dataList = new ArrayList();// 缓存服务器回调的数据
    int refreshMode = 3;// 1 下拉刷新，2 加载更多，3 空闲
    /**
     * Zero-based page sent to the server; raised before a load-more and lowered again if that
     * request fails.
     */
    private int currentPage = 0;


    /**
     * One handler serves every server request, so it can tell requests apart only by refreshMode.
     */
    private JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(int statusCode, JSONObject response) {
            if (response != null) {
                try {
                    // The previous batch is dropped before parsing, so a reply with a non-zero ret
                    // leaves dataList empty and initDataFinish appends nothing.
                    dataList.clear();
                    if (response.getInt("ret") == 0) {
                        JSONArray array = response.getJSONArray("result");
                        dataList = SpecialColumnDetailModel.parseArray(array);
                    }
                    // A pull-to-refresh that returns items replaces what is shown and overwrites
                    // the cache, so the cache ends up holding page zero.
                    if (dataList.size() > 0 && refreshMode == 1) {
                        if (adapter != null)
                            adapter.clear();
                        cacheData(dataList);
                    }
                    initDataFinish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON is handled like a network failure, which also resets
                    // refreshMode to idle.
                    onFailure(e);
                }
            }
        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onFailure(Throwable error) {
            if (refreshMode == 1)
                listView.onRefreshFail();
            else if (refreshMode == 2) {
                // Undoes the increment made in onClick, so the next load-more asks for the same
                // page again.
                currentPage--;
                listView.onAddMoreFail();
            }
            else if (adapter == null || adapter.getCount() == 0)
                loadingCover.onFailed();
            refreshMode = 3;
        }
    };
    private DisplayImageOptions buildPictureOptions() {
        return new DisplayImageOptions.Builder()
                .resetViewBeforeLoading()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory()
                .cacheOnDisc()
                .showStubImage(R.drawable.ic_load_image_ract_default)
                .showImageOnFail(R.drawable.ic_load_image_ract_fail).showImageForEmptyUri(R.drawable.ic_load_image_ract_fail)
                .build();
    }
    /**
     * The column id travels in the arguments under "tid" so it survives fragment recreation;
     * onCreate reads it back.
     */
    public static Fragment getInstance(int columnId) {
        SecondaryFragment fragment = new SecondaryFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("tid", columnId);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        secondaryActivity = (SecondaryActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        httpClient = new AsyncHttpClient();
        // Requests carry the app-wide cookie store taken from Global.
        httpClient.setCookieStore(Global.get().getCookie());
        cacheDao = new SpecialColumnDao(getActivity());
        columnId = getArguments().getInt("tid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.secondary_list_fragment, null);
        initView();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the adapter makes the next initView build a fresh one for the new list view,
        // while the data still in dataList is reused.
        adapter = null;
    }

    private void initView() {
        findViews();
        setListeners();
        imageOptions = buildPictureOptions();
        listView.addFooterView(footerView);
        // Image loading pauses while the list scrolls and while it flings.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, null));
        footerView.startLoading();
        loadingCover.onStart();
        // dataList outlives the view, so when it still has items the list is refilled directly
        // instead of rereading the cache.
        if (dataList.size() == 0)
            loadDataFormCache();
        else
            initDataFinish();
    }

    private void findViews() {
        listView = (PullToRefreshListView)rootView.findViewById(R.id.list);
        footerView = (FooterView) View.inflate(getActivity(), R.layout.footer_view, null);
        loadingCover = (LoadingCover)rootView.findViewById(R.id.layout_loading_cover);
    }

    private void setListeners() {
        listView.setOnRefreshListener(this);
        footerView.setOnClickListener(this);
        loadingCover.setOnClickListener(this);
    }

    private LoadMoreAdapter buildAdater() {
        // The adapter starts with dataList as its items; later batches are added through addAll in
        // initDataFinish.
        return new LoadMoreAdapter(getActivity(), R.layout.special_column_detail_item, dataList) {
            @Override
            protected void convert(ViewHolder helper, Object item) {
                // Narrows the generic item to the model type and forwards it to the typed overload
                // below.
                convert(helper, (SpecialColumnDetailModel) item);
            }

            protected void convert(ViewHolder helper, SpecialColumnDetailModel item) {
                helper.setText(R.id.tv_title, item.getTitle())
                        .setText(R.id.tv_content, item.getDescription())
                        .setText(R.id.tv_date, "发表于 " +AppUtil.formatRelativeTime(getActivity().getApplicationContext(),item.getCtime(),false))
                        .setOnClickListener(R.id.container, SecondaryFragment.this)
                        .setTag(R.id.container, item)
                        .setImage(R.id.iv_picture, item.getImg(), imageOptions);
            }
        };
    }

    @Override
    public void onRefresh() {
        // Ignored while any load is running; otherwise the list restarts from page zero.
        if (!isLoading()) {
            refreshMode = 1;
            currentPage = 0;
            loadDataFromServer();
        }
    }

    @Override
    public void onClick(View v) {
        // Load-more tap: skipped once the end is reached or while a request is in flight.
        if (v.getId() == R.id.layout_loading) {
            if (!noMoreData && !isLoading()) {
                currentPage++;
                refreshMode = 2;
                footerView.startLoading();
                loadDataFromServer();
            }
        } else if (v.getId() == R.id.container) {
            SpecialColumnDetailModel model = (SpecialColumnDetailModel) v.getTag();

            Intent intent = new Intent();

            if (model.getType() == 2) {
                intent.setClass(getActivity(), NewsDetail.class);
                intent.putExtra("url", model.getRecommendaddr());
            } else {
                // recommendaddr is expected to hold two numbers joined by "||" or "-". For
                // example, "12||345" becomes "12-345", splits into ["12","345"], and gives
                // discuz_id 12 and tie_id 345. Fewer than two parts, or non-numeric text, makes
                // this throw.
                String []  arrays = model.getRecommendaddr().replace("||", "-").split("-");
                intent.setClass(getActivity(),InvitationDetail.class);
                intent.putExtra("tie_id",Integer.valueOf(arrays[1]));
                intent.putExtra("discuz_id", Integer.valueOf(arrays[0]));
            }
            startActivity(intent);
        }
        else if (v == loadingCover) {
            loadingCover.onStart();
            loadDataFromServer();
        }
    }


    /**
     * Binds the latest batch to the list and updates the footer, cover and refresh state. The
     * first call builds the adapter over dataList; later calls append dataList when it is
     * non-empty.
     */
    final void initDataFinish() {
        if (adapter == null) {
            adapter = buildAdater();
            listView.setAdapter(adapter);
        } else {
            if (dataList.size() > 0)
                adapter.addAll(dataList);
        }
        if (adapter.getCount() > 0) {
            loadingCover.onFinish();
            // Ten items count as a full batch: 10 or 20 items leave more to load, while 7 or 0
            // items mark the end.
            if (dataList.size() == 0 || dataList.size() % 10 != 0) {
                noMoreData = true;
                footerView.stopLoading("已显示全部内容");
            } else {
                noMoreData = false;
                footerView.stopLoading("滑动查看更多");
            }
            // With host status 2 or 3 the pull-refresh ends here and the fragment goes idle; for
            // any other status autoRefresh is started and the mode is set to 1, so isLoading
            // refuses other loads.
            if (secondaryActivity.status == 3 || secondaryActivity.status == 2) {
                listView.onRefreshSuccess();
                refreshMode = 3;
            } else {
                listView.autoRefresh();
                refreshMode = 1;
            }
        } else {

            // Nothing to show: the cover displays its empty state and becomes tappable, so a tap
            // reloads through onClick.
            loadingCover.onDataEmpty();
            loadingCover.setClickable(true);
        }
    }

    /**
     * Reads this column's cached rows on a pool thread, then chooses on the UI thread between
     * showing them and asking the server.
     */
    private void loadDataFormCache() {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                dataList.clear();
                dataList = cacheDao.loadByTag(columnId);
                Activity activity = getActivity();
                // The fragment may have been detached while the query ran; in that case no UI work
                // is posted.
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dataList.size() == 0)
                            loadDataFromServer();
                        else
                            initDataFinish();
                    }
                });
            }
        });
    }
    final  void   loadDataFromServer() {
        // Requests page currentPage of this column; the reply goes to responseHandler.
        String url = String.format("http://api.example/index.php/essence_recommend/get_recommend_list_by_tag?tid=%s&page=%s",columnId,currentPage);
        httpClient.get(url,responseHandler);
    }

    /**
     * Runs off the UI thread: clearAll empties the cache through the DAO, and then the list is
     * saved under this column's tag.
     */
    final void cacheData(final ArrayList list) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                cacheDao.clearAll();
                cacheDao.saveWithTag(list, columnId);
            }
        });
    }
    private boolean isLoading() {
        // Any mode other than 3 (idle) counts as a request in flight.
        return refreshMode != 3;
    }
}
