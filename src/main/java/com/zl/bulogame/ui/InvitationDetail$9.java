/*
 * Login check callback: a state that passes shouldShowImproveProfile sends the collect request
 * through collectReq, and any other state opens the login screen built by AppUtil.
 */
package com.zl.bulogame.ui;

import android.content.Intent;

import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.util.AppUtil;

class InvitationDetail$9 implements UserManager.LoginVerifyListener
{
    final InvitationDetail detail;

    InvitationDetail$9(com.zl.bulogame.ui.InvitationDetail detail)
    {
        this.detail = detail;
    }

    public void verify(int state)
    {
        if (AppUtil.shouldShowImproveProfile(state))
        {
            this.detail.collectReq();
            return;
        }
        Intent intent = AppUtil.createLoginIntent(this.detail.getApplicationContext());
        this.detail.startActivity(intent);
    }
}
