/*
 * Image loading listener that plays the detail's fadeIn animation on a view whose image has
 * finished loading.
 */
package com.zl.bulogame.ui;

import android.graphics.Bitmap;
import android.view.View;

class InvitationDetail$PullAdapter$1 extends MyImageLoadingListener
{
    final InvitationDetail.PullAdapter adapter;

    InvitationDetail$PullAdapter$1(com.zl.bulogame.ui.InvitationDetail.PullAdapter adapter)
    {
        this.adapter = adapter;
    }

    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap)
    {
        // The view's tag must still equal the loaded URI; if it has been tagged with another URI
        // meanwhile, no animation runs.
        if (imageUri.equals(view.getTag()))
            view.startAnimation(this.adapter.detail.fadeIn);
    }
}
