/*
 * View and bitmap helpers: releasing images from a view tree, decoding and scaling, rounded
 * corners, PNG encoding and file URLs.
 */
package com.zl.bulogame.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

public class ViewUtil {

	/**
	 * 界面销毁或行被回收时释放图片: view 及其全部子 view 的图片置空, 背景解除回调.
	 * 图片本身仍归图片缓存所有, 不在这里 recycle.
	 */
	public static void recycleView(View view) {
		if (view == null) {
			return;
		}
		if (view.getBackground() != null) {
			// Clearing the callback stops the background drawable from referring back to the view.
			view.getBackground().setCallback(null);
		}
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Walks every child depth first, so the whole subtree is released.
			for (int i = 0; i < group.getChildCount(); i++) {
				recycleView(group.getChildAt(i));
			}
		}
	}

	public static void hide(View view) {
		view.setVisibility(View.GONE);
	}

	/** 以给定的 inSampleSize 解码图片文件, 解不出时为 null */
	public static Bitmap loadScaledBitmap(String path, int sampleSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inSampleSize 2 halves each side, so 4000x3000 decodes to 2000x1500.
		opts.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, opts);
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		// Filtering is on, which smooths the result when scaling.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** 圆角图片, radius 为圆角半径 (像素) */
	public static Bitmap getRoundedBitmap(Bitmap bitmap, float radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// First draws the rounded shape as an opaque mask on the empty output.
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps bitmap pixels only where the mask was drawn, so the corners stay
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** PNG 编码; needRecycle 为 true 时编码后回收原图 */
	public static byte[] bitmapToByteArray(Bitmap bitmap, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			// Recycling happens only after compress has read the pixels; the caller must not use
			// the bitmap afterwards.
			bitmap.recycle();
		}
		return out.toByteArray();
	}

	/** 本地文件路径转成图片加载器认得的 file:// 地址 */
	public static String fixUrl(String path) {
		// The prefix is always added, even if the path already has one.
		return "file://" + path;
	}
}
