/*
 * Stand-in for ShareSDK (cn.sharesdk), written for this project: what a Platform tells about an
 * action, such as a share, when it is over.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
