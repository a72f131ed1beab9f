/*
 * Image-load callback for category group icons. When the bitmap is ready, it makes the icon view
 * square from the bitmap width and shows it, but only while the view's tag still equals the loaded
 * URI.
 */
package com.zl.bulogame.ui.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zl.bulogame.ui.MyImageLoadingListener;
import com.zl.bulogame.util.AppUtil;

class GroupIconLoadingListener extends MyImageLoadingListener {

    final ColumnCategoryAdapter adapter;

    GroupIconLoadingListener(ColumnCategoryAdapter adapter, ImageView imageView) {
        super(imageView);
        this.adapter = adapter;
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // Failure handling is left entirely to the base listener.
        super.onLoadingFailed(imageUri, view, failReason);

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (imageUri.equals(displayView.getTag())) {
            LayoutParams layoutParams = displayView.getLayoutParams();
            // Half the bitmap's pixel width is treated as dp and converted back to pixels. For
            // example, a 96 px wide icon gives 48dp. The height is set equal, making the view
            // square.
            layoutParams.width = AppUtil.dipToPx(adapter.context, loadedImage.getWidth() / 2);
            layoutParams.height = layoutParams.width;
            displayView.setImageBitmap(loadedImage);
        }
    }

};
