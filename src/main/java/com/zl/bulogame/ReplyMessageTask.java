package com.zl.bulogame;

import android.content.Context;

import com.zl.bulogame.dao.ChatMessageHelper;
import com.zl.bulogame.dao.SessionDao;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.util.AppUtil;

import net.tsz.afinal.FinalDb;

import org.json.JSONObject;

/**
 * Handles content code 12 on the pool. It saves a reply notice, raises the global and per-session
 * unread counts, and then shows a notification whether or not the app is in the foreground.
 */
class ReplyMessageTask implements Runnable {

    private final Context context;
    private final String json;
    final GeTuiReceiver receiver;

    ReplyMessageTask(GeTuiReceiver receiver, Context context, String json) {
        this.receiver = receiver;
        this.context = context;
        this.json = json;
    }

    @Override
    public void run() {
        FinalDb db = FinalDb.create(context);
        ChatMessage chatMessage = null;
        int discuzId = 0, topicId = 0;
        try {
            JSONObject obj = new JSONObject(json);
            //处理回复消息
            SessionBean sessionBean = SessionDao.parseReplyNotice(obj);
            chatMessage = ChatMessageHelper.buildReplyMessage(obj);
            int totalUnreadCount = Prefs.getInt("unread_count_sms", 0);
            totalUnreadCount = totalUnreadCount + 1;
            Prefs.putInt("unread_count_sms", totalUnreadCount);
            // The count is looked up by fuid, while the save below is keyed by pmid.
            int unreadCount = SessionDao.getUnreadCountByFuid(receiver.context, sessionBean);
            unreadCount = unreadCount + 1;
            sessionBean.setUnreadCount(unreadCount);
            SessionDao.saveByPmid(context, sessionBean);

            // Room id -11 marks reply notices, next to -10 for follow notices.
            chatMessage.setRoomid(-11);
            db.save(chatMessage);
            String extend = chatMessage.getExtend();
            // extend holds "discuzId,topicId", e.g. "12,345" gives 12 and 345. Both ids stay 0 if
            // anything earlier in the try throws.
            String[] tmpArray = extend.split(",");
            discuzId = AppUtil.toInt((Object) tmpArray[0], 0);
            topicId = AppUtil.toInt((Object) tmpArray[1], 0);
            EventCenter.getInstance().postSession(sessionBean);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Placed after the try, so it runs even when saving failed partway. Tie type 4 opens the
        // NewsInvitation view.
        if (chatMessage.getTieType() == 4) {
            receiver.showNewReplyNotification(receiver.context, chatMessage);
        } else {
            receiver.showInvitationNotification(context, "健康达人提示您：有新回帖", 2, discuzId, topicId);
        }
    }


}
