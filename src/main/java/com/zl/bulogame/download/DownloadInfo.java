/*
 * Holds one download's URL, target path, display text, status and byte counts, and turns them into
 * a JSON string and back so DownloadManager can keep them as one preference value per URL.
 */
package com.zl.bulogame.download;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State of one download, keyed by its URL: where it goes, how far it got and how it ended.
 */
public class DownloadInfo {

	/**
	 * Status codes start at 10; a new object starts as STATUS_WAITING.
	 */
	public static final int STATUS_WAITING = 10;
	public static final int STATUS_DOWNLOADING = 11;
	public static final int STATUS_SUSPEND = 12;
	/** The file is complete at its path. */
	public static final int STATUS_COMPLETE = 13;

	private String url;
	private String path;
	private String title;
	private String description;
	private int status = STATUS_WAITING;
	/**
	 * The length the server reported; DownloadTask may store -1 here while a download of unknown
	 * length runs, and the byte count once it completes.
	 */
	private long total;
	private long received;

	public DownloadInfo(String url, String path, String title, String description) {
		this.url = url;
		this.path = path;
		this.title = title;
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public long getReceived() {
		return received;
	}

	public void setReceived(long received) {
		this.received = received;
	}

	String toJson() {
		JSONObject obj = new JSONObject();
		try {
			// JSONObject.put drops a key whose value is null, so a null title comes back from
			// fromJson as an empty string.
			obj.put("url", url);
			obj.put("path", path);
			obj.put("title", title);
			obj.put("description", description);
			obj.put("status", status);
			obj.put("total", total);
			obj.put("received", received);
		} catch (JSONException e) {
			// only plain values are put
		}
		return obj.toString();
	}

	/**
	 * Missing keys give empty strings, 0 counts and STATUS_WAITING; only text that is not a JSON
	 * object yields null.
	 */
	static DownloadInfo fromJson(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			DownloadInfo info = new DownloadInfo(obj.optString("url"), obj.optString("path"),
					obj.optString("title"), obj.optString("description"));
			info.status = obj.optInt("status", STATUS_WAITING);
			info.total = obj.optLong("total");
			info.received = obj.optLong("received");
			return info;
		} catch (JSONException e) {
			return null;
		}
	}
}
