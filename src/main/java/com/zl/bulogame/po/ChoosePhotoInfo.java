/*
 * Plain holder for one picked photo's two strings; nothing checks that url and path name the same
 * file.
 */
package com.zl.bulogame.po;

/**
 * 选中待上传的本地照片：path 为文件路径，url 为显示用的 file:// 地址。
 */
public class ChoosePhotoInfo {

	private String path;

	private String url;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
