/*
 * Shows a success toast in the chat screen when the report request succeeds; this class handles no
 * failure callback.
 */
package com.zl.bulogame.ui.adapter;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zl.bulogame.util.ToastUtil;

final class ReportResponseHandler2 extends AsyncHttpResponseHandler {
	final ChatSessionAdapter.MessageOperationPopup popup;
	
	ReportResponseHandler2(ChatSessionAdapter.MessageOperationPopup popup) {
		this.popup = popup;
	}
	
	@Override
	public void onSuccess(String content) {
		// Reaches the chat screen through the popup's adapter field, passing an empty int array as
		// the last argument.
		ToastUtil.show(this.popup.adapter.chatSession, "举报成功", new int[0]);
	}
}
