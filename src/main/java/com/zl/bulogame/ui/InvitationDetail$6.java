/*
 * Report request handler: success sets the detail's reporting flag and shows a success toast,
 * failure only shows a toast, and offline shows the offline view.
 */
package com.zl.bulogame.ui;

import com.zl.bulogame.response.PostReportHandler;
import com.zl.bulogame.util.ToastUtil;

class InvitationDetail$6 extends PostReportHandler
{
    final InvitationDetail detail;

    InvitationDetail$6(com.zl.bulogame.ui.InvitationDetail detail)
    {
        this.detail = detail;
    }

    public void onOffline()
    {
        this.detail.offlineView.show();
    }

    public void onResponseFailed()
    {
        // An empty int array fills the varargs parameter of ToastUtil.show.
        ToastUtil.show(this.detail, "举报失败", new int[0]);
    }

    public void onResponseSuccess()
    {
        this.detail.reporting = true;
        ToastUtil.show(this.detail, "举报成功", new int[0]);
    }
}
