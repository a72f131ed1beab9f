package com.zl.bulogame.util;

import android.app.Activity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ActivityHelper {

	/** 启动时调用一次: 初始化各界面共用的图片加载器. */
	public static void initActivity(Activity activity) {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity.getApplicationContext()));
		}
	}
}
