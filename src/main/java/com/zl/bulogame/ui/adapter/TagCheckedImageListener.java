/*
 * Image-loading callback that sets the loaded bitmap only when the display view's tag still equals
 * the loaded URI. A recycled view now tagged for another image therefore keeps its own image.
 */
package com.zl.bulogame.ui.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.zl.bulogame.ui.MyImageLoadingListener;

class TagCheckedImageListener extends MyImageLoadingListener {
    final FollowAdapter adapter;

    TagCheckedImageListener(FollowAdapter adapter, ImageView imageView) {
        super(imageView);
        this.adapter = adapter;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view,
                                  Bitmap loadedImage) {
        // Since equals is called on the URI, a null tag simply fails the match.
        if (imageUri.equals(this.getDisplayView().getTag())) {
            this.getDisplayView().setImageBitmap(loadedImage);
        }
    }
}
