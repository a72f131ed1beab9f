/*
 * Runnable that raises the cached user's topic count by one and broadcasts an update asking
 * listeners to reload the profile.
 */
package com.zl.bulogame.ui;

import android.content.Intent;

import com.zl.bulogame.po.Userinfo;

class InvitationDetail$11 implements Runnable
{
    final InvitationDetail detail;

    InvitationDetail$11(com.zl.bulogame.ui.InvitationDetail detail)
    {
        this.detail = detail;
    }

    public void run()
    {
        Userinfo userinfo = Global.get().getUserinfo();
        // With no cached user a blank Userinfo is created, so the count starts from its default
        // and the result is still stored.
        if (userinfo == null)
            userinfo = new Userinfo();
        userinfo.setTopic_num(1 + userinfo.getTopic_num());
        Global.get().updateUserInfo(userinfo);
        Intent intent = new Intent("com.zl.bulogame.action.UPDATE_USERINFO");
        intent.putExtra("reload", true);
        this.detail.sendBroadcast(intent);
    }
}
