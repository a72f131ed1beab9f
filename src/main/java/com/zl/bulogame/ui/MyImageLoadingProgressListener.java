/*
 * Progress listener that holds a TextView for callers to read back. onProgressUpdate has an empty
 * body, so the current and total progress values are ignored.
 */
package com.zl.bulogame.ui;

import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

public class MyImageLoadingProgressListener implements ImageLoadingProgressListener {

    private TextView textView;

    public MyImageLoadingProgressListener(TextView textView) {
        this.textView = textView;
    }

    @Override
    public void onProgressUpdate(String imageUri, View view, int current, int total) {

    }

    public TextView getTextView() {
        return textView;
    }
}
