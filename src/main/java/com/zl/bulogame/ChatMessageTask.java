/*
 * Turns a follow-notice push payload into a session record and a system chat message, saves both
 * and posts the session to listeners; it runs on the thread pool. A stored preference and whether
 * the app is in the background decide if a system notification appears and how the unread state is
 * set.
 */
package com.zl.bulogame;

import android.content.Context;

import com.zl.bulogame.dao.ChatMessageHelper;
import com.zl.bulogame.dao.SessionDao;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.po.SessionBean;

import net.tsz.afinal.FinalDb;

import org.json.JSONObject;

class ChatMessageTask implements Runnable {

    private final Context context;
    private final String json;
    final GeTuiReceiver receiver;

    ChatMessageTask(GeTuiReceiver receiver, Context context, String json) {
        this.receiver = receiver;
        this.context = context;
        this.json = json;
    }

    @Override
    public void run() {
        FinalDb db = FinalDb.create(context);
        ChatMessage chatMessage = null;
        try {
            JSONObject obj = new JSONObject(json);
            //处理新粉丝通知
            SessionBean sessionBean = SessionDao.parseFollowNotice(obj);
            chatMessage = ChatMessageHelper.buildSystemMessage(obj);
            // With this preference on, the session is saved with an unread count of zero whatever
            // the branch below does.
            if (Prefs.getBoolean("key.chatsession.notification.fuid", false)) {
                sessionBean.setUnreadCount(0);
            }
            //应用在后台时弹出新粉丝通知
            if (receiver.isAppInBackground(context)) {
                int fuid = sessionBean.getFuid();
                int pmid = sessionBean.getPmid();
                receiver.showChatNotification(context, "健康达人提示您：有新粉丝", 1, fuid, pmid);
                sessionBean.setUnreadCount(0);
            } else {
                if (!Prefs.getBoolean("key.chatsession.notification.fuid", false)) {
                    Prefs.putInt("unread_count_sms", 1);
                }
            }

            SessionDao.saveByPmid(context, sessionBean);
            // Every message saved here gets room id -10, while the receiver's room handling only
            // acts on messages whose room id is above zero.
            chatMessage.setRoomid(-10);
            db.save(chatMessage);
            EventCenter.getInstance().postSession(sessionBean);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
