package com.zl.bulogame.ui;

import com.zl.bulogame.response.PostHandler;
import com.zl.bulogame.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load handler that sets the browse views by mode before parsing. Because of that order, the
 * visibility changes stay even when parsing throws.
 */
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
            // four browse views (0 is View.VISIBLE).
            if ((this.detail.browseMode == 4) || (this.detail.browseMode == 14) || (this.detail.browseMode == 9))
            {
                this.detail.orderBrowseViewVisibility(8);
            }
            else
            {
                this.detail.orderBrowseViewVisibility(0);
                this.detail.landlordBrowseViewVisibility(0);
                this.detail.relativeMeBrowseViewVisibility(0);
                this.detail.relativeSpecifiedUserBrowseViewVisibility(0);
            }
            this.detail.successResponseAction(response);
        }
        catch (JSONException e)
        {
            Logger.log(e);
            onError(e);
        }
    }
}
