/*
 * Opens HDImagePreview for the picture of the message tagged on the clicked view, passing a
 * one-element "images" array that holds the normalized URL; nothing opens when the URL is empty or
 * the adapter has no ChatRooms.
 */
package com.zl.bulogame.ui.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.zl.bulogame.ImageUrlUtil;
import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.ui.HDImagePreview;

class PhotoClickListener implements View.OnClickListener {

	final ChatRoomAdapter adapter;

	PhotoClickListener(ChatRoomAdapter adapter){
		this.adapter=adapter;
	}
	@Override
	public void onClick(View v) {
		// The tag must be a ChatMessage, as getView and refreshItemView set it.
		ChatMessage bean = (ChatMessage) v.getTag();
		String url =bean.getPicture();
		if (adapter.chatRooms != null && !TextUtils.isEmpty(url)) {
			final String[] urls = new String[1];
			urls[0] =ImageUrlUtil.normalizeUrl(url);;
			Intent i = new Intent();
			i.putExtra("images", urls);
			i.setClass(adapter.chatRooms, HDImagePreview.class);
			adapter.chatRooms.startActivity(i);
		}
	}
}
