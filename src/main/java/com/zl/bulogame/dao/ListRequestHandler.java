/*
 * Relays each stage of a JSON list request to the requester's Android handler as numbered
 * messages: 1000 on start, 1002 with the raw response and status, then 1003 with the adapted list
 * or 1001 with an error code and text, and 1004 on finish. The HTTP library calls onStart first
 * and onFinish last.
 */
package com.zl.bulogame.dao;

import android.os.Message;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.util.Logger;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

class ListRequestHandler extends JsonHttpResponseHandler{
	final ListRequest requester;

	ListRequestHandler(ListRequest requester) {
		this.requester = requester;
	}

	@Override
	public void onStart() {
		requester.handler.sendEmptyMessage(1000);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
		Message msg = requester.handler.obtainMessage(1002);
		msg.obj = obj;
		msg.arg1 = statusCode;
		msg.sendToTarget();
		
		Logger.info("ListRequest", "url response 成员列表：" + obj.toString());
		
		// Both ret and msg are read before ret is checked, so a response missing either is
		// reported as a parse failure with code -200 even when ret is 0.
		try {
			int ret = obj.getInt("ret");
			String errMsg = obj.getString("msg");
			if(ret == 0) {
                if (requester.adapter != null) {
                    List dataList = requester.adapter.adapter(obj);

                    Message listMsg = requester.handler.obtainMessage(1003);
                    listMsg.obj = dataList;
                    listMsg.sendToTarget();
                }
			}else {
				Message errMsgMsg = requester.handler.obtainMessage(1001);
				errMsgMsg.arg1 = ret;
				errMsgMsg.obj = errMsg;
				errMsgMsg.sendToTarget();
			}
		}catch (JSONException e) {
			Message errMsgMsg = requester.handler.obtainMessage(1001);
			errMsgMsg.arg1 = -200;
			errMsgMsg.obj = "数据解析失败";
			errMsgMsg.sendToTarget();
		}
	}

	@Override
	public void onFailure(Throwable error, String content) {
		// Any failure the library reports reaches the handler as code 500 with a fixed text.
		Message errMsgMsg = requester.handler.obtainMessage(1001);
		errMsgMsg.obj = "服务器内部错误";
		errMsgMsg.arg1 = 500;
		errMsgMsg.sendToTarget();
	}

	@Override
	public void onFinish() {
		requester.handler.sendEmptyMessage(1004);
	}
	
}
