/*
 * Runnable that toggles the detail screen's resumed flag and, on a run that finds it set, frees
 * image memory held for the post list. It reads the detail's holderViews and items directly and
 * shares the resumed flag with the activity.
 */
package com.zl.bulogame.ui;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.zl.bulogame.po.InvitationModel;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ViewUtil;

import java.util.Iterator;

class InvitationDetail$1 implements Runnable
{
    final InvitationDetail detail;

    InvitationDetail$1(com.zl.bulogame.ui.InvitationDetail detail)
    {
        this.detail = detail;
    }

    public void run()
    {
        // While the flag is set, release the portraits and cached pictures and clear it; otherwise only set it
        if (this.detail.resumed)
        {
            // Each holder view carries its ViewHolder as its tag; a view with a null tag makes
            // holder.portrait throw.
            Iterator viewIterator = this.detail.holderViews.iterator();
            while (viewIterator.hasNext())
            {
                View view = (View)viewIterator.next();
                InvitationDetail.ViewHolder holder = (InvitationDetail.ViewHolder)view.getTag();
                ViewUtil.recycleView(holder.portrait);
            }
            Iterator modelIterator = this.detail.items.iterator();
            while (modelIterator.hasNext())
            {
                InvitationModel model = (InvitationModel)modelIterator.next();
                // The bitmap is looked up only to be logged before its entry, keyed by the picture
                // URI, is removed from the shared ImageLoader memory cache.
                Bitmap bitmap = ImageLoader.getInstance().getMemoryCache().get(model.getPicture());
                Logger.log(InvitationDetail.TAG, "内存图片" + bitmap);
                MemoryCacheUtils.removeFromCache(model.getPicture(), ImageLoader.getInstance().getMemoryCache());
            }
            this.detail.resumed = false;
            return;
        }
        this.detail.resumed = true;
    }
}
