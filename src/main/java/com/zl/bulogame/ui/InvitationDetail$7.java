/*
 * Share listener that shows the detail's loading dialog when sharing starts and dismisses it when
 * sharing finishes.
 */
package com.zl.bulogame.ui;

class InvitationDetail$7 implements ShareManager.OnShareListener
{
    final InvitationDetail detail;

    InvitationDetail$7(com.zl.bulogame.ui.InvitationDetail detail)
    {
        this.detail = detail;
    }

    public void onShareFinish()
    {
        this.detail.loadingDialog.dismiss();
    }

    public void onShareStart()
    {
        this.detail.loadingDialog.show();
    }
}
