/*
 * Opens the HD preview activity for a chat photo when its view is tapped. The view's tag is
 * expected to be the IMessage set by ChatSessionAdapter. Its picture URL is normalized by
 * ImageUrlUtil and passed as a one-element "images" array.
 */
package com.zl.bulogame.ui.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.zl.bulogame.ImageUrlUtil;
import com.zl.bulogame.po.IMessage;
import com.zl.bulogame.ui.HDImagePreview;

class ImagePreviewClickListener implements View.OnClickListener {
	final ChatSessionAdapter adapter;
	
	ImagePreviewClickListener(ChatSessionAdapter adapter) {
		this.adapter = adapter;
	}
	
	public void onClick(View v) {		
		IMessage message = (IMessage) v.getTag();
		String imgUrl = message.getPicture();
		Log.e("simage",String.valueOf(imgUrl));
		// Returns without starting anything when the adapter has no chatSession or the picture URL
		// is null or empty.
		if (adapter.chatSession == null || TextUtils.isEmpty(imgUrl))
			return;
		
		String[] selectedImage = new String[1];
		imgUrl = ImageUrlUtil.normalizeUrl(imgUrl);
		selectedImage[0] = imgUrl;
		
		Intent intent = new Intent();
		intent.putExtra("images", selectedImage);
		Log.e("bimage",imgUrl);
		intent.setClass(adapter.chatSession, HDImagePreview.class);
		adapter.chatSession.startActivity(intent);	
	}
}
