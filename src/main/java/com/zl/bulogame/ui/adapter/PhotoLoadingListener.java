/*
 * Puts each successfully loaded chat picture on its view; a null bitmap leaves the view unchanged.
 */
package com.zl.bulogame.ui.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

class PhotoLoadingListener extends SimpleImageLoadingListener {
	final ChatRoomAdapter adapter;

	PhotoLoadingListener(ChatRoomAdapter adapter){
		this.adapter=adapter;
	}
	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		ImageView imageView = view instanceof ImageView ? (ImageView) view : null;
		if (loadedImage != null) {
			imageView.setImageBitmap(loadedImage);
		}
	}
}
