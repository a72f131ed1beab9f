/*
 * Renders a view's current drawing into a new ARGB_8888 bitmap of the view's size.
 */
package com.zl.bulogame.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ScreenshotUtil {

	/** 把 view 当前的样子画成一张图 */
	public static Bitmap capture(View view) {
		// The view must already be laid out with a non-zero size, because createBitmap rejects a
		// zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
