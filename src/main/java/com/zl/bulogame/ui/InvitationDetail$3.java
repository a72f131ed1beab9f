/*
 * Response handler for a list load whose success branch first sets the browse-option views
 * according to browseMode and then parses the response. Failure, offline and end-of-data outcomes
 * update the footer, loading cover and pull-to-refresh state as InvitationDetail$2 does.
 */
package com.zl.bulogame.ui;

import android.view.View;

import com.zl.bulogame.response.PostHandler;
import com.zl.bulogame.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class InvitationDetail$3 extends PostHandler
{
    final InvitationDetail detail;

    InvitationDetail$3(com.zl.bulogame.ui.InvitationDetail detail)
    {
        this.detail = detail;
    }

    public void onDeleted()
    {
        this.detail.deletedResponseAction();
    }

    public void onError(Throwable throwable)
    {
        this.detail.footerView.stopLoading("加载失败，滑动重试");
        this.detail.loadingCover.onFailed();
        this.detail.checkPullToRefresh(1);
    }

    public void onFailure(int statusCode)
    {
        // The status code is not kept; onError runs with a null throwable, which it never reads.
        onError(null);
    }

    public void onNoMoreData()
    {
        this.detail.allLoaded = true;
        this.detail.footerView.stopLoading("已显示全部内容");
        this.detail.checkPullToRefresh(4);
    }

    public void onOffline()
    {
        this.detail.offlineView.show();
        this.detail.checkPullToRefresh(1);
    }

    public void onSuccess(JSONObject response)
    {
        try
        {
            // In browseMode 4, 14 or 9 only the order view is hidden. Any other mode shows all
            // four browse views.
            if ((this.detail.browseMode == 4) || (this.detail.browseMode == 14) || (this.detail.browseMode == 9))
            {
                this.detail.orderBrowseViewVisibility(View.GONE);
            }
            else
            {
                this.detail.orderBrowseViewVisibility(View.VISIBLE);
                this.detail.landlordBrowseViewVisibility(View.VISIBLE);
                this.detail.relativeMeBrowseViewVisibility(View.VISIBLE);
                this.detail.relativeSpecifiedUserBrowseViewVisibility(View.VISIBLE);
            }
            // The views are set before parsing, so a JSONException from successResponseAction
            // leaves them changed while onError reports the failure.
            this.detail.successResponseAction(response);
        }
        catch (JSONException e)
        {
            Logger.log(e);
            onError(e);
        }
    }
}
