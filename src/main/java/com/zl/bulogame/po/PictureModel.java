/*
 * Plain holder for one picture's url, size and optional caption text. ProductCommentModel.parse
 * sets only url, width and height, leaving title and intro null.
 */
package com.zl.bulogame.po;

/**
 * 商品图片、图文详情或评价中的一张图片；图文详情另带 title 和 intro。
 */
public class PictureModel {

	private String url;

	private int width;

	private int height;

	private String title;

	private String intro;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}
}
