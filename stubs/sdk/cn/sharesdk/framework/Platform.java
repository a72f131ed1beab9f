/*
 * Stand-in for ShareSDK (cn.sharesdk), written for this project. The sharing services can't be
 * had, so a platform takes the share, keeps its parameters and reports it done through the
 * listener's onComplete, with the parameters it sent as the result.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public abstract class Platform {

	public static final int ACTION_SHARE = 9;

	/** What a share sends: title, text, links, image. */
	public static class ShareParams {
		private final HashMap<String, Object> params = new HashMap<String, Object>();

		public void setTitle(String title) {
			params.put("title", title);
		}

		public void setTitleUrl(String titleUrl) {
			params.put("titleUrl", titleUrl);
		}

		public void setText(String text) {
			params.put("text", text);
		}

		public void setImageUrl(String imageUrl) {
			params.put("imageUrl", imageUrl);
		}

		public void setSite(String site) {
			params.put("site", site);
		}

		public void setSiteUrl(String siteUrl) {
			params.put("siteUrl", siteUrl);
		}

		public HashMap<String, Object> toMap() {
			return new HashMap<String, Object>(params);
		}
	}

	private PlatformActionListener listener;
	private ShareParams lastShare;

	protected Platform(Context context) {
	}

	public abstract String getName();

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void share(ShareParams params) {
		lastShare = params;
		Log.d("ShareSDK", getName() + " share " + params.toMap());
		if (listener != null) {
			listener.onComplete(this, ACTION_SHARE, params.toMap());
		}
	}

	/** The parameters of the last share, or null. */
	public ShareParams getLastShare() {
		return lastShare;
	}
}
