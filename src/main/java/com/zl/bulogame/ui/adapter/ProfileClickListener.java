/*
 * Opens a profile screen for the sender of the message given at construction, passing its uid as
 * "fuid".
 */
package com.zl.bulogame.ui.adapter;

import android.content.Intent;
import android.view.View;

import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.MyProfileOther;
import com.zl.bulogame.ui.MyProfileSelf;

class ProfileClickListener implements View.OnClickListener {

	private final ChatMessage message;
	final ChatRoomAdapter adapter;

	ProfileClickListener(ChatRoomAdapter adapter,ChatMessage message){
		this.adapter=adapter;
		this.message=message;
	}
	@Override
	public void onClick(View v) {
		int uid = message.getUid();
		// MyProfileSelf is chosen when the sender's uid equals the current user's uid from Global,
		// otherwise MyProfileOther; both are started from the ChatRooms activity.
		if(uid==Global.get().getUid()){
			Intent intent = new Intent();
	        intent.setClass(adapter.context,MyProfileSelf.class);
	        intent.putExtra("fuid", uid);
	        adapter.chatRooms.startActivity(intent);
		}else{
			Intent intent = new Intent();
	        intent.setClass(adapter.context,MyProfileOther.class);
	        intent.putExtra("fuid", uid);
	        adapter.chatRooms.startActivity(intent);
		}
	}
}
