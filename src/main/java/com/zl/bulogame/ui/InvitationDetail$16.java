/*
 * Runnable that updates local state. It sets the key_new_secret preference when the detail's where
 * equals 100, then adds one to the cached user's favourite sum, creating a blank Userinfo if none
 * is cached.
 */
package com.zl.bulogame.ui;

import com.zl.bulogame.Prefs;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.util.Logger;

class InvitationDetail$16 implements Runnable
{
    final InvitationDetail detail;

    InvitationDetail$16(com.zl.bulogame.ui.InvitationDetail detail)
    {
        this.detail = detail;
    }

    public void run()
    {
        if (this.detail.where == 100)
            Prefs.putBoolean("key_new_secret", true);
        Userinfo userinfo = Global.get().getUserinfo();
        if (userinfo == null)
            userinfo = new Userinfo();
        userinfo.setFavorite_sum(1 + userinfo.getFavorite_sum());
        Global.get().updateUserInfo(userinfo);
        Logger.log(InvitationDetail.TAG, "更新个人资料");
    }
}
