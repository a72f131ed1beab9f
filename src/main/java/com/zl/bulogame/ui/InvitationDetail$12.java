/*
 * Login check callback that opens a profile for the captured post author: the self profile when
 * the author id matches the logged-in uid, the other-user profile otherwise, and the login screen
 * if the state fails the check.
 */
package com.zl.bulogame.ui;

import android.content.Intent;

import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.po.InvitationModel;
import com.zl.bulogame.util.AppUtil;

class InvitationDetail$12 implements UserManager.LoginVerifyListener
{
    final InvitationDetail detail;
    private final InvitationModel model;

    InvitationDetail$12(com.zl.bulogame.ui.InvitationDetail detail, InvitationModel model)
    {
        this.detail = detail;
        this.model = model;
    }

    public void verify(int state)
    {
        if (AppUtil.shouldShowImproveProfile(state))
        {
            Intent intent = new Intent();
            // Both branches pass the author id as fuid; for example an author id equal to Global's
            // uid goes to MyProfileSelf and returns early.
            if (this.model.getUserId() == Global.get().getUid())
            {
                Intent selfIntent = new Intent();
                selfIntent.setClass(this.detail.getApplicationContext(), MyProfileSelf.class);
                selfIntent.putExtra("fuid", this.model.getUserId());
                this.detail.startActivity(selfIntent);
                return;
            }
            intent.setClass(this.detail.getApplicationContext(), MyProfileOther.class);
            intent.putExtra("fuid", this.model.getUserId());
            this.detail.startActivity(intent);
            return;
        }
        this.detail.startActivity(AppUtil.createLoginIntent(this.detail.getApplicationContext()));
    }
}
