package com.zl.bulogame.ui.adapter;

import android.view.View;

import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.SessionDao;
import com.zl.bulogame.event.HidePmManager;
import com.zl.bulogame.po.SessionBean;

/**
 * Hides a session from the list when its delete area is tapped.
 */
class SessionDeleteListener implements View.OnClickListener {


    final SessionAdapter adapter;


    SessionDeleteListener(SessionAdapter adapter) {
        this.adapter = adapter;

    }

    @Override
    public void onClick(View v) {
        // The bean comes from the rightLayout tag set in getView.
        SessionBean bean = (SessionBean) v.getTag();
        bean.setShowStatus(1);

        if (bean.getUnreadCount() > 0) {
            // The unread count is subtracted before it is zeroed below; in the other order nothing
            // would be removed.
            Prefs.putInt("unread_count_sms",
                    Prefs.getInt("unread_count_sms", 0) - bean.getUnreadCount());
        }
        bean.setUnreadCount(0);

        // The hidden status and cleared count are stored by pmid before the row leaves the
        // in-memory list.
        SessionDao.updateByPmid(adapter.context, bean);
        HidePmManager.getInstance(adapter.context).hidePmSession(bean.getPmid());
        adapter.sessions.remove(bean);

        adapter.handler.sendEmptyMessage(3);
        adapter.notifyDataSetChanged();
    }

}
