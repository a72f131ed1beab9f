/*
 * Shows a toast on the chat room activity when a report request succeeds; other outcomes use the
 * base handler's behavior.
 */
package com.zl.bulogame.ui.adapter;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zl.bulogame.util.ToastUtil;

class ReportResponseHandler extends AsyncHttpResponseHandler {
	final ChatRoomAdapter.MessageActionPopup popup;

	ReportResponseHandler(ChatRoomAdapter.MessageActionPopup popup){
		this.popup=popup;
	}
	@Override
	public void onSuccess(String content) {
		ToastUtil.show(popup.adapter.chatRooms, "举报成功");
	}
}
