/*
 * Click handler for a chat message's content view that routes by room id. Room -10 opens the
 * sender's profile, choosing the own-profile or other-profile screen. Room -11 opens a post screen
 * chosen by tie type. Any other room id does nothing.
 */
package com.zl.bulogame.ui.adapter;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.InvitationDetail;
import com.zl.bulogame.ui.MyProfileOther;
import com.zl.bulogame.ui.MyProfileSelf;
import com.zl.bulogame.ui.NewsInvitation;
import com.zl.bulogame.util.AppUtil;

class MessageContentClickListener implements OnClickListener {

    final ChatMessageAdapter adapter;
    private final ChatMessage message;

    MessageContentClickListener(ChatMessageAdapter adapter, ChatMessage message) {
        this.adapter = adapter;
        this.message = message;
    }

    @Override
    public void onClick(View v) {

        // The sender's uid is compared with the uid from Global. A match opens MyProfileSelf and
        // anything else opens MyProfileOther, with the uid passed as fuid either way.
        if (message.getRoomid() == -10) {
            int tuid = message.getUid();
            //如果为自己
            if (tuid == Global.get().getUid()) {
                Intent intent = new Intent();
                intent.setClass(adapter.context, MyProfileSelf.class);
                intent.putExtra("fuid", tuid);
                adapter.activity.startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(adapter
                        .context, MyProfileOther.class);
                intent.putExtra("fuid", tuid);
                adapter.activity.startActivity(intent);
            }

        } else if (message.getRoomid() == -11) {
            // getExtend() must contain at least two comma-separated parts, first the discuz id and
            // then the post id. For example, "12,345" gives discuzId 12 and topicId 345, and 0 is
            // passed to toInt as the default. Tie type 4 opens NewsInvitation with the url, reply
            // count and title as well. Other types open InvitationDetail with the two ids only.
            if (message.getTieType() == 4) {
                Intent intent = new Intent();
                intent.setClass(adapter.activity,
                        NewsInvitation.class);
                intent.putExtra("url", message.getTieContent());
                intent.putExtra("reply", message.getTieCount());
                String items[] = message.getExtend().split(",");
                intent.putExtra("topicId", AppUtil.toInt(items[1], 0));
                intent.putExtra("discuzId", AppUtil.toInt(items[0], 0));
                intent.putExtra("title", message.getTitle());
                adapter.activity.startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(adapter.activity,
                        InvitationDetail.class);
                // Same getExtend() layout as above, sent here as discuz_id and tie_id.
                String items[] = message.getExtend().split(",");
                intent.putExtra("discuz_id", AppUtil.toInt(items[0], 0));
                intent.putExtra("tie_id", AppUtil.toInt(items[1], 0));
                adapter.activity.startActivity(intent);
            }

        }
    }
}
