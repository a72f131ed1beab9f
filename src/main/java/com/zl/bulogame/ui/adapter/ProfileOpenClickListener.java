/*
 * Opens a profile screen for the uid captured when the row was bound, choosing the self or
 * other-user screen by comparing that uid with the signed-in uid from Global.
 */
package com.zl.bulogame.ui.adapter;

import android.content.Intent;
import android.view.View;

import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.MyProfileOther;
import com.zl.bulogame.ui.MyProfileSelf;

class ProfileOpenClickListener implements View.OnClickListener {
	final ChatSessionAdapter adapter;
	private final int userId;
	
	ProfileOpenClickListener(ChatSessionAdapter adapter, int userId) {
		this.adapter = adapter;
		this.userId = userId;
	}

	public void onClick(View v) {
		int uid = this.userId;
		
		// Both branches pass the uid as "fuid". The intent class is resolved with the adapter's
		// application context and started from the chatSession activity.
		if(uid==Global.get().getUid()){
			Intent intent = new Intent();
			intent.setClass(adapter.context, MyProfileSelf.class);
			intent.putExtra("fuid", uid);
			this.adapter.chatSession.startActivity(intent);
		}else{
			Intent intent2 = new Intent();
			intent2.setClass(adapter.context, MyProfileOther.class);
			intent2.putExtra("fuid", uid);
			this.adapter.chatSession.startActivity(intent2);	
		}		
	}
}
