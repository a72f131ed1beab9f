/*
 * Shows an image banner that stays collapsed until showAdvert loads a picture into it through
 * Universal Image Loader, with an optional fade-in. hide collapses it again. init runs from every
 * constructor, so each instance starts GONE and uses the same cached RGB_565 loading options.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 版块顶部的广告条：GameDiscuz 的头部与 SecretCommunity 的页面中各有一个，
 * 有广告图时显示，没有时隐藏，点击由宿主界面处理。
 */
public class Advert extends ImageView {

	private DisplayImageOptions options;

	public Advert(Context context) {
		super(context);
		init();
	}

	public Advert(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Advert(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// FIT_XY together with adjustViewBounds stretches the picture to fill the view's bounds.
		setScaleType(ScaleType.FIT_XY);
		setAdjustViewBounds(true);
		// Starting GONE means the banner takes no layout space before the first advert.
		setVisibility(View.GONE);
		// RGB_565 uses two bytes per pixel, and IN_SAMPLE_INT downsamples by whole-number factors.
		// Memory and disk caching let a repeated URL be shown without downloading it again.
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	/**
	 * 显示广告图片
	 * 
	 * @param pictureUrl 广告图片地址
	 * @param mode 1 淡入显示，其他直接显示
	 */
	public void showAdvert(String pictureUrl, int mode) {
		// Visibility is read before it changes, so the fade plays only on a hidden-to-shown
		// transition. A second showAdvert(url, 1) while the banner is visible swaps the picture
		// without fading.
		boolean wasShowing = getVisibility() == View.VISIBLE;
		ImageLoader.getInstance().displayImage(pictureUrl, this, options);
		setVisibility(View.VISIBLE);
		if (mode == 1 && !wasShowing) {
			AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
			fadeIn.setDuration(500);
			startAnimation(fadeIn);
		}
	}

	public void hide() {
		// Stops a fade that is still running before the view collapses.
		clearAnimation();
		setVisibility(View.GONE);
	}
}
