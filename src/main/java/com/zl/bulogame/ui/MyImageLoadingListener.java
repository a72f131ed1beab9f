/*
 * Image-loading listener that keeps an ImageView or a TextView, set by whichever constructor is
 * used, so a caller can read it back in its callbacks. It overrides no callbacks, so every loading
 * event gets SimpleImageLoadingListener's default handling.
 */
package com.zl.bulogame.ui;

import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class MyImageLoadingListener extends SimpleImageLoadingListener{

    public ImageView displayView;
    public TextView textView;

    public MyImageLoadingListener() {
        super();
    }

    public MyImageLoadingListener(ImageView displayView){
        super();
        this.displayView = displayView;
    }

    public MyImageLoadingListener(TextView textView){
        super();
        this.textView = textView;
    }

    public ImageView getDisplayView() {
        return displayView;
    }

    public void setDisplayView(ImageView displayView) {
        this.displayView = displayView;
    }

    public TextView getTextView() {
        return textView;
    }
}
