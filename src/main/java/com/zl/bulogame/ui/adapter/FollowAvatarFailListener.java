/*
 * Image-loading callback for one follow-list row. A successful load puts the bitmap into the row
 * holder's face view rather than into the view passed in. A failed load falls back to a rounded
 * placeholder portrait chosen from the bean's gender value.
 */
package com.zl.bulogame.ui.adapter;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.FollowBean;

class FollowAvatarFailListener extends SimpleImageLoadingListener {

    final FollowAdapter adapter;
    private final FollowAdapter.ViewHolder holder;
    private final FollowBean bean;

    FollowAvatarFailListener(FollowAdapter adapter, FollowAdapter.ViewHolder holder,
                             FollowBean bean) {
        this.adapter = adapter;
        this.holder = holder;
        this.bean = bean;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view,
                                  Bitmap loadedImage) {
        holder.faceView.setImageBitmap(loadedImage);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // Only gender 1 selects the goatee portrait; every other value, including an unset one,
        // gets the lip portrait.
        if (bean.getGender() == 1) {
            holder.faceView.setImageResource(R.drawable.portrait_goatee_rounded);
        } else {
            holder.faceView.setImageResource(R.drawable.portrait_lip_rounded);
        }
    }
}
