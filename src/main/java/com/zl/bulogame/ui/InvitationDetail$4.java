/*
 * Response handler whose success parses the response and hides the relative-me browse option. At
 * end of data it resets browseMode from the relativeMeView tag.
 */
package com.zl.bulogame.ui;

import android.view.View;

import com.zl.bulogame.response.PostHandler;
import com.zl.bulogame.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class InvitationDetail$4 extends PostHandler
{
    final InvitationDetail detail;

    InvitationDetail$4(com.zl.bulogame.ui.InvitationDetail detail)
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
        // End of data marks the list fully loaded only when no items are held; with items already
        // present the footer text is left as is.
        if (this.detail.items.size() <= 0)
        {
            this.detail.allLoaded = true;
            this.detail.footerView.stopLoading("已显示全部内容");
        }
        this.detail.checkPullToRefresh(4);
        // relativeMeView's tag must hold an Integer; a null or differently typed tag makes this
        // cast or unboxing throw.
        this.detail.browseMode = ((Integer)this.detail.relativeMeView.getTag()).intValue();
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
            this.detail.successResponseAction(response);
            this.detail.relativeMeBrowseViewVisibility(View.GONE);
        }
        catch (JSONException e)
        {
            Logger.log(e);
            onError(e);
        }
    }
}
