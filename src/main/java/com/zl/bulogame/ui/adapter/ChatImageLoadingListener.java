/*
 * Image-load callback for chat picture rows. It puts the loaded bitmap into the row's ImageView
 * only while that view still carries the loaded URI as its tag.
 */
package com.zl.bulogame.ui.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.zl.bulogame.ui.MyImageLoadingListener;

class ChatImageLoadingListener extends MyImageLoadingListener {

    final ChatMessageAdapter adapter;

    ChatImageLoadingListener(ChatMessageAdapter adapter, ImageView imageView) {
        super(imageView);
        this.adapter = adapter;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Rows are recycled, so a result for a URI the view no longer shows is dropped.
        if (imageUri.equals(this.getDisplayView().getTag()))
            this.getDisplayView().setImageBitmap(loadedImage);
    }

};
