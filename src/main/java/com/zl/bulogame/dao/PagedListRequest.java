/*
 * Drives a paged list load on top of ListRequest and keeps the screen's loading widgets in step
 * with it. Each entry point records a mode in reqModel (1 first load, 2 pull to refresh, 3 load
 * more), lets an optional listener adjust the parameters, then sends the request. The overridden
 * hooks read that shared mode to decide which widgets to update. A failure of type 4 sets noMore,
 * which blocks loadMore until a first load or refresh finishes.
 */
package com.zl.bulogame.dao;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.ui.LoadingCover;
import com.zl.bulogame.widget.ChattingListView;
import com.zl.bulogame.widget.PullToRefreshListView;

import org.json.JSONObject;

public class PagedListRequest extends ListRequest {
    private Builder views;
    /**
     * Mode of the latest request; hooks of an earlier request still in flight see the newer value.
     */
    private int reqModel = 1;
    /**
     * Set by a failure of type 4; read by loadMore and by the footer text.
     */
    private boolean noMore;

    public PagedListRequest(Context context,Builder builder) {
        super(context);
        this.views = builder;
        this.setJsonAdapter(builder.jsonAdapter);
    }

    public boolean isNotMore() {
        return noMore;
    }

    public int getReqModel() {
        return reqModel;
    }

    /**
     * 首次加载
     */
    public void firstGet(String uri, RequestParams params) {
        reqModel = 1;
        if(views.firstGetListener != null)
        views.firstGetListener.onPrepare(params);
        super.request(uri, params);
    }

    /**
     * 下拉刷新
     */
    public void pullToRefresh(String uri, RequestParams params) {
        reqModel = 2;
        if(views.refreshListener != null)
        views.refreshListener.onPrepare(params);
        super.request(uri, params);
    }

    /**
     * 底部加载更多
     */
    public void loadMore(String uri, RequestParams params) {
        // Once the list is marked exhausted, load-more calls return at once, so neither the
        // listener nor the request runs.
        if (noMore)
            return;
        reqModel = 3;
        if(views.loadMoreListener != null)
        views.loadMoreListener.onPrepare(params);
        super.request(uri, params);

    }

    @Override
    protected void onStart() {
        if (reqModel == 1) {
            if(views.loadingCover != null) {
                views.loadingCover.setVisibility(View.VISIBLE);
                views.loadingCover.onStart();
            }
        } else if (reqModel == 3) {
            if(views.progressBar != null)
            views.progressBar.setVisibility(View.VISIBLE);
            if(views.loadText != null)
            views.loadText.setText("卖命加载中...");
        }
    }

    @Override
    protected void onFaild(String failMessage, int errorType) {
        // This check comes before the mode branches, so a request in any mode can mark the list
        // exhausted; clearing the footer's click listener stops taps from asking for more.
        if(errorType == 4) {
            noMore = true;
            if(views.footerView != null)
            views.footerView.setOnClickListener(null);
        }
        // A refresh failure ends the list's refresh state: a ChattingListView gets
        // onRefreshComplete, and any other list view is cast to PullToRefreshListView, so listView
        // must be one of those two types.
        if (reqModel == 2) {
            //下拉刷新失败
            if(views.listView != null)
            if(views.listView.getClass() == ChattingListView.class){
                ((ChattingListView)views.listView).onRefreshComplete();
            }
            else
            ((PullToRefreshListView) views.listView).onRefreshFail();
        } else if (reqModel == 1) {
            //首次加载失败
            if(views.loadingCover != null)
            views.loadingCover.onFailed();
        }
    }

    @Override
    protected void onSuccess(int code, JSONObject data) {
        // On success a refresh reports success to the list view in the same two-type way, and a
        // first load finishes the loading cover and hides it.
        if (reqModel == 2) {
            if(views.listView != null)
            if(views.listView.getClass() == ChattingListView.class){
                ((ChattingListView)views.listView).onRefreshComplete();
            }
            else
            ((PullToRefreshListView) views.listView).onRefreshSuccess();
        } else if (reqModel == 1) {
            if(views.loadingCover != null) {
                views.loadingCover.onFinish();
                views.loadingCover.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onRefreshComplete() {
        // Only a refresh needs ending here, with the same two list view types.
        if (reqModel == 2 && views.listView != null)
            if(views.listView.getClass() == ChattingListView.class){
                ((ChattingListView)views.listView).onRefreshComplete();
            }
            else
            ((PullToRefreshListView) views.listView).onRefreshComplete();
    }

    @Override
    protected void onFinish() {
        if (reqModel == 1) {
            // A finished first load clears noMore, so loading more is allowed again for the fresh
            // list.
            noMore = false;
        } else if (reqModel == 3) {
            if(views.progressBar != null)
            views.progressBar.setVisibility(View.GONE);
            if(views.loadText != null) {
                // The footer text tells whether everything is shown or whether more can be loaded
                // by scrolling.
                if (isNotMore()) {
                    views.loadText.setText("已显示全部内容");
                } else {
                    views.loadText.setText("滑动查看更多");
                }
            }
        } else if (reqModel == 2) {
            // noMore is cleared first, so after a refresh the footer always shows the
            // scroll-for-more text.
            noMore = false;
            if(views.loadText != null)
            if (isNotMore()) {
                views.loadText.setText("已显示全部内容");
            } else {
                views.loadText.setText("滑动查看更多");
            }
        }
    }

    /**
     * Collects the optional views and the JSON adapter; the adapter is read once, in the request's
     * constructor.
     */
    public static class Builder {
        private LoadingCover loadingCover;
        private TextView loadText;
        private ProgressBar progressBar;
        private ListView listView;
        private View footerView;
        private ListRequest.JsonAdapter jsonAdapter;
        private RequestParamsListener loadMoreListener;
        private RequestParamsListener refreshListener;
        private RequestParamsListener firstGetListener;

        public Builder setLoadingCover(LoadingCover loadingCover) {
            this.loadingCover = loadingCover;
            return this;
        }

        public Builder setListView(ListView listView) {
            this.listView = listView;
            return this;
        }

        public Builder setFooterView(View footerView) {
            this.footerView = footerView;
            // footerView must not be null; its progress bar and load text are looked up by id
            // inside it.
            progressBar = (ProgressBar) footerView.findViewById(R.id.iv_progress);
            loadText = (TextView) footerView.findViewById(R.id.bt_load);
            return this;
        }

        public Builder setJsonAdapter2(JsonAdapter jsonAdapter){
            this.jsonAdapter = jsonAdapter;
            return this;
        }
    }

    /**
     * Lets a caller add or change parameters just before a request of a given mode is sent.
     */
    public interface RequestParamsListener {
        public void onPrepare(RequestParams params);
    }
}
