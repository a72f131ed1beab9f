/*
 * Click handler for chat pictures. It reads the picture URL from the tapped view's tag, normalizes
 * it with ImageUrlUtil and opens HDImagePreview with it as a one-element images array.
 */
package com.zl.bulogame.ui.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.zl.bulogame.ui.HDImagePreview;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.ImageUrlUtil;

class ImagePreviewClickListener2 implements OnClickListener {
    final ChatMessageAdapter adapter;

    ImagePreviewClickListener2(ChatMessageAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {

        Object inImagePath = v.getTag();
        String imagePath = AppUtil.toSafeString(inImagePath);

        // Nothing opens if the adapter has no activity or the tag gives no non-empty path.
        if (null != adapter.activity) {
            if (imagePath != null && !TextUtils.isEmpty(imagePath)) {
                imagePath = ImageUrlUtil.normalizeUrl(imagePath);
                String images[] = {imagePath};
                Intent intent = new Intent();
                intent.putExtra("images", images);
                intent.setClass(adapter.activity, HDImagePreview.class);
                adapter.activity.startActivity(intent);
            }
        }

    }
}
