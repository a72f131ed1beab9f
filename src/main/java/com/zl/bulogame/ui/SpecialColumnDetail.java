/*
 * Shows a paged list of recommended posts for the label id passed in as "tid", titled with the
 * passed "name". Every request goes through loadDataFromServer, whose page depends on loadState:
 * first load, pull-to-refresh, load-more from the footer, or idle. HttpHandler puts the fetched
 * page into pageItems and merges it into items. acquireDataFinish then updates adapter, footer and
 * cover, and checkPullToRefresh closes the refresh header. Finally done clears pageItems and
 * returns to idle, so each new trigger (cover, footer, pull) starts only from the idle state.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.SpecialColumnDetailModel;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.LoadMoreAdapter;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.ViewHolder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 营养专栏子项Activity
 */
public class SpecialColumnDetail extends BaseActionBarActivity
        implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener, FooterView.OnFooterViewClickListener,
        LoadingCover.OnCoverClickListener {

    private static final String TAG = SpecialColumnDetail.class.getSimpleName();

    private PullToRefreshListView listView;
    private LoadingCover loadingCover;
    private LoadMoreAdapter adapter;
    private FooterView footerView;
    private AsyncHttpClient client;
    private HttpHandler httpHandler;
    /**
     * Zero-based page index: reset to 0 on first load and refresh, incremented for load-more and
     * decremented again if that request fails, so a retry asks for the same page.
     */
    private int page;
    private QuickNavigateWidget quickNavigate;
    private int categoryId;

    DisplayImageOptions displayOptions;
    //屏幕的宽度
    int screenWidth;

    /**
     * Holds only the page just fetched; cleared in done after every response.
     */
    private ArrayList<SpecialColumnDetailModel> pageItems;
    /**
     * All rows shown so far; the adapter is cleared and refilled from it after each successful
     * response.
     */
    private ArrayList<SpecialColumnDetailModel> items;

    //0首次加载 1下拉刷新 2加载更多 -1空闲
    private int loadState = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_column_detail);

        // Defaults to 0 when no "tid" extra is present.
        categoryId = getIntent().getIntExtra("tid", 0);
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        items = new ArrayList();
        pageItems = new ArrayList();
        adapter = buildAdater();

        client = SingtonAsyncHttpClient.getInstance();
        // Cookies are set once here; every page request in this screen reuses the shared client.
        client.setCookieStore(Global.get().getCookie());
        httpHandler = new HttpHandler(this);

        displayOptions = buildPictureOptions();
        actionBar.setTitle(getIntent().getStringExtra("name"));
        footerView = (FooterView) getLayoutInflater().inflate(R.layout.footer_view, null);
        footerView.setOnFooterViewListener(this);

        listView = (PullToRefreshListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.getRefreshableView().addFooterView(footerView);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(footerView);

        quickNavigate = (QuickNavigateWidget) getLayoutInflater().inflate(R.layout.quick_navigate, null);

        loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
        loadingCover.setOnCoverClickListener(this);
        loadingCover.onStart();
        loadDataFromServer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A response arriving after destruction finds no activity and is ignored.
        httpHandler.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_quick_navigate:
                // Toggles the quick-navigate popup inflated in onCreate.
                if (!quickNavigate.isShowing()) {
                    quickNavigate.show(SpecialColumnDetail.this);
                } else {
                    quickNavigate.dismiss();
                }

                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onCoverClick() {
        if (loadState == -1) {
            loadState = 0;
            loadingCover.onStart();

            loadDataFromServer();
        }
    }

    @Override
    public void onFooterViewClick() {
        // Load-more starts only when idle; the page is advanced in loadDataFromServer.
        if (loadState == -1) {
            loadState = 2;
            footerView.startLoading();

            loadDataFromServer();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer row is a list item too, so clicks on it are skipped here; rows are looked up
        // in items by id.
        if (view != footerView) {
            if (items.get((int)id).getType() == 1) {
                if (items.get((int)id).getTieType() == 4) {
                    SpecialColumnDetailModel model = items.get((int)id);
                    // Turns "||" into "-" and splits, so an address like "12||345" gives forum id
                    // 12 at index 0 and post id 345 at index 1.
                    String[] recommendAddr = items.get((int)id).getRecommendaddr().replace("||", "-").split("-");
                    Intent intent = new Intent(getApplicationContext(), NewsInvitation.class);
                    // The decoded content is split on "|" and its second part is passed as the
                    // url.
                    intent.putExtra("url", AppUtil.base64Decode(model.getContent()).split("\\|")[1]);
                    intent.putExtra("reply", model.getTieCount());
                    intent.putExtra("topicId", Integer.valueOf(recommendAddr[1].trim()));
                    intent.putExtra("discuzId", Integer.valueOf(recommendAddr[0].trim()));
                    intent.putExtra("title", model.getTitle());
                    startActivity(intent);
                } else {
                    String[] recommendAddr = items.get((int)id).getRecommendaddr().replace("||", "-").split("-");
                    Intent intent = new Intent(getApplicationContext(), InvitationDetail.class);
                    intent.putExtra("tie_id", Integer.valueOf(recommendAddr[1].trim()));
                    intent.putExtra("discuz_id", Integer.valueOf(recommendAddr[0].trim()));

                    startActivity(intent);
                }
            } else {
                // Rows whose type is not 1 use the address itself as the page url.
                Intent intent = new Intent(getApplicationContext(), NewsDetail.class);
                intent.putExtra("url", items.get((int)id).getRecommendaddr());
                startActivity(intent);
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // A pull made while another request runs starts nothing.
        if (loadState == -1) {
            loadState = 1;

            loadDataFromServer();
        }
    }

    private LoadMoreAdapter buildAdater() {
        return new LoadMoreAdapter<SpecialColumnDetailModel>(getApplicationContext(),  R.layout.special_column_detail_item, items) {
            @Override
            protected void convert(ViewHolder holder, SpecialColumnDetailModel newsModel) {
                ImageView imageView = holder.getView(R.id.iv_picture);
                if (ToastUtil.isNotEmpty(newsModel.getImg())) {
                    // Scales the image size from the model's width and height to the screen width;
                    // rows without an image hide the view.
                    int[] size = AppUtil.calcScaledSize(newsModel.getWidth(), newsModel.getHeight(), screenWidth);

                    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                    layoutParams.width = size[0];
                    layoutParams.height = size[1];

                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }

                holder.setText(R.id.tv_title, newsModel.getTitle())
                        .setText(R.id.tv_content, newsModel.getDescription())
                        .setText(R.id.tv_date, "发表于 " + AppUtil.formatRelativeTime(getApplicationContext().getApplicationContext(), newsModel.getCtime(), false))
                        .setImage(R.id.iv_picture, newsModel.getImg(), displayOptions);
            }
        };
    }

    private DisplayImageOptions buildPictureOptions() {
        // Transparent placeholders for loading, empty and failed images, and
        // resetViewBeforeLoading keeps a recycled row from showing the previous row's picture.
        return new DisplayImageOptions.Builder()
                .resetViewBeforeLoading()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory()
                .cacheOnDisc()
                .showStubImage(R.drawable.transparent_background)
                .showImageForEmptyUri(R.drawable.transparent_background)
                .showImageOnFail(R.drawable.transparent_background)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    private void checkPullToRefresh(int reqStatus) {
        // Acts only for pull-to-refresh; ret 0 and 4 count as success, any other value as failure,
        // and the header is closed in both cases.
        if (loadState == 1) {
            switch (reqStatus) {
                case 0:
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

    private void acquireDataFinish(int reqStatus) {
        // Driven by the server's ret. On 0 the adapter is refilled from items, and a page of fewer
        // than 10 rows (say 7) ends paging by removing the scroll listener; a full page of 10
        // keeps it. 4 means nothing to show, 2 changes nothing, and anything else shows the
        // failure footer and cover.
        switch (reqStatus) {
            case 0:
                adapter.clear();
                adapter.addAll(items);

                if (pageItems.size() < 10) {
                    footerView.stopLoading("已显示全部内容");
                    listView.setOnScrollListener(null);
                } else {
                    footerView.stopLoading("滑动查看更多");
                    listView.setOnScrollListener(footerView);
                }

                loadingCover.onFinish();
                break;
            case 2:
                break;
            case 4:
                footerView.stopLoading("空空如也, 先去别处逛逛吧!");
                listView.setOnScrollListener(null);

                loadingCover.onFinish();
                break;
            default:
                footerView.stopLoading("加载失败，滑动重试");
                loadingCover.onFailed();
                break;
        }
    }

    private void loadDataFromServer() {
        if (!AppUtil.isNetworkAvailable(this)) {
            // Without network each mode gives its own feedback, and idle state allows a retry.
            switch (loadState) {
                case 0:
                    loadingCover.onFailed();
                    break;
                case 1:
                    listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
                    listView.onRefreshComplete();
                    break;
                case 2:
                    footerView.stopLoading("无法检测到可用网络");
                    break;
            }

            loadState = -1;

        } else {
            // Load-more moves to the next page; first load and refresh restart at page 0 and make
            // the footer clickable again.
            if (loadState == 2) {
                page++;
            } else {
                page = 0;
                footerView.setClickable(true);
            }

            String url = "http://api.example/essence_recommend/get_recommend_list_by_tag?tid=" + categoryId + "&page=" + page;
            client.get(url, httpHandler);

            Logger.log(TAG, "url = " + url);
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

    private static class HttpHandler extends JsonHttpResponseHandler {

        private SpecialColumnDetail activity;

        public HttpHandler(SpecialColumnDetail activity) {
            this.activity = activity;
        }

        public void release() {
            activity = null;
        }

        @Override
        public void onSuccess(int arg0, JSONObject response) {
            // Local copy of the reference, so the null check and the following calls see the same
            // object.
            SpecialColumnDetail activity = this.activity;

            try {
                if (null != activity)
                {
                    int reqStatus = response.getInt("ret");
                    String msg = response.getString("msg");

                    Logger.log(TAG, "专栏帖子列表服务器reqStatus = " + reqStatus);
                    Logger.log(TAG, "专栏帖子列表服务器msg = " + msg);

                    if (reqStatus == 0) {
                        JSONArray jsonArray = response.getJSONArray("result");
                        // Added to the cleared buffer, so pageItems holds only this page.
                        activity.pageItems.addAll(SpecialColumnDetailModel.parseArray(jsonArray));

                        // First load and refresh replace the list; load-more appends, and only
                        // when the page is non-empty.
                        if (activity.loadState == 0 || activity.loadState == 1) {
                            activity.items.clear();
                            activity.items.addAll(activity.pageItems);
                        } else if (activity.loadState == 2 && activity.pageItems.size() > 0) {
                            activity.items.addAll(activity.pageItems);
                        }
                    }

                    // The UI updates run before done because both read loadState, which done
                    // resets to idle.
                    activity.acquireDataFinish(reqStatus);
                    activity.checkPullToRefresh(reqStatus);
                    done();
                }
            } catch (JSONException e) {
                e.printStackTrace();

                // A malformed body is handled like a network failure.
                onFailure(e);
            }
        }

        // Runs at the end of onSuccess and onFailure: loopj 1.4.4 calls onFinish before the
        // parsed JSON arrives.
        void done() {
            if (null != activity) {
                // Back to idle, with the page buffer emptied for the next request.
                activity.loadState = -1;
                activity.pageItems.clear();
            }
        }

        @Override
        public void onFailure(Throwable arg0) {
            Logger.log(arg0);

            if (null != activity) {
                // Undoes each mode's pending UI; for load-more the page goes back one so a footer
                // retry asks for the same page.
                switch (activity.loadState) {
                    case 0:
                        activity.loadingCover.onFailed();
                        break;
                    case 1:
                        activity.listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
                        activity.listView.onRefreshComplete();
                        break;
                    case 2:
                        activity.page--;
                        activity.footerView.stopLoading("加载失败，滑动重试");
                        break;
                }
            }
            // Called even without an activity; done checks for null itself.
            done();
        }
    }
}
