/*
 * Response handler for a load of the post list that maps each outcome onto the detail screen's
 * footer, loading cover, offline view and pull-to-refresh state through checkPullToRefresh codes.
 */
package com.zl.bulogame.ui;

import android.view.View;

import com.zl.bulogame.response.PostHandler;
import com.zl.bulogame.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load handler. On success it hides the landlord browse view. Both onFailure and
 * a parse error route to onError.
 */
class InvitationDetail$2 extends PostHandler
{
    final InvitationDetail detail;

    InvitationDetail$2(com.zl.bulogame.ui.InvitationDetail detail)
    {
        this.detail = detail;
    }

    public void onDeleted()
    {
        this.detail.deletedResponseAction();
    }

    public void onError(Throwable throwable)
    {
        // The footer text invites a swipe to retry, the cover switches to its tap-to-reload state,
        // and code 1 goes to checkPullToRefresh, the same code used when offline.
        this.detail.footerView.stopLoading("加载失败，滑动重试");
        this.detail.loadingCover.onFailed();
        this.detail.checkPullToRefresh(1);
    }

    public void onFailure(int statusCode)
    {
        onError(null);
    }

    public void onNoMoreData()
    {
        // allLoaded is set before the footer update, and code 4 marks the end of data.
        this.detail.allLoaded = true;
        this.detail.footerView.stopLoading("已显示全部内容");
        this.detail.checkPullToRefresh(4);
    }

    public void onOffline()
    {
        this.detail.checkPullToRefresh(1);
        this.detail.offlineView.show();
    }

    public void onSuccess(JSONObject response)
    {
        try
        {
            this.detail.successResponseAction(response);
            // The landlord view is hidden only after successResponseAction returns; if that throws
            // JSONException, the view stays as it was.
            this.detail.landlordBrowseViewVisibility(View.GONE);
        }
        catch (JSONException e)
        {
            Logger.log(e);
            onError(e);
        }
    }
}
