/*
 * Stand-in for ShareSDK (cn.sharesdk), written for this project: the QZone platform (see
 * cn.sharesdk.framework.Platform for what a share does).
 */
package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {

	public static final String NAME = "QZone";

	public QZone(Context context) {
		super(context);
	}

	@Override
	public String getName() {
		return NAME;
	}
}
