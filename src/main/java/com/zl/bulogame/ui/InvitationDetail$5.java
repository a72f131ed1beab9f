/*
 * Response handler whose success parses the response, hides the landlord browse option and shows
 * the landlord-only view. Errors, offline and end of data update the footer, loading cover and
 * pull-to-refresh state.
 */
package com.zl.bulogame.ui;

import android.view.View;

import com.zl.bulogame.response.PostHandler;
import com.zl.bulogame.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class InvitationDetail$5 extends PostHandler
{
    final InvitationDetail detail;

    InvitationDetail$5(com.zl.bulogame.ui.InvitationDetail detail)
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
        // Code 1 goes to checkPullToRefresh for errors and offline alike, code 4 for end of data.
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
            // Both view changes follow the parse, so a JSONException skips them and onError shows
            // the failure.
            this.detail.successResponseAction(response);
            this.detail.landlordBrowseViewVisibility(View.GONE);
            this.detail.landlordOnlyView.setVisibility(View.VISIBLE);
        }
        catch (JSONException e)
        {
            Logger.log(e);
            onError(e);
        }
    }
}
