/*
 * Stand-in for ShareSDK (cn.sharesdk), written for this project: gives out the platforms
 * (QQ, QZone, SinaWeibo) by name; see Platform for what a share does.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;

public class ShareSDK {

	public static void initSDK(Context context) {
		Log.d("ShareSDK", "init");
	}

	public static void stopSDK(Context context) {
		Log.d("ShareSDK", "stop");
	}

	/** The platform of that name, or null for a name this stand-in doesn't know. */
	public static Platform getPlatform(Context context, String name) {
		if (QQ.NAME.equals(name)) {
			return new QQ(context);
		} else if (QZone.NAME.equals(name)) {
			return new QZone(context);
		} else if (SinaWeibo.NAME.equals(name)) {
			return new SinaWeibo(context);
		}
		return null;
	}

	public static void logDemoEvent(int event, Platform platform) {
		Log.d("ShareSDK", "event " + event + " " + (platform != null ? platform.getName() : null));
	}
}
