/*
 * Login check callback for the reply action on the list row at the captured position. A passing
 * state opens either the topic reply screen or the comment reply screen for that row's author,
 * both with request code 11 so the result returns to the detail; a failing state opens login.
 */
package com.zl.bulogame.ui;

import android.content.Intent;

import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.po.InvitationModel;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;

class InvitationDetail$14 implements UserManager.LoginVerifyListener
{
    final InvitationDetail detail;
    private final int position;

    InvitationDetail$14(com.zl.bulogame.ui.InvitationDetail detail, int position)
    {
        this.detail = detail;
        this.position = position;
    }

    public void verify(int state)
    {
        if (AppUtil.shouldShowImproveProfile(state))
        {
            // The position must be a valid index into items, or get throws before any screen
            // opens.
            InvitationModel model = this.detail.items.get(this.position);
            // Only the first row while browseMode is 1 counts as a reply to the topic itself; for
            // example position 0 in mode 4, or position 3 in mode 1, takes the comment branch.
            if ((this.position == 0) && (this.detail.browseMode == 1))
            {
                Logger.log(InvitationDetail.TAG, "主贴回复");
                Intent invitationIntent = new Intent("com.zl.bulogame.jiankang.action.REPLY_INVITATION");
                invitationIntent.putExtra("discuz_id", this.detail.discuzId);
                invitationIntent.putExtra("topic_id", this.detail.tieId);
                invitationIntent.putExtra("to_uid", model.getUserId());
                invitationIntent.putExtra("to_user_name", model.getNickname());
                this.detail.startActivityForResult(invitationIntent, 11);
            }
            else
            {
                Logger.log(InvitationDetail.TAG, "子回复");
                Intent commentIntent = new Intent("com.zl.bulogame.jiankang.action.REPLY_COMMENT");
                commentIntent.putExtra("discuz_id", this.detail.discuzId);
                commentIntent.putExtra("topic_id", this.detail.tieId);
                commentIntent.putExtra("to_uid", model.getUserId());
                commentIntent.putExtra("to_user_name", model.getNickname());
                // Only the comment reply carries to_comment_id, taken from the row's topic id.
                commentIntent.putExtra("to_comment_id", model.getTopicId());
                this.detail.startActivityForResult(commentIntent, 11);
            }
            return;
        }
        this.detail.startActivity(AppUtil.createLoginIntent(this.detail.getApplicationContext()));
    }
}
