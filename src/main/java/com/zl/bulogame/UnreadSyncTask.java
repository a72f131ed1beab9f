package com.zl.bulogame;

import android.content.Context;

import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.ui.Global;

import net.tsz.afinal.FinalDb;

import java.util.List;

/**
 * After a login, sets the unread private-message count ("unread_count_sms") to the sum of the
 * unread counts of the sessions stored for the user now logged in, so the badges show that
 * user's messages rather than the previous user's.
 */
public class UnreadSyncTask implements Runnable {

	private final Context context;

	public UnreadSyncTask(Context context) {
		this.context = context.getApplicationContext();
	}

	/** Counts on the thread pool. */
	public void syncUnreadCounts() {
		ThreadPool.getInstance().execute(this);
	}

	@Override
	public void run() {
		int uid = Global.get().getUid();
		List<SessionBean> sessions = FinalDb.create(context).findAll(SessionBean.class);
		int total = 0;
		if (sessions != null) {
			for (SessionBean session : sessions) {
				if (session.getCurrentUID() == uid && session.getUnreadCount() > 0) {
					total += session.getUnreadCount();
				}
			}
		}
		Prefs.putInt("unread_count_sms", total);
	}
}
