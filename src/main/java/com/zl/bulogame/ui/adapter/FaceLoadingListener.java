/*
 * Handles avatar loads by setting the loaded bitmap on the target ImageView, and shows the default
 * square placeholder drawable when loading fails.
 */
package com.zl.bulogame.ui.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zl.bulogame.jiankang.R;

class FaceLoadingListener extends SimpleImageLoadingListener {
	final ChatRoomAdapter adapter;

	FaceLoadingListener(ChatRoomAdapter adapter){
		this.adapter=adapter;
	}
	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if(view!=null && view instanceof ImageView)
			((ImageView) view).setImageBitmap(loadedImage);
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		if(view!=null && view instanceof ImageView)
			((ImageView) view).setImageResource(R.drawable.ic_load_image_square_default);
	}
}
