/*
 * Opens a shared message's topic when its text is tapped. ChatSessionAdapter.getView attaches it,
 * and it starts the same screens with the same extras as InvitationOpenClickListener.
 */
package com.zl.bulogame.ui.adapter;

import android.content.Intent;
import android.view.View;

import com.zl.bulogame.po.IMessage;
import com.zl.bulogame.ui.InvitationDetail;
import com.zl.bulogame.ui.NewsInvitation;

class TopicOpenClickListener implements View.OnClickListener{
	final ChatSessionAdapter adapter;
	private final IMessage message;
	
	TopicOpenClickListener(ChatSessionAdapter adapter, IMessage message) {
		this.adapter = adapter;
		this.message = message;
	}
	
	
	public void onClick(View v) {
		// Type 1 goes to InvitationDetail using the discuz_id and tie_id keys. Other types go to
		// NewsInvitation with camel-case keys, the content as title, the tie URL, and reply 0.
		if(message.getMyType() == 1){
			Intent intentTopic = new Intent(adapter.chatSession, InvitationDetail.class);
			intentTopic.putExtra("discuz_id", message.getDiscuzId());
			intentTopic.putExtra("tie_id", message.getTopicId());		
			adapter.chatSession.startActivity(intentTopic);
		}else{
			Intent intentTopic = new Intent(adapter.chatSession, NewsInvitation.class);
			intentTopic.putExtra("discuzId", message.getDiscuzId());
			intentTopic.putExtra("topicId", message.getTopicId());
			intentTopic.putExtra("title", message.getContent());
			intentTopic.putExtra("url", message.getTieUrl());
			intentTopic.putExtra("reply", 0);
			adapter.chatSession.startActivity(intentTopic);	
		}	
	}
}
