/*
 * Runnable that writes one captured praise record to the detail's praise database, so the write
 * happens on whatever thread runs it rather than when it is built.
 */
package com.zl.bulogame.ui;

import com.zl.bulogame.po.InvitationPraiseModel;

class InvitationDetail$15 implements Runnable
{
    final InvitationDetail detail;
    private final InvitationPraiseModel praiseModel;

    InvitationDetail$15(com.zl.bulogame.ui.InvitationDetail detail, InvitationPraiseModel praiseModel)
    {
        this.detail = detail;
        this.praiseModel = praiseModel;
    }

    public void run()
    {
        this.detail.praiseDb.savePraise(this.praiseModel);
    }
}
