/*
 * Runnable that loads the stored praises for the current discuz and topic into praisedTopics,
 * keyed by each praise's topic id, then sends message 1 to the detail's handler.
 */
package com.zl.bulogame.ui;

import com.zl.bulogame.po.InvitationPraiseModel;

import java.util.Iterator;

class InvitationDetail$8 implements Runnable
{
    final InvitationDetail detail;

    InvitationDetail$8(com.zl.bulogame.ui.InvitationDetail detail)
    {
        this.detail = detail;
    }

    public void run()
    {
        Iterator praiseIterator = this.detail.praiseDb.loadPraises(this.detail.discuzId, this.detail.tieId).iterator();
        while (praiseIterator.hasNext())
        {
            InvitationPraiseModel praiseModel = (InvitationPraiseModel)praiseIterator.next();
            this.detail.praisedTopics.put(Long.valueOf(praiseModel.getTopicId()), praiseModel);
        }
        // The message goes out only after the loop, so the handler sees every praise that was
        // loaded.
        this.detail.myHandler.sendEmptyMessage(1);
    }
}
