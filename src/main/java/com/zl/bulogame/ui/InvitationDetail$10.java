/*
 * Login check callback for replying to a given post: with a passing state it opens the reply
 * screen addressed to that post's author, otherwise the login screen.
 */
package com.zl.bulogame.ui;

import android.content.Intent;

import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.po.InvitationModel;
import com.zl.bulogame.util.AppUtil;

class InvitationDetail$10 implements UserManager.LoginVerifyListener
{
    final InvitationDetail detail;
    private final InvitationModel model;

    InvitationDetail$10(com.zl.bulogame.ui.InvitationDetail detail, InvitationModel model)
    {
        this.detail = detail;
        this.model = model;
    }

    public void verify(int state)
    {
        if (AppUtil.shouldShowImproveProfile(state))
        {
            // Discuz and topic ids come from the detail screen and the recipient from the captured
            // model; request code 11 routes the result back to the detail's onActivityResult.
            Intent intent = new Intent("com.zl.bulogame.jiankang.action.REPLY_INVITATION");
            intent.putExtra("discuz_id", this.detail.discuzId);
            intent.putExtra("topic_id", this.detail.tieId);
            intent.putExtra("to_uid", this.model.getUserId());
            intent.putExtra("to_user_name", this.model.getNickname());
            this.detail.startActivityForResult(intent, 11);
            return;
        }
        this.detail.startActivity(AppUtil.createLoginIntent(this.detail.getApplicationContext()));
    }
}
