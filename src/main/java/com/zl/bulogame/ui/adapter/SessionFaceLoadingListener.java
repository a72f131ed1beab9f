/*
 * Image-loading callback for a session row's avatar that writes into whatever view the loader
 * hands back. A loaded bitmap is shown as is, and a failed load shows a rounded placeholder
 * portrait chosen by the session's gender value.
 */
package com.zl.bulogame.ui.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.SessionBean;

class SessionFaceLoadingListener extends SimpleImageLoadingListener {

    final SessionAdapter adapter;

    private final SessionBean session;


    SessionFaceLoadingListener(SessionAdapter adapter, SessionBean session) {
        this.adapter = adapter;
        this.session = session;

    }

    @Override
    public void onLoadingComplete(String imageUri, View view,
            Bitmap loadedImage) {
        // The instanceof test already rejects null, so a missing or non-image view is silently
        // ignored.
        if (null != view && view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(loadedImage);
        }
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        if (null != view && view instanceof ImageView) {
            // Gender 1 gives the goatee portrait; any other value gives the lip portrait.
            if (session.getGender() == 1) {
                ((ImageView) view).setImageResource(R.drawable.portrait_goatee_rounded);
            } else {
                ((ImageView) view).setImageResource(R.drawable.portrait_lip_rounded);
            }
        }
    }
}
