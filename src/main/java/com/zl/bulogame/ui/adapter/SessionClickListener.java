/*
 * Handles a tap on a chat-session row. It subtracts the session's unread count from the stored
 * total and broadcasts a refresh. It then marks the session read in the local database, hides the
 * row's unread badge and opens a chat screen. Follow and comment sessions open ChatSessionExp with
 * a fixed title; any other session opens ChatSession with the peer's nickname, face and gender.
 */
package com.zl.bulogame.ui.adapter;

import android.content.Intent;
import android.view.View;

import com.zl.bulogame.Prefs;
import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.ui.ChatSession;
import com.zl.bulogame.ui.ChatSessionExp;

import net.tsz.afinal.FinalDb;

class SessionClickListener implements View.OnClickListener {

    final SessionAdapter adapter;

    private final SessionBean session;
    private final SessionAdapter.ViewHolder holder;


    SessionClickListener(SessionAdapter adapter, SessionBean session, SessionAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.session = session;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // The total is clamped at zero: a stored 3 minus a session count of 5 gives -2, so 0 is
        // written instead.
        int counts = Prefs.getInt("unread_count_sms", 0) - session.getUnreadCount();
        if (counts > 0) {
            Prefs.putInt("unread_count_sms", counts);
        } else {
            Prefs.putInt("unread_count_sms", 0);
        }

        adapter.context.sendBroadcast(new Intent("refresh_dyncmic_unread_action"));

        // The count is reset before the database update so that the stored row is persisted as
        // read.
        session.setUnreadCount(0);
        FinalDb db = FinalDb.create(adapter.context);
        db.update(session);

        holder.unreadView.setVisibility(View.GONE);
        // Both branches pass fuid, but only this one passes pmid and a title, while the other
        // passes the peer's profile fields.
        if (session.getPmid() == SessionBean.PMID_FOLLOW || session.getPmid() == SessionBean.PMID_COMMENT) {
            Intent intent = new Intent();
            intent.setClass(adapter.context, ChatSessionExp.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("fuid", session.getFuid());
            intent.putExtra("pmid", session.getPmid());
            intent.putExtra("name",
                    session.getPmid() == SessionBean.PMID_FOLLOW ? "我的关注" : "我的帖子回复");
            adapter.context.startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(adapter.context, ChatSession.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("fuid", session.getFuid());
            intent.putExtra("nickname", session.getNickname());
            intent.putExtra("face", session.getFace());
            intent.putExtra("gender", session.getGender());
            adapter.context.startActivity(intent);
        }
    }
}
